/*
 * Paints four dark bands that leave the largest centred square clear when square mode is on, and
 * two vertical and two horizontal thirds lines across the clear area when the grid is on; each
 * setter redraws at once.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Drawn over the camera preview: dark bands outside the centred square, and rule-of-thirds lines. */
public class OverlayPreview extends View {
	private boolean mSquare, mUseGrid;
	private Paint mBand = new Paint(), mLine = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OverlayPreview(Context context) {
		this(context, null);
	}

	public OverlayPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBand.setColor(0xC0000000);
		mLine.setColor(0x80FFFFFF);
		// At least one pixel wide, one density-independent pixel on denser screens.
		mLine.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
	}

	public boolean isSquare() {
		return mSquare;
	}

	public void setSquare(boolean square) {
		mSquare = square;
		invalidate();
	}

	public void setUseGrid(boolean useGrid) {
		mUseGrid = useGrid;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), l = 0, t = 0, r = w, b = h;
		if (mSquare) {
			// Example: 1080 by 1440 gives side 1080, t 180 and b 1260, so the top and bottom bands
			// are 180 high and the side bands have zero width.
			float side = Math.min(w, h);
			l = (w - side) / 2;
			t = (h - side) / 2;
			r = l + side;
			b = t + side;
			canvas.drawRect(0, 0, w, t, mBand);
			canvas.drawRect(0, b, w, h, mBand);
			canvas.drawRect(0, t, l, b, mBand);
			canvas.drawRect(r, t, w, b, mBand);
		}
		if (mUseGrid) {
			for (int i = 1; i < 3; i++) {
				// With the square off, l, t, r and b stay the whole view, so the lines divide the
				// full view; i of 1 and 2 give the two thirds.
				float x = l + (r - l) * i / 3, y = t + (b - t) * i / 3;
				canvas.drawLine(x, t, x, b, mLine);
				canvas.drawLine(l, y, r, y, mLine);
			}
		}
	}
}
