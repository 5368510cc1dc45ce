/*
 * Each send() starts a new thread. That thread reads the service address, requests it with the
 * given versionCode, parses the JSON body into a VersionEntity and passes it to despatch(Object).
 * Every failure on the way ends in handleErrorInfo instead. Both callbacks run on that worker
 * thread, not on the main thread.
 */
package com.pellavex.electric.http.daoimpl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pellavex.electric.bean.VersionEntity;
import com.pellavex.electric.http.IHttpURLs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the version service for the newest version, off the main thread. The service's address
 * is the manifest's meta-data VERSION_URL; its answer is JSON with versionNum, versionInfo and
 * downloadUrl.
 */
public class UpdateVersion {
	private final IHttpURLs mListener;
	private final Context mContext;

	public UpdateVersion(IHttpURLs listener, Context context) {
		mListener = listener;
		mContext = context;
	}

	public void send(final int versionCode, String extra) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String address = mContext.getPackageManager()
							.getApplicationInfo(mContext.getPackageName(),
									PackageManager.GET_META_DATA).metaData.getString("VERSION_URL");
					HttpURLConnection conn = (HttpURLConnection) new URL(address
							+ "?versionCode=" + versionCode).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					try {
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							// Thrown so that a non-200 answer reaches the catch below; a 404
							// reports "java.lang.IllegalStateException: HTTP 404".
							throw new IllegalStateException("HTTP " + conn.getResponseCode());
						}
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						// The whole body is buffered before decoding, so a UTF-8 character split
						// across two 1024-byte reads stays whole.
						JSONObject json = new JSONObject(out.toString("UTF-8"));
						mListener.despatch(new VersionEntity(json.getInt("versionNum"),
								json.getString("versionInfo"), json.getString("downloadUrl")));
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					mListener.handleErrorInfo(String.valueOf(e));
				}
			}
		}).start();
	}
}
