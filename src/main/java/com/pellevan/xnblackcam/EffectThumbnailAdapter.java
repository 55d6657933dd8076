package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The effect list. Effect 0 is plain black and white without a LUT; the others use the grey
 * lookup tables in drawable-nodpi. Each thumbnail is a gradient through the effect's tone curve.
 */
public class EffectThumbnailAdapter extends BaseAdapter {
	private static final String[] LABELS = { "Mono", "Red Filter", "Noir", "Soft", "High Key", "Low Key" };
	private static final int[] LUTS = { 0, R.drawable.lut_red, R.drawable.lut_noir, R.drawable.lut_soft,
			R.drawable.lut_highkey, R.drawable.lut_lowkey };
	private static final boolean[] PRO = { false, false, false, false, true, true };
	// The tone curve of each effect at 0, 0.25, 0.5, 0.75 and 1 (mid grey input).
	private static final int[][] TONES = { { 0, 64, 128, 191, 255 }, { 0, 58, 128, 197, 255 },
			{ 0, 24, 128, 231, 255 }, { 26, 90, 135, 178, 230 }, { 20, 119, 192, 238, 255 },
			{ 0, 13, 59, 145, 245 } };

	private Context mContext;
	private int mCurrentIndex;
	private Drawable[] mThumbs;
	private String[] mNames;

	public EffectThumbnailAdapter(Context context) {
		init(context);
	}

	public static int count() {
		return LABELS.length;
	}

	public static String label(int i) {
		return i >= 0 && i < LABELS.length ? LABELS[i] : LABELS[0];
	}

	/** True only for a pro effect while the app is not pro. */
	public static boolean isPro(int i) {
		return i >= 0 && i < PRO.length && PRO[i] && !Config.isPro;
	}

	/** The LUT drawable id, 0 for effect 0. */
	public static int lookup(int i) {
		return i > 0 && i < LUTS.length ? LUTS[i] : 0;
	}

	/** The effect number handed to the native code. */
	public static int index(int i) {
		return i;
	}

	/** Rebuilds the list (the pro marks follow Config.isPro). */
	public void init(Context context) {
		mContext = context;
		mThumbs = new Drawable[count()];
		mNames = new String[count()];
		for (int i = 0; i < count(); i++) {
			int[] colors = new int[TONES[i].length];
			for (int j = 0; j < colors.length; j++)
				colors[j] = Color.rgb(TONES[i][j], TONES[i][j], TONES[i][j]);
			mThumbs[i] = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			mNames[i] = isPro(i) ? LABELS[i] + " \u2605" : LABELS[i];
		}
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) convertView;
		int px = (int) (56 * mContext.getResources().getDisplayMetrics().density);
		if (v == null) {
			v = new LinearLayout(mContext);
			v.setOrientation(LinearLayout.VERTICAL);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setPadding(px / 14, px / 14, px / 14, px / 14);
			v.addView(new ImageView(mContext), new LinearLayout.LayoutParams(px, px));
			TextView t = new TextView(mContext);
			t.setTextSize(11);
			t.setTextColor(Color.WHITE);
			t.setGravity(Gravity.CENTER);
			v.addView(t, new LinearLayout.LayoutParams(px * 3 / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		boolean selected = position == mCurrentIndex;
		((ImageView) v.getChildAt(0)).setImageDrawable(mThumbs[position]);
		((TextView) v.getChildAt(1)).setText(mNames[position]);
		v.setSelected(selected);
		v.setBackgroundColor(selected ? 0x80FFFFFF : Color.TRANSPARENT);
		return v;
	}
}
