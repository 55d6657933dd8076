/*
 * Builds a vertical column of white text rows, one per entry of the app list resource, each split
 * at its first pipe into a shown label and a package name. Clicking a row passes the package's
 * last dotted segment and a store-viewing intent to the listener, if one is set.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The drawer's list of the maker's other apps, one row per "Label|package" entry of R.array.ad_apps.
 * A tap hands the listener the package's last segment and a market link to it.
 */
public class AdListView extends LinearLayout {
	public interface OnActionClickListener {
		void onStartIntent(String action, Intent intent);
	}

	private OnActionClickListener mListener;

	public AdListView(Context context) {
		this(context, null);
	}

	public AdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Converts 12 dp to pixels for the padding on every side.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (String entry : getResources().getStringArray(R.array.ad_apps)) {
			// The pipe is escaped because split takes a regex. An entry with no pipe has no
			// parts[1] and makes the constructor throw.
			String[] parts = entry.split("\\|");
			final String pkg = parts[1].trim();
			TextView item = new TextView(context);
			item.setText(parts[0].trim());
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setTextColor(0xFFFFFFFF);
			item.setPadding(pad, pad, pad, pad);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action is the text after the last dot, so "a.b.cam" gives "cam". A name
					// without a dot is passed whole.
					if (mListener != null)
						mListener.onStartIntent(pkg.substring(pkg.lastIndexOf('.') + 1),
								new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
				}
			});
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setOnActionClickListener(OnActionClickListener listener) {
		mListener = listener;
	}
}
