/*
 * All state is static. getInstance() creates the SoundPool once, addSound() loads a raw resource
 * under an index, and playSound() plays it by that index. getInstance must run before the other
 * methods, which use mSoundPool and mContext directly, and again after cleanup().
 */
package com.pellavex.electric.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

/**
 * Holds the loaded prompt sounds, each under the index SoundManager gives it, and plays them.
 */
public class SoundPoolUtil {
	private static SoundPoolUtil mInstance = null;
	private static Context mContext;
	private static SoundPool mSoundPool;
	private static final SparseIntArray mSoundIds = new SparseIntArray();
	private static int mStreamId = 0;

	private SoundPoolUtil(Context context) {
		mContext = context;
		// At most 4 streams play at once, on the music stream.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundIds.clear();
	}

	public static synchronized SoundPoolUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SoundPoolUtil(context);
		}
		return mInstance;
	}

	public static void addSound(int index, int rawResId) {
		mSoundIds.put(index, mSoundPool.load(mContext, rawResId, 1));
	}

	public static void playSound(int index, float volumeRate, float playbackRate) {
		// A missing index reads as 0, which SoundPool never uses as a sound id, so an unknown
		// index plays nothing.
		int soundId = mSoundIds.get(index);
		if (soundId != 0) {
			// Same volume on both channels, priority 1, no loop. Only the newest stream id is
			// kept, so stopSound() stops just that one.
			mStreamId = mSoundPool.play(soundId, volumeRate, volumeRate, 1, 0, playbackRate);
		}
	}

	public static void stopSound() {
		if (mStreamId != 0) {
			mSoundPool.stop(mStreamId);
			mStreamId = 0;
		}
	}

	public static void playKeyDown() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	public static void vibrate(long milliseconds) {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	public static void cleanup() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		mSoundIds.clear();
		mInstance = null;
	}
}
