/*
 * A transparent overlay that strokes the last rectangle it was given whenever the touch flag is
 * set.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Draws the tap-to-focus rectangle while a touch is shown. */
public class FocusRectView extends View {
	private boolean mHaveTouch;
	private Rect mRect = new Rect();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FocusRectView(Context context) {
		this(context, null);
	}

	public FocusRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFFFFFFFF);
		// The stroke is 2 dp, converted to pixels.
		mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setHaveTouch(boolean haveTouch, Rect rect) {
		mHaveTouch = haveTouch;
		// Copies the rectangle so the caller may reuse its own. A non-null rect is needed even
		// when hiding the frame.
		mRect.set(rect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mHaveTouch)
			canvas.drawRect(mRect, mPaint);
	}
}
