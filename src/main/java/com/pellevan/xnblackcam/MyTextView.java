/*
 * A TextView whose setBold keeps the current typeface family and switches it to the bold style;
 * otherwise it behaves unchanged.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBold() {
		setTypeface(getTypeface(), Typeface.BOLD);
	}
}
