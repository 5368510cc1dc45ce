/*
 * Shows a full-screen loading overlay over an Activity's content and hides it again. The overlay
 * is inflated and attached only on the first startLoad call; later calls just make it visible
 * again, and the text variant also replaces its title. mbShow records whether the overlay should
 * be showing, so stopLoad can report whether it hid anything. The context must be an Activity,
 * because it is cast to one to attach the view.
 */
package com.pellavex.electric.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavex.electric.R;

public class LoadMask {
	private Context mContext;
	private View mLoadView;
	private boolean mbShow =false;

	public LoadMask(Context con) {
		mContext = con;
		mLoadView = null;
	}

	public void startLoad() {
		if (mLoadView == null) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);

			param.topMargin = 0;
			param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			mLoadView = LayoutInflater.from(mContext).inflate(
					R.layout.loading_layout, null);
			((Activity) mContext).addContentView(mLoadView, param);
		} else {
			mLoadView.setVisibility(View.VISIBLE);
		}
		mbShow = true;
	}
	
	/**
	 * Requires an earlier startLoad, because the overlay view is created there.
	 */
	public void setClickable(boolean bCheck){
		LinearLayout mLayout = (LinearLayout)mLoadView.findViewById(R.id.load_lay);
		mLayout.setClickable(bCheck);
	}
	
	public void startLoad(String text) {
		if (mLoadView == null) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);

			param.topMargin = 0;
			param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			mLoadView = LayoutInflater.from(mContext).inflate(
					R.layout.loading_layout, null);
			// Only this variant makes the root clickable, so the overlay consumes touches itself.
			mLoadView.setClickable(true);
			TextView tx = (TextView)mLoadView.findViewById(R.id.load_title);
			tx.setText(text);
			((Activity) mContext).addContentView(mLoadView, param);
		} else {
			mLoadView.setVisibility(View.VISIBLE);
			TextView tx = (TextView)mLoadView.findViewById(R.id.load_title);
			tx.setText(text);
		}
		mbShow = true;
	}

	public boolean stopLoad() {
		boolean bRet;
		// Returns true only when an attached overlay was showing and is now hidden; the flag is
		// cleared either way.
		if (mLoadView!=null && mbShow ) {
			bRet = true;
			mLoadView.setVisibility(View.GONE);
		} else {
			bRet = false;
		}
		mbShow = false;
		return bRet;
	}
}
