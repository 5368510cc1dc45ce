/*
 * Streams a URL to a file in 1 KB chunks on the calling thread, moving the dialog's progress from
 * 0 to 100 as bytes arrive, and returns the file.
 */
package com.pellavex.electric.http.request;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file, showing the percentage done in the progress dialog.
 */
public class DownLoadFileTask {

	/**
	 * Blocks on the network, so callers run it off the main thread. It throws on a non-200 answer,
	 * a 5000 ms timeout or an I/O error.
	 */
	public static File getFile(String path, String filepath, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			int total = conn.getContentLength();
			File file = new File(filepath);
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int len;
				long done = 0;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					// The content length is -1 when the server sends none, and then progress is
					// never updated.
					if (total > 0) {
						// done is a long so that done * 100 cannot overflow past about 21 MB;
						// 512000 of 1024000 bytes gives 50.
						pd.setProgress((int) (done * 100 / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
