/*
 * Robolectric tests of the main camera screen, run with JpegCamera registered as a shadow class.
 * Each test starts MainActivity on a device from Host.device with the given camera facings, then
 * drives it with whole touch gestures or clicks, idling the main looper so posted work runs before
 * asserting. They cover a missing camera and permissions, effect list navigation, pro locking, the
 * adjust panel, flash, switching, zoom, tap-to-focus, rotation, the menu, settings and album
 * launches, and state kept across restarts.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevan.common.HorizontalListView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = JpegCamera.class)
public class CameraScreenTest {
	static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK, FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * start() with no facings is how the no-camera test is set up.
	 */
	static ActivityController<Activity> start(int... facings) throws Exception {
		return Host.start(new Intent(Host.device(facings), MainActivity.class));
	}

	/** Press at x, y, move to x2, release: a tap when x2 == x, else a fling. */
	static void drag(View v, float x, float y, float x2) {
		// All three events share one down time, as one gesture needs, and are 20 ms apart with the
		// move halfway.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + x2) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
		// Runs work the gesture posted, such as an effect change, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapItem(Activity a, int i) {
		ViewGroup list = a.findViewById(R.id.thumbScrollView);
		// Taps the horizontal centre of the i-th child, so i counts from the first child on
		// screen.
		float x = (list.getChildAt(i).getLeft() + list.getChildAt(i).getRight()) / 2f;
		drag(list, x, list.getHeight() / 2f, x);
	}

	static void swipe(Activity a, boolean left) {
		View o = a.findViewById(R.id.overlay);
		// Starts and ends 10 pixels from the edges; a left swipe runs right to left across the
		// overlay.
		drag(o, left ? o.getWidth() - 10 : 10, o.getHeight() / 2f, left ? 10 : o.getWidth() - 10);
	}

	static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.label)).getText().toString();
	}

	static void showsEffect(Activity a, int effect) {
		assertEquals(EffectThumbnailAdapter.label(effect), label(a));
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static void click(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int drawable(Activity a, int id) {
		// The resource id the drawable was built from, which tells the icons apart.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withoutACameraTheErrorShowsAndTheGridIsOff() throws Exception {
		// No camera: the error text shows, the overlay grid stays off and switching is hidden.
		Activity a = start().get();
		assertEquals(View.VISIBLE, visibility(a, R.id.errorText));
		assertFalse((Boolean) ReflectionHelpers.getField(a.findViewById(R.id.overlay), "mUseGrid"));
		assertEquals(View.GONE, visibility(a, R.id.switch_camera));
	}

	@Test
	public void askedPermissionsAreRequestedAndADenialIsShown() throws Exception {
		Application app = Host.device();
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Activity a = Host.start(new Intent(app, MainActivity.class)).get();
		// Camera and storage permissions are requested together, in that order.
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked);

		// Camera granted but storage denied: the camera error clears and a denial dialog appears.
		a.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals(View.GONE, visibility(a, R.id.errorText));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Permission denied!"));
	}

	@Test
	public void effectListSwipesDiceAndReset() throws Exception {
		Activity a = start(BACK).get();
		// Tapping item 2 selects effect 2 and shows the effect slider.
		tapItem(a, 2);
		showsEffect(a, 2);
		assertEquals(View.VISIBLE, visibility(a, R.id.effect_slider));
		swipe(a, true);
		showsEffect(a, 3);
		// More left swipes than there are effects stop at the last effect instead of wrapping.
		for (int i = 0; i < EffectThumbnailAdapter.count(); i++)
			swipe(a, true);
		showsEffect(a, EffectThumbnailAdapter.count() - 1);

		Set<String> seen = new HashSet<>();
		// Twenty dice rolls must land on at least two different effects.
		for (int i = 0; i < 20; i++) {
			click(a, R.id.dice);
			seen.add(label(a));
		}
		assertTrue(seen.toString(), seen.size() > 1);

		((SeekBar) a.findViewById(R.id.brightnessBar)).setProgress(80);
		// Reset returns the effect to 0 and brightness to 50, turns vignette off and hides the
		// slider.
		click(a, R.id.vignette, R.id.reset);
		showsEffect(a, 0);
		assertEquals(50, ((SeekBar) a.findViewById(R.id.brightnessBar)).getProgress());
		assertFalse(a.findViewById(R.id.vignette).isSelected());
		assertEquals(View.GONE, visibility(a, R.id.effect_slider));
		// A right swipe at effect 0 stays there, so the next left swipe reaches 1.
		swipe(a, false);
		swipe(a, true);
		showsEffect(a, 1);
	}

	@Test
	public void aProEffectLocksTheCameraButton() throws Exception {
		Activity a = start(BACK).get();
		int pro = 0;
		// Finds the first effect index the adapter marks as pro.
		while (!EffectThumbnailAdapter.isPro(pro))
			pro++;
		tapItem(a, pro);
		assertEquals(View.VISIBLE, visibility(a, R.id.bannerPro));
		assertEquals(R.drawable.camera_locked, drawable(a, R.id.camera_button));
		// sShots is read before and after; the locked button must not take a picture.
		int shots = JpegCamera.sShots;
		click(a, R.id.camera_button);
		assertEquals(shots, JpegCamera.sShots);
	}

	@Test
	public void adjustPanelSlidersAndToggles() throws Exception {
		Activity a = start(BACK).get();
		tapItem(a, 1);
		click(a, R.id.adjust);
		assertEquals(View.VISIBLE, visibility(a, R.id.adjust_items));
		assertEquals(View.GONE, visibility(a, R.id.effect_slider));
		int[] layouts = { R.id.brightnessLayout, R.id.contrastLayout, R.id.exposureLayout };
		int[] buttons = { R.id.brightnessButton, R.id.contrastButton, R.id.exposureButton };
		// Each button shows only the layout after its own, cycling: brightness shows contrast,
		// contrast shows exposure, exposure shows brightness.
		for (int i = 0; i < 3; i++) {
			click(a, buttons[i]);
			for (int j = 0; j < 3; j++)
				assertEquals(j == (i + 1) % 3 ? View.VISIBLE : View.GONE, visibility(a, layouts[j]));
		}
		click(a, R.id.adjust);
		// A tap at the far left of the slider sets 0, shown in the label as a percentage.
		drag(a.findViewById(R.id.effect_slider), 0, 5, 0);
		assertEquals("0%", label(a));

		click(a, R.id.vignette);
		assertTrue(a.findViewById(R.id.vignette).isSelected());
		OverlayPreview o = a.findViewById(R.id.overlay);
		// The overlay is square at this point, and one ratio_camera press turns it off.
		assertTrue(o.isSquare());
		click(a, R.id.ratio_camera);
		assertFalse(o.isSquare());
		// The grid starts on, matching the grid_line default of true; turning it off is stored in
		// that preference.
		assertTrue(a.findViewById(R.id.grid).isSelected());
		click(a, R.id.grid);
		assertFalse((Boolean) ReflectionHelpers.getField(o, "mUseGrid"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("grid_line", true));
	}

	@Test
	public void flashSwitchZoomAndTapToFocus() throws Exception {
		Activity a = start(BACK, FRONT).get();
		// With two cameras, each switch press alternates between ids 1 and 0.
		click(a, R.id.switch_camera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(a, R.id.switch_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		Camera.Parameters p = Camera.open(0).getParameters();
		// Each flash press toggles between on and off, and the icon follows.
		click(a, R.id.flash_camera);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, p.getFlashMode());
		assertEquals(R.drawable.flash_on, drawable(a, R.id.flash_camera));
		click(a, R.id.flash_camera);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, p.getFlashMode());
		assertEquals(R.drawable.flash_off, drawable(a, R.id.flash_camera));

		p.set("zoom-supported", "true");
		p.set("max-zoom", 30);
		((SeekBar) a.findViewById(R.id.zoomBar)).setProgress(50);
		// Progress 50 must give zoom 15 out of max-zoom 30.
		assertEquals(15, p.getZoom());

		View o = a.findViewById(R.id.overlay);
		drag(o, o.getWidth() / 2f, o.getHeight() / 2f, o.getWidth() / 2f);
		Rect r = p.getFocusAreas().get(0).rect;
		// Focus areas use -1000..1000 coordinates, so a tap in the middle gives a small area
		// around 0,0.
		assertTrue(r.toString(), r.contains(0, 0) && r.width() < 1000);
		View focus = a.findViewById(R.id.focusRect);
		assertTrue((Boolean) ReflectionHelpers.getField(focus, "mHaveTouch"));
		// The focus marker must clear within one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse((Boolean) ReflectionHelpers.getField(focus, "mHaveTouch"));

		OrientationEventListener turn = ReflectionHelpers.getField(a, "mOrientationEventListener");
		// Turning the device to 90 degrees starts a rotation animation on the camera button.
		turn.onOrientationChanged(90);
		assertTrue(a.findViewById(R.id.camera_button).getAnimation() instanceof RotateAnimation);
	}

	@Test
	public void menuSettingsGalleryAndAlbum() throws Exception {
		Activity a = start(BACK).get();
		click(a, R.id.menu);
		assertEquals(View.VISIBLE, visibility(a, R.id.menu_settings));
		click(a, R.id.menu);
		assertEquals(View.GONE, visibility(a, R.id.menu_settings));

		click(a, R.id.settings);
		Intent prefs = shadowOf(a).peekNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), started(a));
		// The settings intent carries the camera's picture sizes as parallel width and height
		// arrays plus the camera id, which PrefsActivity turns into its size list.
		assertArrayEquals(new int[] { 320, 640, 800 }, prefs.getIntArrayExtra("width_list"));
		assertArrayEquals(new int[] { 240, 480, 600 }, prefs.getIntArrayExtra("height_list"));
		assertEquals(0, prefs.getIntExtra("cameraId", -1));
		int last = EffectThumbnailAdapter.count() - 1;
		// Config.isPro is true only while the settings result is delivered, then set back to false
		// for the rest of the test.
		Config.isPro = true;
		shadowOf(a).receiveResult(prefs, Activity.RESULT_OK, null);
		Config.isPro = false;
		ListAdapter effects = ((HorizontalListView) a.findViewById(R.id.thumbScrollView)).getAdapter();
		assertEquals(EffectThumbnailAdapter.label(last), effects.getItem(last));

		click(a, R.id.album_button);
		Intent pick = shadowOf(a).getNextStartedActivity();
		// album_button asks for a photo with ACTION_PICK; the picked uri is passed on as the "uri"
		// string extra of PhotoActivity.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		Intent photo = shadowOf(a).peekNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), started(a));
		assertEquals(image.toString(), photo.getStringExtra("uri"));
		// The preview thumbnail opens the album.
		click(a, R.id.preview);
		assertEquals(AlbumActivity.class.getName(), started(a));
	}

	@Test
	public void effectRatioAndVignetteSurviveRestartAndRotation() throws Exception {
		ActivityController<Activity> c = start(BACK);
		tapItem(c.get(), 3);
		click(c.get(), R.id.ratio_camera, R.id.vignette);
		// After a full stop and destroy, a fresh start must restore the state, and so must
		// recreate.
		c.pause().stop().destroy();
		c = start(BACK);
		kept(c.get());
		kept(c.recreate().get());
	}

	static void kept(Activity a) {
		// Effect 3, ratio off and vignette on, as set before the restart.
		showsEffect(a, 3);
		assertFalse(((OverlayPreview) a.findViewById(R.id.overlay)).isSquare());
		assertTrue(a.findViewById(R.id.vignette).isSelected());
	}
}
