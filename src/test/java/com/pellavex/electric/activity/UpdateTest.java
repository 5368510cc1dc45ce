/*
 * Runs the app's update check against a local HTTP server. The app reads VERSION_URL from its
 * manifest metadata and fetches the JSON there. When the version is newer, it shows versionInfo in
 * a dialog, downloads downloadUrl and hands the file to the package installer. Results arrive
 * asynchronously, so every check waits through await. Each test gets its own server and JSON from
 * the @Before setup, and a test may change the JSON with serve before acting.
 */
package com.pellavex.electric.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.pellavex.electric.R;
import com.pellavex.electric.Scooter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The version service stood in by a local HTTP server, as README.md tells. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The bytes served for every non-JSON path, so that the downloaded file can be compared byte
	 * for byte.
	 */
	private static final byte[] PACKAGE = "not this app's signed package".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;
	/**
	 * The JSON body served for paths ending in .json, replaced by each call to serve.
	 */
	private String version;

	@Before
	public void versionService() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith(".json")
					? version.getBytes(StandardCharsets.UTF_8) : PACKAGE;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Application app = RuntimeEnvironment.getApplication();
		// The metadata entry is put into the app's own package info before any activity is built,
		// so the update check goes to the local server.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("VERSION_URL", base + "/version.json");
		// Version 1 is served by default, and the settings screen reports it as the newest
		// version.
		serve(1, base);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void serve(int versionNum, String base) {
		// Builds the JSON by hand, with versionNum, versionInfo and a downloadUrl on the same
		// server.
		version = "{\"versionNum\":" + versionNum + ",\"versionInfo\":\"Faster pairing\","
				+ "\"downloadUrl\":\"" + base + "/electric.apk\"}";
	}

	/**
	 * Polls up to 250 times, sleeping 20 ms and idling between checks, so a condition has about
	 * five seconds of real time before the final assertTrue fails.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			Scooter.idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Waits for the update dialog, checks that it shows versionInfo, and accepts it with the
	 * positive button.
	 */
	private static AlertDialog updateDialog() throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Faster pairing", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Scooter.idle(0);
		return dialog;
	}

	@Test
	public void settingsFindTheNewestOrDownloadAndInstallANewerOne() throws Exception {
		SoftwareSettings settings = Robolectric.buildActivity(SoftwareSettings.class).setup().get();
		settings.findViewById(R.id.txt_update).performClick();
		View mask = settings.findViewById(R.id.load_lay);
		// The loading mask shows during the check and is gone once the newest-version toast
		// appears.
		assertEquals(View.VISIBLE, mask.getVisibility());
		String newest = settings.getString(R.string.str_new_version);
		await(() -> newest.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, mask.getVisibility());

		// Serving version 2 makes the right-hand update button lead to the dialog and a download.
		serve(2, "http://127.0.0.1:" + server.getAddress().getPort());
		settings.findViewById(R.id.txt_update_right).performClick();
		updateDialog();
		await(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		// The download ends with progress at 100 and starts an ACTION_VIEW intent of the
		// package-archive type for the saved file, whose bytes equal PACKAGE.
		assertEquals(100, settings.pd.getProgress());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(PACKAGE, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void dashboardRefusesAPackageThatIsNotThisApps() throws Exception {
		// The dashboard checks for updates on start, and with version 2 it offers the update. The
		// downloaded bytes end in the str_down_catch toast and no installer intent.
		serve(2, "http://127.0.0.1:" + server.getAddress().getPort());
		Scooter.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		updateDialog();
		String failed = main.getString(R.string.str_down_catch);
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void withTheServiceDownTheMaskGoesAway() throws Exception {
		// With the server stopped before the check, the mask still goes away, no dialog appears
		// and the screen stays open.
		server.stop(0);
		SoftwareSettings settings = Robolectric.buildActivity(SoftwareSettings.class).setup().get();
		settings.findViewById(R.id.txt_update).performClick();
		View mask = settings.findViewById(R.id.load_lay);
		await(() -> mask.getVisibility() == View.GONE);
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertFalse(settings.isFinishing());
	}
}
