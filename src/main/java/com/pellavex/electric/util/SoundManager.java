/*
 * Loads a fixed set of alert and voice-prompt sounds into SoundPoolUtil under small integer
 * indices, and forwards playback, stop, key-click and vibration calls to it. getInstance builds
 * one shared instance on its first call, which registers every sound, and counts each caller.
 * release undoes one such call; when the count drops to zero it asks SoundPoolUtil to clean up and
 * drops the instance, so the next getInstance loads the sounds again. The playback methods are
 * static and go straight to SoundPoolUtil whether or not an instance exists.
 */
package com.pellavex.electric.util;

import android.content.Context;

import com.pellavex.electric.R;

public class SoundManager {
	private static SoundManager mInstance = null;
	private static int mRefCount = 0;
	private static Context mFatherContext;

	private static final float DEFAULT_VOLUME_RATE = 1.f;
	private static final float DEFAULT_PLAYBACK_RATE = 1.f;
	/**
	 * Index values passed to playSoundByIndex. The constructor pairs each one with a raw resource,
	 * so changing a value here changes the key that resource is stored under.
	 */
	public static int SOUND_INDEX_brake_warning = 1;
	public static int SOUND_INDEX_control_warning = 2;
	public static int SOUND_INDEX_engine_warning = 3;
	public static int SOUND_INDEX_zhuanba_warning = 4;
	public static int SOUND_INDEX_qianya = 5;
	public static int SOUND_INDEX_inducing_mode = 6;
	public static int SOUND_INDEX_remote_mode = 7;
	public static int SOUND_INDEX_welcome = 8;
	public static int SOUND_INDEX_no_catch_me = 9;
	public static int SOUND_INDEX_catch_zei = 10;
	public static int SOUND_INDEX_dianji_gz_xf_run = 11;
	public static int SOUND_INDEX_dl_buzu_cd = 12;
	public static int SOUND_INDEX_dl_buzu_js_cd = 13;
	public static int SOUND_INDEX_no_tui_my = 14;
	public static int SOUND_INDEX_qing_daoche = 15;

	SoundManager(Context context) {
		mFatherContext = context;
		// 载入所有声音文件
		SoundPoolUtil.getInstance(context);
		SoundPoolUtil.addSound(SOUND_INDEX_brake_warning,
				R.raw.shache_gz_xf_run);
		SoundPoolUtil.addSound(SOUND_INDEX_control_warning,
				R.raw.control_gz_xf_run_sf);
		SoundPoolUtil.addSound(SOUND_INDEX_engine_warning,
				R.raw.zonghe_gz_xf_run);
		SoundPoolUtil.addSound(SOUND_INDEX_zhuanba_warning,
				R.raw.tiaosu_gz_xf_run);
		SoundPoolUtil.addSound(SOUND_INDEX_qianya, R.raw.qianya_sf);
		SoundPoolUtil.addSound(SOUND_INDEX_inducing_mode, R.raw.inducing_mode);
		SoundPoolUtil.addSound(SOUND_INDEX_remote_mode, R.raw.remote_mode);
		SoundPoolUtil.addSound(SOUND_INDEX_welcome, R.raw.welcom_usr);
		SoundPoolUtil.addSound(SOUND_INDEX_no_catch_me, R.raw.no_touch_me);
		SoundPoolUtil.addSound(SOUND_INDEX_catch_zei, R.raw.catch_zei);
		SoundPoolUtil.addSound(SOUND_INDEX_dianji_gz_xf_run,
				R.raw.dianji_gz_xf_run);
		SoundPoolUtil.addSound(SOUND_INDEX_dl_buzu_cd, R.raw.dl_buzu_cd);
		SoundPoolUtil.addSound(SOUND_INDEX_dl_buzu_js_cd, R.raw.dl_buzu_js_cd);
		SoundPoolUtil.addSound(SOUND_INDEX_no_tui_my, R.raw.no_tui_my);
		SoundPoolUtil.addSound(SOUND_INDEX_qing_daoche, R.raw.qing_daoche);
	}

	public static synchronized SoundManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SoundManager(context);
		}
		// Counted on every call, not just the first, so each getInstance must be matched by
		// exactly one release for cleanup to happen.
		mRefCount++;

		return mInstance;
	}

	public static void release() {
		// Cleanup runs only when the count reaches exactly zero; until then, earlier holders keep
		// the loaded sounds.
		if (--mRefCount == 0) {
			SoundPoolUtil.cleanup();
			mInstance = null;
		}
	}

	public static void stop() {
		SoundPoolUtil.stopSound();
	}

	public static void playKeyDown() {
		SoundPoolUtil.playKeyDown();
	}

	public static void vibrate(long milliseconds) {
		SoundPoolUtil.vibrate(milliseconds);
	}

	public static void playSoundByIndex(int soundIndex, float volumeRate,
			float playbackRate) {
		// -1 means use the default rate of 1.0; e.g. playSoundByIndex(SOUND_INDEX_welcome, -1.f,
		// 0.5f) plays at volume 1.0 and rate 0.5. Any other value is passed through unchanged.
		if (volumeRate == -1.f) {// 使用默认值
			volumeRate = DEFAULT_VOLUME_RATE;
		}
		if (playbackRate == -1.f) {// 使用默认值
			playbackRate = DEFAULT_PLAYBACK_RATE;
		}
		SoundPoolUtil.playSound(soundIndex, volumeRate, playbackRate);
	}

}
