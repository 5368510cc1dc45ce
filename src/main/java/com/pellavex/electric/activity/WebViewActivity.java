/*
 * Shows the bundled help.html in a full-window WebView with no title bar.
 */
package com.pellavex.electric.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.pellavex.electric.R;

/**
 * The help page shipped in assets/.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_webview_activity);
		WebView wv = (WebView) findViewById(R.id.wv);
		wv.loadUrl("file:///android_asset/help.html");
	}
}
