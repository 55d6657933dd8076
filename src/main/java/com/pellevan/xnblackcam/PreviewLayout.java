/*
 * Sizes itself to a 3:4 portrait box from the width it is offered, shrinking to the height limit
 * when that is tighter, then measures its children inside that exact box.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Holds the GL preview (index 0) and its overlays in a portrait 3:4 box that fits the space given. */
public class PreviewLayout extends FrameLayout {
	public PreviewLayout(Context context) {
		super(context);
	}

	public PreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit there is no base for the ratio, so plain FrameLayout measuring
		// applies.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Example: width 1080 wants height 1440; under a height limit of 1200 the box becomes 900
		// by 1200.
		int w = MeasureSpec.getSize(widthMeasureSpec), h = w * 4 / 3;
		int maxH = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && h > maxH) {
			h = maxH;
			w = h * 3 / 4;
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}
}
