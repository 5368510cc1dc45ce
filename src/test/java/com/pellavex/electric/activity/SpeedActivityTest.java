/*
 * Checks the speed screen opened from the dashboard's centre area. 0x05 frames fill in speed,
 * voltage, temperature, battery level and the gear icons. 0x04 and 0x03 fault frames swap the
 * exception icons and play voice prompts. The screen is built from the dashboard's intent, and the
 * connection is made through the service only afterwards, so the frames reach it while it is in
 * front. Speed is set to "20" and voice prompts are turned on before anything starts.
 */
package com.pellavex.electric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.Scooter;
import com.pellavex.electric.database.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SpeedActivityTest {
	private SpeedActivity activity;

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// Returns the resource id of the drawable an ImageView shows, used to compare icon states.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void speedScreenShowsTheScooterFrames() throws Exception {
		SettingManager.getInstance().writeSetting(SettingManager.Speed, "20");
		SettingManager.getInstance().writeSetting(SettingManager.yuyin_bobao, "yes");
		BluetoothLeService service = Scooter.startService();
		Scooter scooter = new Scooter();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.centre_rl).performClick();
		activity = Robolectric.buildActivity(SpeedActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		service.connect(Scooter.ADDRESS);
		scooter.accept(Scooter.ADDRESS);
		Scooter.sounds().clearPlayed();

		// The temperature field 35 is shown as it is, and the last field 3 lights the third gear
		// icon, whose resource name is spelled "ensable".
		scooter.send(Scooter.frame(0x05, 0x12, 0xC5, 0x00, 0x78, 35, 3));
		assertEquals("60km/h", text(R.id.txt_speed));
		assertEquals("60km/h", text(R.id.txt_speed1));
		assertEquals("48.05V", text(R.id.txt_dy));
		assertEquals("35", text(R.id.txt_wd));
		assertEquals(R.drawable.battery_3, image(R.id.img_dl));
		assertEquals(R.drawable.icon_third_dangwei_ensable, image(R.id.img_icon_third_dangwei_disable));
		assertEquals(R.drawable.icon_first_dangwei_disable, image(R.id.img_icon_first_dangwei_disable));
		// A second frame, with last field 1, moves the lit icon to first gear and drops the
		// battery to battery_0.
		scooter.send(Scooter.frame(0x05, 0x01, 0xF3, 0x00, 0x00, 20, 1));
		assertEquals(R.drawable.battery_0, image(R.id.img_dl));
		assertEquals(R.drawable.icon_first_dangwei_enable, image(R.id.img_icon_first_dangwei_disable));
		assertEquals(R.drawable.icon_third_dangwei_disable, image(R.id.img_icon_third_dangwei_disable));

		// 0x06 lights the zhuangba and controller exception icons but not the brake one, and it
		// plays tiaosu_gz_xf_run but not shache_gz_xf_run.
		scooter.send(Scooter.frame(0x04, 0x06));
		assertEquals(R.drawable.icon_zhuangba_exception_enable,
				image(R.id.img_icon_zhuangba_exception_disable));
		assertEquals(R.drawable.icon_control_exception_enable_euc,
				image(R.id.img_icon_control_exception_disable_euc));
		assertEquals(R.drawable.icon_brake_exception_disable,
				image(R.id.img_icon_brake_exception_disable));
		assertTrue(Scooter.sounds().wasResourcePlayed(R.raw.tiaosu_gz_xf_run));
		assertFalse(Scooter.sounds().wasResourcePlayed(R.raw.shache_gz_xf_run));

		// 0x0D shows the qianya icon, hides the controller exception image and plays dl_buzu_cd.
		scooter.send(Scooter.frame(0x03, 0x0D));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_icon_qianya_disable).getVisibility());
		assertEquals(View.INVISIBLE,
				activity.findViewById(R.id.img_icon_control_exception_disable_euc).getVisibility());
		assertTrue(Scooter.sounds().wasResourcePlayed(R.raw.dl_buzu_cd));
	}
}
