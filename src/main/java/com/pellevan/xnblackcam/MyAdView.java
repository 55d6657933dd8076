// Stand-in for the ad network's banner and interstitial: no ad SDK is served here, so the banner is a
// plain view and the interstitial only logs. Both are reached only when Play services answer SUCCESS.
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MyAdView {
	public static View createAdBanner(Activity activity, String unitId) {
		TextView v = new TextView(activity);
		v.setText("Ad");
		v.setGravity(Gravity.CENTER);
		return v;
	}

	public static void createAdInterstitial(Activity activity, String unitId) {
		Log.i("MyAdView", "interstitial " + unitId);
	}
}
