/*
 * Holds the pro flag and builds store links from the running app's package name.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.net.Uri;

public class Config {
	/** Set only by the unlock code ("inapp", promo code, Appturbo). */
	public static boolean isPro = false;

	public static Uri marketLink(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}

	public static Uri marketLinkForPro(Context context) {
		// The pro edition's package is this package name with ".pro" appended.
		return Uri.parse("market://details?id=" + context.getPackageName() + ".pro");
	}

	/**
	 * The web-page form of the same store page as marketLink.
	 */
	public static String marketUrlLink(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}
}
