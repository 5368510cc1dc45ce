/*
 * Keeps its checked state in isCheck. Touches, clicks and setCheck all end in invalidate(), so
 * onDraw repaints from that state.
 */
package com.pellavex.electric.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a tap flips it, it draws its state (green track and knob on the right when on,
 * grey track and knob on the left when off) and tells its listener.
 */
public class SlipButton extends View {
	private boolean isCheck = false;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}

	/**
	 * Does not call the listener, so restoring a saved state fires no OnChanged.
	 */
	public void setCheck(boolean check) {
		isCheck = check;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the whole gesture here. Only the release flips the
		// state, even after a drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		setCheck(!isCheck);
		if (listener != null) {
			listener.OnChanged(isCheck);
		}
		// Lets the base class pass the click to any OnClickListener and to accessibility after the
		// listener has seen the new state.
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		paint.setColor(isCheck ? Color.rgb(0x2E, 0x7D, 0x32) : Color.GRAY);
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob radius is h/2-3. A 100x40 view draws a knob of radius 17 at x=20 when off and
		// at x=80 when on.
		canvas.drawCircle(isCheck ? w - h / 2 : h / 2, h / 2, h / 2 - 3, paint);
	}
}
