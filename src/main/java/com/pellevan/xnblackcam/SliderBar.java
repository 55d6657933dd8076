/*
 * Draws a track with a round thumb at mValue percent between the padded ends, bright left of the
 * thumb and dimmer right of it, and maps touch x back to a value, telling the listener only when
 * it changes.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A horizontal slider from 0 to 100 (starts at 100); a touch or a drag sets the value. */
public class SliderBar extends View {
	public interface OnValueChangeListener {
		void onValueChanged(int value);
	}

	private int mValue = 100;
	private OnValueChangeListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;

	public SliderBar(Context context) {
		this(context, null);
	}

	public SliderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	private float radius() {
		return 8 * mDensity;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height asks for two thumb diameters plus vertical padding; width takes what the parent
		// offers.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (4 * radius()) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The track ends are inset by the thumb radius so the thumb stays inside the view at 0 and
		// at 100.
		float r = radius(), left = getPaddingLeft() + r, right = getWidth() - getPaddingRight() - r;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Example: width 300, no padding, density 2: r is 16, the track runs 16 to 284, and value
		// 50 puts the thumb at 150.
		float x = left + (right - left) * mValue / 100f;
		mPaint.setStrokeWidth(2 * mDensity);
		mPaint.setColor(0x80FFFFFF);
		canvas.drawLine(x, y, right, y, mPaint);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawLine(left, y, x, y, mPaint);
		canvas.drawCircle(x, y, r, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps parents such as scrolling containers from taking over the drag; the down event
			// then falls through and also sets the value.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float r = radius(), left = getPaddingLeft() + r;
			// At least 1 so a view narrower than the thumb cannot divide by zero.
			float width = Math.max(1, getWidth() - getPaddingRight() - r - left);
			// The inverse of onDraw: x 150 in the example gives round(134 * 100 / 268) = 50;
			// positions past either end clamp to 0 or 100.
			int value = Math.max(0, Math.min(100, Math.round((event.getX() - left) * 100 / width)));
			if (value != mValue) {
				mValue = value;
				invalidate();
				if (mListener != null)
					mListener.onValueChanged(value);
			}
		}
		return true;
	}
}
