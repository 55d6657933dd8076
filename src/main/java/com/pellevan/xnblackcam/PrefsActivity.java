package com.pellevan.xnblackcam;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * The settings screen: res/xml/prefs.xml, plus the picture size list of the camera named by the
 * "cameraId" extra, built from the "width_list"/"height_list" extras and stored as "W H".
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		Intent intent = getIntent();
		int[] widths = intent.getIntArrayExtra("width_list");
		int[] heights = intent.getIntArrayExtra("height_list");
		if (widths == null || heights == null || widths.length == 0)
			return;
		int n = Math.min(widths.length, heights.length);
		String[] entries = new String[n];
		String[] values = new String[n];
		for (int i = 0; i < n; i++) {
			entries[i] = widths[i] + " x " + heights[i];
			values[i] = widths[i] + " " + heights[i];
		}
		ListPreference sizes = new ListPreference(this);
		sizes.setKey(MainBaseActivity.getCameraPreferenceKey(intent.getIntExtra("cameraId", 0)));
		sizes.setTitle("Picture size");
		sizes.setDialogTitle("Picture size");
		sizes.setSummary("%s");
		sizes.setEntries(entries);
		sizes.setEntryValues(values);
		getPreferenceScreen().addPreference(sizes);
	}
}
