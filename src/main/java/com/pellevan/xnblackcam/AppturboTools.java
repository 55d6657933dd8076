/*
 * Unlocks pro features when a listed partner package is installed, or when some activity handles
 * the partner's uri scheme. checkAppturbo calls isUnlockable, then sets Config.isPro, stores the
 * inapp preference and shows a congratulation dialog.
 */
package com.pellevan.xnblackcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.List;

public class AppturboTools {
	
	//only for appturbo user
	static public boolean isUnlockable(@NonNull Context context) {
		// Stays false; any exception from the package queries lands in the catch, and the method
		// then returns false.
		boolean result = false;
		List<PackageInfo> packs;
		try {
			packs = context.getPackageManager().getInstalledPackages(0);

			for (PackageInfo pi : packs) {

				// Package names are compared ignoring case, and the first match returns at once.
				if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015")
						|| pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")
						|| pi.packageName.equalsIgnoreCase("com.appturbo.appofthenight")
				    	|| pi.packageName.equalsIgnoreCase("com.appturbo.gameoftheday")
						) {
					return true;
				}
			}
			// any app handling the appturbo scheme also unlocks
			Intent direct = new Intent(Intent.ACTION_VIEW);
			direct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			direct.setData(Uri.parse("appturbo://check"));
			// MATCH_DEFAULT_ONLY counts only activities that accept the default category, the same
			// ones startActivity could launch.
			List<ResolveInfo> listCast = context.getPackageManager().queryIntentActivities(direct, PackageManager.MATCH_DEFAULT_ONLY);
			if (listCast.size() > 0) {
				return true;
			}
		} catch (Exception e) {
	
		}

		return result;
	}

	/**
	 * Returns true only when this call unlocks pro; it returns false if pro was already on or no
	 * partner was found.
	 */
	static public boolean checkAppturbo(Context context) {
		boolean result = true;
		
		if (!Config.isPro) {
			Config.isPro = AppturboTools.isUnlockable(context);

			if (Config.isPro) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("inapp", true);
				// commit writes synchronously, so the flag is stored before the dialog shows.
				editor.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Congrats! Pro features offered, thanks to App of the Day")
						.setTitle("Promocode activated")
						.setNegativeButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog helpAlert = builder.create();
				helpAlert.show();

				return result;
			}
		}
		return false;
	}

}
