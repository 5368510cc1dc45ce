package com.pellavex.electric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.pellavex.electric.R;
import com.pellavex.electric.Scooter;
import com.pellavex.electric.database.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTeachActivityTest {

	@Test
	public void teachScreenAnimatesUntilIKnowAndIsSkippedLater() {
		LoginTeachActivity activity = Robolectric.buildActivity(LoginTeachActivity.class).setup().get();
		AnimationDrawable animation = (AnimationDrawable) ((ImageView) activity
				.findViewById(R.id.img_teach)).getDrawable();
		// The animation is not running right after setup, and after 300 of idling it is.
		assertFalse(animation.isRunning());
		Scooter.idle(300);
		assertTrue(animation.isRunning());

		activity.findViewById(R.id.txt_i_know).performClick();
		assertEquals("yes", SettingManager.getInstance().readSetting(SettingManager.IS_first, "", "")
				.toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// With IS_first now "yes", a fresh launch starts MainActivity and finishes without any
		// user input.
		LoginTeachActivity again = Robolectric.buildActivity(LoginTeachActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
