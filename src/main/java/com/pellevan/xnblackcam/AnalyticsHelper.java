package com.pellevan.xnblackcam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** No analytics service is reachable: screens and events are only written to the log. */
public class AnalyticsHelper {
	private static final String TAG = "Analytics";

	public static void setScreenName(Context context, String name) {
		Log.i(TAG, "screen " + name);
	}

	public static void onStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public static void sendEvent(Context context, String category, String action) {
		Log.i(TAG, "event " + category + " " + action);
	}
}
