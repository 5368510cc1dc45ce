/*
 * Drives the pairing flow from end to end. The dashboard opens the device list, a simulated LE
 * scan fills it, and choosing a row saves the scooter. The test-side Scooter then answers the
 * handshake until the dashboard shows it as connected. Settings written by the activities are read
 * back through SettingManager, and each frame written at a step is compared with the SendCmdUtil
 * builder for that step. The order is fixed, because each scooter reply is sent only after the
 * frame before it has been checked.
 */
package com.pellavex.electric.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavex.electric.R;
import com.pellavex.electric.Scooter;
import com.pellavex.electric.database.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BlueToothListActivityTest {
	private static final String OTHER = "00:11:22:33:44:55";

	/**
	 * Reads a stored setting back as text, passing "0" for both of readSetting's default
	 * arguments.
	 */
	private static String setting(String name) {
		return SettingManager.getInstance().readSetting(name, "0", "0").toString();
	}

	@Test
	public void choosingAScooterSavesConnectsAndPairsIt() {
		Scooter.startService();
		Scooter scooter = new Scooter();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.et_bluetooh_select).performClick();
		// The dashboard is paused and stopped before the list starts, as when one activity covers
		// another, and it is restarted only after the list is destroyed.
		main.pause().stop();
		ActivityController<BlueToothListActivity> list = Robolectric.buildActivity(
				BlueToothListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		ListView devices = (ListView) list.get().findViewById(R.id.listView);
		// The progress bar shows while the scan runs and is gone after 10000 of idling.
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.progressBar1).getVisibility());

		// This is the list's LE scan callback, which the test feeds results by hand.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter())
				.getSingleLeScanCallback();
		shadowOf(Scooter.device(Scooter.ADDRESS)).setName("E-Scooter");
		scan.onLeScan(Scooter.device(Scooter.ADDRESS), -50, new byte[0]);
		scan.onLeScan(Scooter.device(OTHER), -70, new byte[0]);
		// The saved address is reported twice, and the adapter count of 2 shows that a repeated
		// result is not listed again.
		scan.onLeScan(Scooter.device(Scooter.ADDRESS), -50, new byte[0]);
		Scooter.idle(10000);
		assertEquals(View.GONE, list.get().findViewById(R.id.progressBar1).getVisibility());
		assertEquals(2, devices.getAdapter().getCount());
		// populateItems makes the ListView build its row views, so that getChildAt returns real
		// rows.
		shadowOf(devices).populateItems();
		View row = devices.getChildAt(0);
		assertEquals("E-Scooter", ((TextView) row.findViewById(R.id.txt_name)).getText());
		assertEquals(list.get().getString(R.string.str_xml_blue_no_link),
				((TextView) row.findViewById(R.id.txt_status)).getText());

		// Clicking the first row stores its address and name before any connection is accepted.
		shadowOf(devices).performItemClick(0);
		assertEquals(Scooter.ADDRESS, setting(SettingManager.ADDRESS));
		assertEquals("E-Scooter", setting(SettingManager.NAME));
		// Once the connection is accepted, the first frame written is the factory-number request
		// built with 0.
		scooter.accept(Scooter.ADDRESS);
		Scooter.idle(1000);
		assertArrayEquals(SendCmdUtil.sendFactoryNumberData(0), scooter.written());

		// The scooter's 0x01 reply makes the app write the phone-id frame with PWD, DEVICE and a
		// phone id the app stored itself, so the test reads that id back instead of knowing it in
		// advance.
		scooter.send(Scooter.frame(0x01));
		long phoneId = Long.parseLong(setting(SettingManager.PHONEID));
		assertArrayEquals(SendCmdUtil.sendPhoneIdData(Scooter.PWD, Scooter.DEVICE, phoneId),
				scooter.written());
		assertEquals("" + Scooter.PWD, setting(SettingManager.PWD));
		assertEquals("" + Scooter.DEVICE, setting(SettingManager.DEVICE));
		// The rows are rebuilt so that the status text shows the new link state.
		shadowOf(devices).populateItems();
		assertEquals(list.get().getString(R.string.str_xml_blue_yes_link),
				((TextView) devices.getChildAt(0).findViewById(R.id.txt_status)).getText());

		list.pause().stop().destroy();
		// Back on the dashboard, the phone-id confirmation follows, and a 0x0C status frame
		// switches the Bluetooth icon to connected.
		main.restart().resume();
		Scooter.idle(1000);
		assertArrayEquals(SendCmdUtil.sendPhoneIdSure(Scooter.PWD, Scooter.DEVICE, phoneId),
				scooter.written());
		scooter.send(Scooter.frame(0x0C, 1, 0, 0, 6));
		assertEquals(R.drawable.bt_connected, shadowOf(main.get().findViewById(
				R.id.iv_bt_disconnected).getBackground()).getCreatedFromResId());
	}
}
