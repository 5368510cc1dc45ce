/*
 * Shows a short Toast; call it on a thread with a Looper, usually the main thread.
 */
package com.pellavex.electric.view;

import android.content.Context;
import android.widget.Toast;

public class MessageBox {

	public static void paintToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
