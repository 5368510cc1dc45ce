/*
 * Key-value store on an SQLite helper: each setting is a row whose name is one of the constants
 * below and whose value is text. readSetting and writeSetting are synchronized on the single
 * instance, so calls from different threads do not interleave.
 */
package com.pellavex.electric.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's settings: one table of name -> text in its own SQLite database. The Application
 * opens it once with open(context); every screen then uses getInstance().
 */
public class SettingManager extends SQLiteOpenHelper {
	public static final String IS_first = "IS_first";
	public static final String yuyin_bobao = "yuyin_bobao";
	public static final String Induction = "Induction";
	public static final String Induction_Is_Start = "Induction_Is_Start";
	public static final String Speed = "Speed";
	public static final String InductionValue = "InductionValue";
	public static final String PWD = "PWD";
	public static final String DEVICE = "DEVICE";
	public static final String ADDRESS = "ADDRESS";
	public static final String PHONEID = "PHONEID";
	public static final String Lm = "Lm";
	public static final String NAME = "NAME";

	private static final String TABLE = "setting";
	/**
	 * Null until open() runs; getInstance() never creates it.
	 */
	private static SettingManager mInstance = null;

	private SettingManager(Context context) {
		super(context, "electric.db", null, 1);
	}

	public static synchronized void open(Context context) {
		// Uses the application context, so the helper holds no Activity; calling open() again
		// replaces the instance.
		mInstance = new SettingManager(context.getApplicationContext());
	}

	public static SettingManager getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, which lets writeSetting's replace keep one row per setting.
		db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the stored text of the name, else defValue.
	 */
	public synchronized Object readSetting(String name, Object value, Object defValue) {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "value" }, "name = ?",
				new String[] { name }, null, null, null);
		try {
			// A missing row or a NULL value falls back to defValue, returned as given. For
			// example, PHONEID never written reads as "0" when defValue is "0".
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return defValue;
		} finally {
			cursor.close();
		}
	}

	public synchronized void writeSetting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// CONFLICT_REPLACE overwrites an existing row with the same name instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
