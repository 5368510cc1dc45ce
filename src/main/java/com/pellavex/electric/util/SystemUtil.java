/*
 * Static helpers that pack numbers into big-endian byte arrays, hex-dump bytes, and read the
 * locale, app version, clock time and vibrator. The methods are independent and share no state
 * except the storage path, which is built once when the class loads.
 */
package com.pellavex.electric.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Vibrator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtil {
	public final static String SDPATH = Environment
			.getExternalStorageDirectory() + "/electric";

	/**
	 * Packs the low 24 bits of pwd, high byte first; e.g. 70000 gives 70000/65536=1, 4464/256=17
	 * and 70000%256=112, so {0x01, 0x11, 0x70}.
	 */
	public static byte[] convertPwd(int pwd) {
		byte[] BT_SEND_BUF = {
				// 密码
				(byte) ((pwd / 65536)), (byte) (((pwd % 65536) / 256)),
				(byte) ((pwd % 256)) };
		return BT_SEND_BUF;
	}

	public static byte[] convertDevice(long device) {
		// The mask keeps only the low 32 bits and makes the value non-negative, so the divisions
		// below pull out plain bytes; 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
		device &= 0xFFFFFFFFL;
		byte[] BT_SEND_BUF = {
				(byte) ((device / 16777216)),
				(byte) (((device % 16777216) / 65536)),
				(byte) (((device % 65536) / 256)), (byte) ((device % 256)) };
		return BT_SEND_BUF;
	}

	public static byte[] convertPhoneId(long phoneId) {
		// The id is divided by 1000 first and is not masked, so the bytes carry the low 32 bits of
		// the quotient; 123456789000 becomes 123456789, which gives {0x07, 0x5B, 0xCD, 0x15}.
		long shortId = phoneId / 1000;
		byte[] BT_SEND_BUF = {
				(byte) ((shortId / 16777216)),
				(byte) (((shortId % 16777216) / 65536)),
				(byte) (((shortId % 65536) / 256)), (byte) ((shortId % 256)) };
		return BT_SEND_BUF;
	}

	public static String byte2hex(byte[] buffer) {
		String h = "";

		for (int i = 0; i < buffer.length; i++) {
			// & 0xFF turns negative bytes into 0..255, and each byte adds a space plus two
			// lowercase hex digits, so {0x0A, (byte)0xFF} gives " 0a ff" with a leading space.
			String temp = Integer.toHexString(buffer[i] & 0xFF);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			h = h + " " + temp;
		}

		return h;

	}

	public static boolean isZh(Context act) {
		Locale locale = act.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	public static int GetAppVersionCode(Activity activity) {
		String pName = activity.getPackageName();
		int versionCode = 0;
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(
					pName,
					PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		// Stays 0 when the package lookup fails.
		return versionCode;
	}

	public static String getTimeString(long time) {
		// 24-hour hours and minutes in the default time zone; the date part is dropped.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(time);
		String dateString = formatter.format(curDate);
		return dateString;
	}

	public static void myVibrate(Context context) {
	    try {
	    	Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	        // Four 400 ms pulses, each after a 100 ms pause, about 2 s in total.
	        long [] pattern = {100, 400, 100, 400, 100, 400, 100 , 400}; // 停止 开启 停止 开启
	        //-1表示不重复
	        vibrator.vibrate(pattern, -1);
	    } catch (Exception e) {
	        System.out.println("震动提示:");
	        e.printStackTrace();
	    }
	}
}
