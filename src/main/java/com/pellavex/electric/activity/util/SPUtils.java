/*
 * Reads and writes the private "share_data" preferences. Booleans are kept as booleans and every
 * other value as its String.valueOf text.
 */
package com.pellavex.electric.activity.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences; a value is read back as the type of the default.
 */
public class SPUtils {
	private static final String FILE_NAME = "share_data";

	public static void put(Context context, String key, Object object) {
		SharedPreferences.Editor editor = context
				.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else {
			// So an Integer 5 is stored as "5" and comes back from get as the String "5".
			editor.putString(key, String.valueOf(object));
		}
		editor.apply();
	}

	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		}
		// A null default becomes the text "null".
		return sp.getString(key, String.valueOf(defaultObject));
	}
}
