/*
 * Exercises the dashboard against a saved scooter: the connection handshake, reconnection after a
 * drop, the remote buttons, the RSSI-driven sensing mode, and the status frames that light icons
 * and play voice prompts. Each test starts from the @Before state, which is a saved scooter with a
 * known phone id and a running BluetoothLeService. It then builds MainActivity, lets the test-side
 * Scooter accept the GATT connection, and reads back the last frame written to it. Frames sent by
 * the Scooter are pushed into the app and checked through view visibility, background resources
 * and played sounds. The zh qualifier selects the Chinese resources for every test.
 */
package com.pellavex.electric.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.Scooter;
import com.pellavex.electric.database.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MainActivityTest {
	/**
	 * The phone id stored with the saved scooter, which the handshake frames must carry.
	 */
	private static final long PHONE_ID = 1700000000000L;
	private final Scooter scooter = new Scooter();
	/**
	 * The started service, kept so that a test can check its target characteristic after a
	 * disconnection.
	 */
	private BluetoothLeService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void savedScooter() {
		Scooter.saved(PHONE_ID);
		service = Scooter.startService();
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Scooter.idle(200);
	}

	private void restart() {
		// Destroys the old activity before building a new one, then idles 1000 on top of start's
		// 200, 1200 in all, before the test goes on.
		controller.pause().stop().destroy();
		start();
		Scooter.idle(1000);
	}

	private void connect() {
		start();
		// Accepting and then idling 1000 takes the handshake through to the phone-id confirmation,
		// as the first test traces step by step.
		scooter.accept(Scooter.ADDRESS);
		Scooter.idle(1000);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private int background(int id) {
		// Returns the drawable resource that a view's background was created from, so that states
		// are compared as resource ids.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private void press(int id) {
		// Sends a DOWN touch event followed by an UP one instead of calling performClick, so that
		// the buttons' touch handling runs.
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void assertShown(int... ids) {
		// Checks all twelve dashboard indicators, not only the listed ones. A listed id must be
		// VISIBLE and every other id must not be, so a stale icon also fails. The failure message
		// is the view's resource entry name.
		for (int id : new int[] { R.id.iv_lock, R.id.iv_unlock, R.id.icon_onekey_start,
				R.id.icon_shake, R.id.iv_find_car, R.id.icon_mute, R.id.icon_warn,
				R.id.iv_left_one_one, R.id.iv_left_one_two, R.id.iv_left_one_three,
				R.id.iv_left_two_one, R.id.iv_left_two_two }) {
			boolean expected = false;
			for (int shown : ids) {
				// This is a linear scan, so listing an id twice has no effect.
				expected |= shown == id;
			}
			assertEquals(activity.getResources().getResourceEntryName(id), expected,
					view(id).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void connectsToTheSavedScooterAndHandshakes() {
		start();
		scooter.accept(Scooter.ADDRESS);
		Scooter.idle(250);
		// 250 after the connection, the first write is this fixed 12-byte frame, and the
		// confirmation follows only after a further 400.
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, 0x01, (byte) 0xE2, 0x40, 0x02, 0x12,
				0x34, 0x56, 0x78, 0x0E, 0x04 }, scooter.written());
		Scooter.idle(400);
		byte[] confirmation = scooter.written();
		assertArrayEquals(SendCmdUtil.sendPhoneIdSure(Scooter.PWD, Scooter.DEVICE, PHONE_ID),
				confirmation);
		// Bytes 10 to 14 are pinned literally beside the builder comparison, so this check does
		// not rest on SendCmdUtil alone.
		assertArrayEquals(new byte[] { 0x0B, 0x65, 0x53, (byte) 0xF1, 0x00 },
				Arrays.copyOfRange(confirmation, 10, 15));
		// The icon stays disconnected through the handshake and changes only when the first 0x0C
		// status frame arrives.
		assertEquals(R.drawable.iv_bt_disconnected, background(R.id.iv_bt_disconnected));

		scooter.send(Scooter.frame(0x0C, 1, 0, 0, 6));
		assertEquals(R.drawable.bt_connected, background(R.id.iv_bt_disconnected));
		assertShown(R.id.iv_lock);
	}

	@Test
	public void aDeviceIdWithItsTopBitSetIsSavedAndSent() {
		start();
		scooter.accept(Scooter.ADDRESS);
		Scooter.idle(250);
		byte[] factory = Scooter.frame(0x01);
		// A device id with its top bit set replaces bytes 6 to 9 of the 0x01 reply.
		byte[] device = { (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };
		System.arraycopy(device, 0, factory, 6, 4);
		scooter.send(factory);
		// 0x89ABCDEF is an int literal, so the expected string is its signed value, "-1985229329".
		// The app must store it that way and still write the four original bytes back at offset 6.
		assertEquals("" + 0x89ABCDEF, SettingManager.getInstance()
				.readSetting(SettingManager.DEVICE, "0", "0").toString());
		Scooter.idle(400);
		assertArrayEquals(device, Arrays.copyOfRange(scooter.written(), 6, 10));
	}

	@Test
	public void reconnectsWhenTheSavedScooterShowsAgain() {
		connect();
		// The disconnection clears the service's target characteristic and turns the icon back to
		// disconnected.
		shadowOf(scooter.gatt).notifyDisconnection(Scooter.ADDRESS);
		Scooter.idle(0);
		assertEquals(R.drawable.iv_bt_disconnected, background(R.id.iv_bt_disconnected));
		assertNull(service.getTarget_character());

		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter())
				.getSingleLeScanCallback();
		// A scan result from another address must not start a connection: after 5000, the saved
		// device still has only its first GATT.
		scan.onLeScan(Scooter.device("00:11:22:33:44:55"), -60, new byte[0]);
		Scooter.idle(5000);
		assertEquals(1, shadowOf(Scooter.device(Scooter.ADDRESS)).getBluetoothGatts().size());

		// When the saved address shows again, a second GATT opens within 200, and the Scooter then
		// accepts it.
		scan.onLeScan(Scooter.device(Scooter.ADDRESS), -60, new byte[0]);
		Scooter.idle(200);
		assertEquals(2, shadowOf(Scooter.device(Scooter.ADDRESS)).getBluetoothGatts().size());
		scooter.accept(Scooter.ADDRESS);
		Scooter.idle(1000);
		scooter.send(Scooter.frame(0x0C, 2, 0, 0, 6));
		assertEquals(R.drawable.bt_connected, background(R.id.iv_bt_disconnected));
	}

	@Test
	public void remoteButtonsWriteTheirFrames() {
		connect();
		// Button one writes this fixed 14-byte frame at once, and button two, 600 later, writes
		// the unlock frame.
		press(R.id.little_button_one);
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, 0x01, (byte) 0xE2, 0x40, 0x04, 0x12,
				0x34, 0x56, 0x78, 0x02, (byte) 0x80, 0x00, (byte) 0x8E }, scooter.written());
		Scooter.idle(600);
		press(R.id.little_button_two);
		assertArrayEquals(SendCmdUtil.sendCarUnLock(Scooter.PWD, Scooter.DEVICE), scooter.written());
		Scooter.idle(600);
		// Buttons four and three are pressed back to back, and byte 11 of the last write is 0x20
		// after each of them.
		press(R.id.little_button_four);
		assertEquals(0x20, scooter.written()[11]);
		press(R.id.little_button_three);
		assertEquals(0x20, scooter.written()[11]);

		Scooter.idle(1300);
		// After a single press of button five, byte 11 of the last write is 0x01 once 700 of
		// idling has passed.
		press(R.id.little_button_five);
		Scooter.idle(700);
		assertEquals(0x01, scooter.written()[11]);

		Scooter.idle(1300);
		// Two presses 100 apart write the start frame at once, and 1000 later the last write has
		// 0x10 at byte 11. The 1300 idles keep each button-five case apart from the one before it.
		press(R.id.little_button_five);
		Scooter.idle(100);
		press(R.id.little_button_five);
		assertArrayEquals(SendCmdUtil.sendStartCar(Scooter.PWD, Scooter.DEVICE), scooter.written());
		Scooter.idle(1000);
		assertEquals(0x10, scooter.written()[11]);
	}

	@Test
	public void sensingModeLocksAndUnlocksByRssiAndIsRemembered() throws Exception {
		connect();
		ShadowSoundPool sounds = Scooter.sounds();
		sounds.clearPlayed();
		// Clicking big button one enters sensing mode: it plays the inducing_mode prompt and shows
		// the pressed background.
		view(R.id.big_button_one).performClick();
		assertTrue(sounds.wasResourcePlayed(R.raw.inducing_mode));
		assertEquals(R.drawable.iv_big_button_down, background(R.id.big_button_one));

		byte[] handshake = scooter.written();
		// An RSSI broadcast sent from another installed package must not drive the scooter, so
		// after it the last write is still the handshake.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		shadowOf(activity.getPackageManager()).installPackage(other);
		activity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(
				BluetoothLeService.ACTION_GATT_RSSI).putExtra(BluetoothLeService.EXTRA_DATA, "-30"));
		Scooter.idle(0);
		assertArrayEquals(handshake, scooter.written());

		// Sensing mode follows the RSSI of the GATT connection itself. At -40 the unlock frame is
		// written within 1000, and at -80 a write with 0x80 at byte 11 follows.
		shadowOf(scooter.gatt).setRssi(-40);
		Scooter.idle(1000);
		assertArrayEquals(SendCmdUtil.sendCarUnLock(Scooter.PWD, Scooter.DEVICE), scooter.written());
		shadowOf(scooter.gatt).setRssi(-80);
		Scooter.idle(1000);
		assertEquals((byte) 0x80, scooter.written()[11]);

		// With Induction_Is_Start set to "yes", a rebuilt dashboard comes back in sensing mode.
		// The pressed background shows this, and -40 now writes 0x10 at byte 11.
		SettingManager.getInstance().writeSetting(SettingManager.Induction_Is_Start, "yes");
		restart();
		assertEquals(R.drawable.iv_big_button_down, background(R.id.big_button_one));
		shadowOf(scooter.gatt).setRssi(-40);
		Scooter.idle(1000);
		assertEquals(0x10, scooter.written()[11]);

		// Big button two plays the remote_mode prompt. After it, -80 leaves 0x10 at byte 11 of the
		// last write.
		view(R.id.big_button_two).performClick();
		assertTrue(sounds.wasResourcePlayed(R.raw.remote_mode));
		shadowOf(scooter.gatt).setRssi(-80);
		Scooter.idle(1000);
		assertEquals(0x10, scooter.written()[11]);
	}

	@Test
	public void statusFramesLightTheDashboard() throws Exception {
		// Voice prompts are on for most of this test and are turned off before the last frame.
		SettingManager.getInstance().writeSetting(SettingManager.yuyin_bobao, "yes");
		connect();
		ShadowSoundPool sounds = Scooter.sounds();
		sounds.clearPlayed();

		// Each 0x0C frame replaces the whole indicator set. Fields 1,1,0 show the lock and mute
		// icons, 3,0,0 the warning, 3,1,0 one-key start, and 2,0,1 find-car.
		scooter.send(Scooter.frame(0x0C, 1, 1, 0, 6));
		assertShown(R.id.iv_lock, R.id.icon_mute);
		scooter.send(Scooter.frame(0x0C, 3, 0, 0, 6));
		assertShown(R.id.icon_warn);
		scooter.send(Scooter.frame(0x0C, 3, 1, 0, 6));
		assertShown(R.id.icon_onekey_start);
		scooter.send(Scooter.frame(0x0C, 2, 0, 1, 6));
		assertShown(R.id.iv_find_car);
		// A frame with byte 15 altered is ignored, so the find-car state from the previous frame
		// stays.
		byte[] corrupt = Scooter.frame(0x0C, 1, 0, 0, 6);
		corrupt[15]++;
		scooter.send(corrupt);
		assertShown(R.id.iv_find_car);

		// Fields 4,0,0 show the shake icon and the warning layout, and the cancel button hides
		// that layout.
		scooter.send(Scooter.frame(0x0C, 4, 0, 0, 6));
		assertShown(R.id.icon_shake);
		assertEquals(View.VISIBLE, view(R.id.lay_warning1).getVisibility());
		view(R.id.btn_cancle).performClick();
		assertEquals(View.GONE, view(R.id.lay_warning1).getVisibility());

		// A 0x05 frame shows "15km/h" and lights only the middle of the three right-hand segments.
		scooter.send(Scooter.frame(0x05, 0x12, 0xC0, 0x00, 0x32, 25, 2));
		assertEquals("15km/h", ((android.widget.TextView) view(R.id.txt_speed)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.iv_right_two_two).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.iv_right_two_one).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.iv_right_two_three).getVisibility());

		// 0x04 and 0x03 frames add left-side fault indicators without clearing the shake icon set
		// by the last 0x0C frame. With 0x11, qianya_sf and shache_gz_xf_run play but
		// control_gz_xf_run_sf does not.
		scooter.send(Scooter.frame(0x04, 0x11));
		assertShown(R.id.icon_shake, R.id.iv_left_one_one, R.id.iv_left_one_three);
		assertTrue(sounds.wasResourcePlayed(R.raw.qianya_sf));
		assertTrue(sounds.wasResourcePlayed(R.raw.shache_gz_xf_run));
		assertFalse(sounds.wasResourcePlayed(R.raw.control_gz_xf_run_sf));

		// After a pause and resume, 0x0B lights left_two_two and plays control_gz_xf_run_sf
		// exactly once.
		controller.pause().resume();
		scooter.send(Scooter.frame(0x03, 0x0B));
		assertShown(R.id.icon_shake, R.id.iv_left_two_two);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.control_gz_xf_run_sf).size());

		// With voice prompts off, 0x08 still lights left_one_one but plays no sound.
		SettingManager.getInstance().writeSetting(SettingManager.yuyin_bobao, "");
		restart();
		sounds.clearPlayed();
		scooter.send(Scooter.frame(0x03, 0x08));
		assertEquals(View.VISIBLE, view(R.id.iv_left_one_one).getVisibility());
		assertFalse(sounds.wasResourcePlayed(R.raw.shache_gz_xf_run));
	}

	@Test
	public void navigationWithoutAMapAppAsksForOne() {
		start();
		// With no map app installed, button six only shows the str_input_map toast.
		press(R.id.little_button_six);
		assertEquals(activity.getString(R.string.str_input_map), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void titleButtonOpensTheHelpPage() throws Exception {
		start();
		view(R.id.iv_title_select).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent from the title button is passed to WebViewActivity, which must load the
		// bundled help page.
		WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView page = (WebView) help.findViewById(R.id.wv);
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset throws if help.html is not packaged, so the page's presence is checked
		// as well as the URL.
		help.getAssets().open("help.html").close();
	}

	@Test
	public void exitAsksFirstAndBackGoesHome() {
		start();
		view(R.id.et_exitsystem).performClick();
		// The exit button asks for confirmation first, and the neutral button dismisses the dialog
		// without finishing the activity.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.str_a_you_exit),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Scooter.idle(0);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// Back starts the home screen instead of finishing, so the dashboard keeps running.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
	}
}
