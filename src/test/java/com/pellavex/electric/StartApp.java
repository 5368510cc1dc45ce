/*
 * Smoke test of the start-up path. Robolectric creates the Application from the manifest, and its
 * onCreate asks for BluetoothLeService. The test takes that recorded Intent and creates the
 * service itself, so mBluetoothLeService exists before any screen. It then resolves the launcher
 * activity, drives it through setup() and runs pending main-looper work. Finally it prints the
 * application, service and launcher class names and the visible view tree.
 */
package com.pellavex.electric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric (README): the launcher activity resolved from the manifest,
 * started after the Application and the service it starts, and what its first screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric records startService calls without creating the service, so this is the
		// Intent sent from onCreate.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BluetoothLeService.class, service).create();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Service started: " + service.getComponent().getClassName());
		System.out.println("Launcher: " + info.activityInfo.name);
		print(activity.findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// Hidden and gone views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Views without an id return -1, so only assigned ids get a name.
		if (view.getId() > 0) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ViewPager) {
			ViewPager pager = (ViewPager) view;
			// Shown 1-based, so item 0 of 3 pages prints "page 1 of 3". Only the child at the
			// current index is printed below it.
			line.append(" page ").append(pager.getCurrentItem() + 1).append(" of ")
					.append(pager.getAdapter().getCount());
			System.out.println(line);
			print(pager.getChildAt(pager.getCurrentItem()), indent + "  ");
			return;
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
