/*
 * Tests that settings on PrefsActivity change MainActivity's capture: picture size, volume-key
 * shutter, timer, keeping the original, artist and geo EXIF tags, and fullscreen. Values are set
 * through each preference's own setter on a started PrefsActivity and are read at the next
 * MainActivity start; the volume-key test reads the change from an activity already running.
 * JpegCamera.sShots is a static that is never reset, so each test compares against the count it
 * read before acting.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.WindowManager;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class SettingsTest {

	/** Sets the preference under the key as its click would (a list only to one of its choices). */
	static void set(PreferenceActivity p, String key, Object value) {
		// Anything that is neither two-state nor a list is cast to EditTextPreference. value must
		// be a Boolean for a two-state preference and a String otherwise, or the cast throws.
		Preference pref = p.findPreference(key);
		if (pref instanceof TwoStatePreference)
			((TwoStatePreference) pref).setChecked((Boolean) value);
		else if (pref instanceof ListPreference) {
			// Fails, naming key=value, when the value is not one of the list's entry values.
			assertTrue(key + "=" + value, ((ListPreference) pref).findIndexOfValue((String) value) >= 0);
			((ListPreference) pref).setValue((String) value);
		} else
			((EditTextPreference) pref).setText((String) value);
	}

	/** Opens the settings screen and sets the keys given in pairs. */
	static void settings(Application app, Object... keyValues) throws Exception {
		PreferenceActivity p = Host.<PreferenceActivity>start(new Intent(app, PrefsActivity.class)).get();
		// Keys and values alternate, so an odd count throws on the missing last value.
		for (int i = 0; i < keyValues.length; i += 2)
			set(p, (String) keyValues[i], keyValues[i + 1]);
	}

	static Activity camera(Application app) throws Exception {
		return Host.start(new Intent(app, MainActivity.class)).get();
	}

	static void pressVolumeUp(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Idling runs the work the key press posted, including a capture.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the clock a frame at a time: with the choreographer paused, a view animation moves one frame a vsync. */
	static void advance(long ms) {
		// Each idleFor moves one frame delay, so animations driven by the paused choreographer
		// advance one frame per step until ms is covered.
		Duration frame = ShadowChoreographer.getFrameDelay();
		for (long t = 0; t < ms; t += frame.toMillis())
			shadowOf(Looper.getMainLooper()).idleFor(frame);
	}

	@Test
	public void settingsButtonListsCameraSizesAndTheChosenOneIsUsedAtNextStart() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity a = camera(app);
		a.findViewById(R.id.settings).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), i.getComponent().getClassName());

		PreferenceActivity p = Host.<PreferenceActivity>start(i).get();
		String key = MainBaseActivity.getCameraPreferenceKey(0);
		ListPreference sizes = (ListPreference) p.findPreference(key);
		CharSequence[] values = sizes.getEntryValues();
		// Sorted because the order of the entry values is not part of the check.
		java.util.Arrays.sort(values);
		assertArrayEquals(new CharSequence[] { "320 240", "640 480", "800 600" }, values);
		// The first start stored the size it used; choose another one.
		String used = sizes.getValue();
		// Picks any size other than the one already stored, so the next start must switch to it.
		String chosen = "320 240".equals(used) ? "800 600" : "320 240";
		set(p, key, chosen);

		camera(app);
		// Camera.open(0) goes through JpegCamera.open, which accepts id 0 because the device has
		// one camera.
		Camera.Size s = Camera.open(0).getParameters().getPictureSize();
		assertEquals(chosen, s.width + " " + s.height);
	}

	@Test
	public void volumeKeyTakesAPhotoOnlyWhenTheSettingIsOn() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity a = camera(app);
		int shots = JpegCamera.sShots;
		pressVolumeUp(a);
		// Off by default: the press must not take a photo.
		assertEquals(shots, JpegCamera.sShots);

		// The activity that is already running picks up the new setting without a restart.
		settings(app, "volume_key", true);
		pressVolumeUp(a);
		assertEquals(shots + 1, JpegCamera.sShots);
		// Waiting for the toast lets the save finish before the test ends.
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void timerDelaysTheCaptureByItsMilliseconds() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		settings(app, "timer", "3000");
		Activity a = camera(app);
		int shots = JpegCamera.sShots;
		// With the choreographer paused, the countdown animation only moves when advance feeds it
		// frames.
		ShadowChoreographer.setPaused(true);
		a.findViewById(R.id.camera_button).performClick();
		// After 2900 ms of the 3000 ms timer no photo is taken yet; 200 ms more passes the mark
		// and exactly one is taken.
		advance(2900);
		assertEquals(shots, JpegCamera.sShots);
		advance(200);
		assertEquals(shots + 1, JpegCamera.sShots);
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void keepOriginalArtistGeoTagAndFullscreenApplyToTheCapture() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		// Geo tagging needs the fine-location permission, and the simulated fix supplies the
		// coordinates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		settings(app, "keep_original", true, "artist", "Ann Lee", "fullscreen", true, "geo_tag", true);
		Activity a = camera(app);
		// Fullscreen must be applied to the window at start.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		a.findViewById(R.id.camera_button).performClick();
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
		File[] bw = CaptureTest.files(a, "_bw");
		assertEquals(1, bw.length);
		// With keep_original on, the unprocessed capture sits beside the grey one under the same
		// name without "_bw".
		assertTrue(new File(bw[0].getPath().replace("_bw.jpg", ".jpg")).isFile());
		ExifInterface exif = new ExifInterface();
		exif.readExif(bw[0].getPath(), ExifInterface.Options.OPTION_ALL);
		assertEquals("Ann Lee", exif.getTagStringValue(ExifInterface.TAG_ARTIST).trim());
		// The saved latitude and longitude must match the simulated fix within 1e-4 degrees.
		assertArrayEquals(new double[] { 48.5, 2.25 }, exif.getLatLongAsDoubles(), 1e-4);
	}
}
