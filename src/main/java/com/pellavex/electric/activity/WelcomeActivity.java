/*
 * Shows a four-page welcome that the user swipes through on first launch, then opens MainActivity.
 * onCreate reads the IS_first setting; if it is already "yes", it goes straight to MainActivity
 * and finishes. Otherwise only the last page shows a button, which stores IS_first as "yes", plays
 * the welcome prompt for Chinese locales and moves on through toLogin. onResume and onPause open
 * and close MobclickAgent analytics sessions.
 */
package com.pellavex.electric.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavex.electric.R;
import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.util.SoundManager;
import com.pellavex.electric.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class WelcomeActivity extends Activity {
	private ViewPager page;
	private WelcomePageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		MobclickAgent.setDebugMode(true);
		// The pager is built before the first-launch check, so it is set up even when the activity
		// finishes at once.
		initView();
		String is_first = "";
		is_first = SettingManager.getInstance().readSetting(SettingManager.IS_first, is_first, "").toString();
		if (is_first != null && is_first.equals("yes")) {
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void initView() {
		page = (ViewPager) findViewById(R.id.pager);
		adapter = new WelcomePageAdapter();
		page.setAdapter(adapter);
	}

	private class WelcomePageAdapter extends PagerAdapter {

		private int[] welcome =
				new int[] { R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4 };
		/**
		 * Caches page views by position, so when the pager recreates a page it reuses the view and
		 * click listener already set up.
		 */
		private Map<Integer, View> views = new HashMap<Integer, View>();

		@Override
		public int getCount() {
			return welcome.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager only; it stays in the views cache for the next
			// instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			if (!views.containsKey(position)) {
				view = getLayoutInflater().inflate(R.layout.activity_welcome_tiem, null);
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.lay_bg);
				TextView btn_experience = (TextView) view.findViewById(R.id.txt_i_know);
				layout.setBackgroundResource(welcome[position]);
				// Only the last page, index 3, shows the button that ends the welcome.
				if (position == welcome.length - 1) {
					btn_experience.setVisibility(View.VISIBLE);
				} else {
					btn_experience.setVisibility(View.GONE);
				}
				btn_experience.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writing IS_first here makes the next onCreate skip the welcome pages.
						SettingManager.getInstance().writeSetting(SettingManager.IS_first, "yes");
						if (SystemUtil.isZh(WelcomeActivity.this)) {
							SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_welcome, 1, 1);
						}
						toLogin(false);
					}
				});
				views.put(position, view);
			} else {
				view = views.get(position);
			}
			container.addView(view);
			return view;
		}

	}

	private void toLogin(boolean autoLogin) {
		Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
