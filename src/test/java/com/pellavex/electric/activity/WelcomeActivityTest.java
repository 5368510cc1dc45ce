package com.pellavex.electric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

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
public class WelcomeActivityTest {

	@Test
	public void guideEndsOnItsLastPageAndIsSkippedLater() throws Exception {
		Scooter.sounds().clearPlayed();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.txt_i_know).getVisibility());

		// The pages are moved through one at a time, with 1000 of idling each, ending on the last
		// page.
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			Scooter.idle(1000);
		}
		View button = null;
		// The pager holds several pages as children, each with its own txt_i_know, so the test
		// looks for the visible one instead of taking the first match.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View shown = pager.getChildAt(i).findViewById(R.id.txt_i_know);
			if (shown.getVisibility() == View.VISIBLE) {
				button = shown;
			}
		}
		button.performClick();
		assertEquals("yes", SettingManager.getInstance().readSetting(SettingManager.IS_first, "", "")
				.toString());
		assertTrue(Scooter.sounds().wasResourcePlayed(R.raw.welcom_usr));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
