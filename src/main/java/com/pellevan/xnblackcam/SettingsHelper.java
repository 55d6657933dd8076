/*
 * Reads and writes the app's default shared preferences, each key with its own default. Numeric
 * list settings arrive as strings and go through getInt, so a missing or malformed value yields
 * the default instead of an exception; only isFirstTime and setUseGridLine write.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Reads the settings PrefsActivity writes. List values are stored as strings by ListPreference.
 */
public class SettingsHelper {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static int getInt(Context context, String key, int def) {
		try {
			// The default is turned into a string so a missing key and a stored one both go
			// through parseInt; trim allows padded values.
			return Integer.parseInt(prefs(context).getString(key, "" + def).trim());
		} catch (Exception e) {
			// Any failure, such as text that is not a number or a key stored with another type,
			// falls back to def.
			return def;
		}
	}

	public static boolean isFullscreen(Context context) {
		return prefs(context).getBoolean("fullscreen", false);
	}

	/** The output folder, created when missing; always ends with a separator. */
	public static String getOutputFolder(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BlackCam");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** True only the first time it is asked. */
	public static boolean isFirstTime(Context context) {
		SharedPreferences sp = prefs(context);
		boolean first = sp.getBoolean("first_time", true);
		// The flag is stored as false on the first call, so every later call, even after a
		// restart, gets false.
		if (first)
			sp.edit().putBoolean("first_time", false).commit();
		return first;
	}

	public static boolean isInApp(Context context) {
		return prefs(context).getBoolean("inapp", false);
	}

	public static boolean useVolumeKeyToTakePhoto(Context context) {
		return prefs(context).getBoolean("volume_key", false);
	}

	public static boolean useGridLine(Context context) {
		return prefs(context).getBoolean("grid_line", true);
	}

	public static void setUseGridLine(Context context, boolean value) {
		prefs(context).edit().putBoolean("grid_line", value).commit();
	}

	public static boolean useAutoFocus(Context context) {
		return prefs(context).getBoolean("auto_focus", false);
	}

	public static boolean useGeoTag(Context context) {
		return prefs(context).getBoolean("geo_tag", false);
	}

	/** JPEG quality, 0..100. */
	public static int getOutputQuality(Context context) {
		// Clamped after parsing, so a stored 150 gives 100 and -5 gives 0.
		return Math.max(0, Math.min(100, getInt(context, "output_quality", 90)));
	}

	public static int getBorderSize(Context context) {
		return getInt(context, "border_size", 0);
	}

	public static int getBorderColor(Context context) {
		try {
			// parseColor accepts names such as "white" and hex forms such as "#RRGGBB"; anything
			// else yields white.
			return Color.parseColor(prefs(context).getString("border_color", "white"));
		} catch (Exception e) {
			return Color.WHITE;
		}
	}

	public static String getArtistLabel(Context context) {
		String s = prefs(context).getString("artist", "");
		// Surrounding spaces are dropped and null becomes an empty string.
		return s == null ? "" : s.trim();
	}

	public static boolean keepOriginal(Context context) {
		return prefs(context).getBoolean("keep_original", false);
	}

	/** Self-timer delay in milliseconds, 0 when off. */
	public static int getTimer(Context context) {
		// Parsed like the other list values, so text that is not a number also gives 0.
		return getInt(context, "timer", 0);
	}

	public static boolean getSilentMode(Context context) {
		return prefs(context).getBoolean("silent_mode", false);
	}
}
