/*
 * Covers the settings screen. Choices made there persist through SettingManager and come back when
 * the screen is reopened, while the sensitivity segments need a live scooter connection. Actions
 * that send to the scooter are checked through the bytes the test-side Scooter received. The
 * factory-reset case drives the full path from the dashboard, through a confirmation dialog, to a
 * cleared store and the teaching screen.
 */
package com.pellavex.electric.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.Scooter;
import com.pellavex.electric.database.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoftwareSettingsTest {
	private SoftwareSettings activity;

	private SoftwareSettings open() {
		activity = Robolectric.buildActivity(SoftwareSettings.class).setup().get();
		return activity;
	}

	private static String setting(String name) {
		// Reads a setting as text, passing empty strings as readSetting's defaults.
		return SettingManager.getInstance().readSetting(name, "", "").toString();
	}

	private int background(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * setProgress alone never calls onStopTrackingTouch, so drag calls the registered listener by
	 * hand, as releasing a real drag would.
	 */
	private void drag(int id, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void settingsAreRememberedAndSensitivityNeedsTheScooter() {
		BluetoothLeService service = Scooter.startService();
		open();
		((CheckBox) activity.findViewById(R.id.cb_fault)).setChecked(true);
		drag(R.id.seekBar, 10);
		// Speed progress 20 is shown as "50".
		drag(R.id.seekBar_speek, 20);
		assertEquals("50", ((TextView) activity.findViewById(R.id.txt_speed)).getText().toString());
		// The induction toggle is clicked once now and once after reopening, and after the second
		// click Induction_Is_Start reads empty.
		activity.findViewById(R.id.sp_is_start).performClick();
		activity.findViewById(R.id.sp_yuyin_bobao).performClick();
		assertEquals("yes", setting(SettingManager.yuyin_bobao));
		// Without a connection, the high segment only shows the str_link_boolth toast, and the
		// middle segment stays selected.
		activity.findViewById(R.id.txt_lm_gao).performClick();
		assertEquals(activity.getString(R.string.str_link_boolth), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.middle_segment_enable, background(R.id.txt_lm_middle));

		// Connects through the service directly, without the dashboard, before reopening the
		// screen.
		Scooter scooter = new Scooter();
		service.connect(Scooter.ADDRESS);
		scooter.accept(Scooter.ADDRESS);
		open();
		// The checkbox and both seek bars come back as they were set, and the speed label again
		// reads "50".
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_fault)).isChecked());
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
		assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekBar_speek)).getProgress());
		assertEquals("50", ((TextView) activity.findViewById(R.id.txt_speed)).getText().toString());
		activity.findViewById(R.id.sp_is_start).performClick();
		assertEquals("", setting(SettingManager.Induction_Is_Start));

		// With a scooter connected, the low segment sends a frame with 0x06 0x0A at bytes 10 and
		// 11, stores "10" and selects its own segment.
		activity.findViewById(R.id.txt_lm_di).performClick();
		assertArrayEquals(new byte[] { 0x06, 0x0A }, Arrays.copyOfRange(scooter.written(), 10, 12));
		assertEquals("10", setting(SettingManager.Lm));
		assertEquals(R.drawable.left_segment_enable, background(R.id.txt_lm_di));
		// The segments follow what the scooter reports: a 0x0C frame whose last field is 2 selects
		// high and deselects low.
		scooter.send(Scooter.frame(0x0C, 1, 0, 0, 2));
		assertEquals(R.drawable.right_segment_enable, background(R.id.txt_lm_gao));
		assertEquals(R.drawable.left_segment_disable, background(R.id.txt_lm_di));
	}

	@Test
	public void factoryResetRestoresTheScooterAndClearsTheSettings() {
		// Fills the store with a saved scooter and IS_first, so the reset has values to clear.
		Scooter.saved(1700000000000L);
		SettingManager.getInstance().writeSetting(SettingManager.IS_first, "yes");
		Scooter.startService();
		Scooter scooter = new Scooter();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Scooter.idle(200);
		scooter.accept(Scooter.ADDRESS);
		Scooter.idle(1000);
		main.get().findViewById(R.id.et_software_select).performClick();
		activity = Robolectric.buildActivity(SoftwareSettings.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();

		activity.findViewById(R.id.txt_resf_off).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Here the negative button is the one that confirms the reset.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Scooter.idle(0);
		// After confirming, the scooter receives this 12-byte frame, the saved address and
		// first-run flag are emptied, and the phone id reads "0".
		assertArrayEquals(new byte[] {
				(byte) 0xAA, (byte) 0xBB, 0x01, (byte) 0xE2, 0x40, 0x02, 0x12, 0x34, 0x56, 0x78, 0x0A,
				0x00 }, scooter.written());
		assertEquals("", setting(SettingManager.ADDRESS));
		assertEquals("0", setting(SettingManager.PHONEID));
		assertEquals("", setting(SettingManager.IS_first));
		assertEquals(activity.getString(R.string.str_huifu_soft), ShadowToast.getTextOfLatestToast());
		// Both the settings screen and the dashboard finish, and the teaching screen starts so
		// that first-run setup begins again.
		assertTrue(activity.isFinishing());
		assertTrue(main.get().isFinishing());
		assertEquals(LoginTeachActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
