package com.pellevan.xnblackcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Asks for a rating once the app has been launched LAUNCHES_UNTIL_PROMPT times over at least
 * DAYS_UNTIL_PROMPT days. Its state lives in the "apprater" preferences.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		long now = System.currentTimeMillis();
		long count = prefs.getLong("launch_count", 0) + 1;
		long first = prefs.getLong("date_firstlaunch", 0);
		SharedPreferences.Editor editor = prefs.edit();
		if (first == 0) {
			first = now;
			editor.putLong("date_firstlaunch", first);
		}
		boolean show = count >= LAUNCHES_UNTIL_PROMPT
				&& now - first >= DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
		// Once shown, the count and the date start over, so it takes a new run of both to ask again.
		if (show) {
			count = 0;
			editor.putLong("date_firstlaunch", now);
		}
		editor.putLong("launch_count", count);
		editor.commit();
		if (show)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Config.marketLink(context)));
						} catch (Exception e) {
						}
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong("launch_count", 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				}).show();
	}
}
