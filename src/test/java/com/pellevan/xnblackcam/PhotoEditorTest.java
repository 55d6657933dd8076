/*
 * Tests of PhotoActivity, the editor, which loads an image from a "uri" extra, a SEND stream or
 * VIEW data and shows it through GPUImage. Its filter group is built from the tab panels' sliders,
 * the fade toggle and the chosen effect. The helpers read the activity's private fields by
 * reflection, so renaming mGPUImage, mCurrentBitmap, mFilter, mUri, mFade or mBrightness breaks
 * them. Sharing saves a grey copy, inserts a media row and starts a send intent, which the last
 * tests check.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
	/**
	 * Each test gets a fresh folder that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A field initializer runs once per test instance, so the device is set up again before every
	 * test.
	 */
	Application app = Host.device();

	Uri photo() throws Exception {
		// newFile throws if the name already exists, so call photo at most once per test.
		File f = tmp.newFile("photo.jpg");
		// Writes the four-quarter colour chart, so pixel positions map to known colours.
		Files.write(f.toPath(), JpegCamera.jpeg(64, 48));
		return Uri.fromFile(f);
	}

	Activity open(Uri uri) throws Exception {
		return Host.start(new Intent(app, PhotoActivity.class).putExtra("uri", uri.toString())).get();
	}

	/** The bitmap handed to GPUImage, and the filters it renders with. */
	static Bitmap shown(Activity a) {
		// mCurrentBitmap is null when the image could not be loaded.
		return field(field(a, "mGPUImage"), "mCurrentBitmap");
	}

	static List<GPUImageFilter> filters(Activity a) {
		// The cast expects a group. Index 0 holds the adjustment or lookup filter, and index 1
		// appears only when grain is on.
		return ((GPUImageFilterGroup) field(field(a, "mGPUImage"), "mFilter")).getFilters();
	}

	static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	static SeekBar bar(Activity a, int panel) {
		// Every panel contains a view with the id seekBar, so the search starts at the panel to
		// get that panel's bar.
		return (SeekBar) a.findViewById(panel).findViewById(R.id.seekBar);
	}

	/**
	 * The thumbnail list reacts to touches, not performClick, so a down and an up are sent at the
	 * centre of the item's child view in the list's own coordinates.
	 */
	static void chooseEffect(Activity a, int item) {
		ViewGroup list = a.findViewById(R.id.thumbScrollView);
		View child = list.getChildAt(item);
		float x = (child.getLeft() + child.getRight()) / 2f, y = list.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void opensTheImageFromTheUriExtraAndFromSendAndView() throws Exception {
		Uri uri = photo();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg");
		// The same file must load through the uri extra, a SEND stream and a VIEW intent.
		for (Activity a : new Activity[] { open(uri), Host.start(send).get(), Host.start(view).get() }) {
			assertEquals(PhotoActivity.class, a.getClass());
			assertEquals("64x48", shown(a).getWidth() + "x" + shown(a).getHeight());
			assertEquals(uri, field(a, "mUri"));
		}
		// an unreadable image shows nothing and keeps no uri
		Activity a = open(Uri.fromFile(new File(tmp.getRoot(), "missing.jpg")));
		// A missing file leaves both the shown bitmap and mUri null.
		assertNull(shown(a));
		assertNull(field(a, "mUri"));
	}

	@Test
	public void tabsShowTheirPanelsSlidersFadeAndResetChangeTheFilters() throws Exception {
		Activity a = open(photo());
		// Each row pairs a tab button with the panel it shows.
		int[][] tabs = { { R.id.adjust, R.id.adjust_panel }, { R.id.vignette, R.id.vignette_panel },
				{ R.id.grain, R.id.noise_panel }, { R.id.effect, R.id.thumbScrollView } };
		for (int[] t : tabs) {
			a.findViewById(t[0]).performClick();
			for (int[] o : tabs) {
				// Row identity: only the clicked tab is selected and only its panel visible.
				assertEquals(o == t, a.findViewById(o[0]).isSelected());
				assertEquals(o == t ? View.VISIBLE : View.GONE, a.findViewById(o[1]).getVisibility());
			}
		}

		View fade = a.findViewById(R.id.fade);
		fade.performClick();
		assertTrue(fade.isSelected());
		// Turning fade on sets level 4 on the first filter.
		assertEquals(4, (int) field(filters(a).get(0), "mFade"));
		fade.performClick();
		assertFalse(fade.isSelected());

		((SeekBar) a.findViewById(R.id.brightnessBar)).setProgress(80);
		bar(a, R.id.vignette_panel).setProgress(40);
		bar(a, R.id.noise_panel).setProgress(30);
		// The grain blend filter is added to the group later than setProgress returns, so the test
		// waits for the group to reach two filters.
		Host.waitUntil(() -> filters(a).size() == 2);
		assertTrue(filters(a).get(1) instanceof MyGPUBlendFilter);
		// Progress 80, against the reset value of 50, gives brightness 0.3.
		assertEquals(0.3f, (float) field(filters(a).get(0), "mBrightness"), 1e-4);
		chooseEffect(a, 2);
		// Picking an effect swaps the first filter for a lookup filter and shows that effect's
		// label.
		assertTrue(filters(a).get(0) instanceof MyGPULookupFilter);
		assertEquals(EffectThumbnailAdapter.label(2), ((TextView) a.findViewById(R.id.label)).getText().toString());

		a.findViewById(R.id.reset).performClick();
		assertEquals(50, ((SeekBar) a.findViewById(R.id.brightnessBar)).getProgress());
		assertEquals(0, bar(a, R.id.vignette_panel).getProgress());
		assertEquals(0, bar(a, R.id.noise_panel).getProgress());
		// Reset returns the sliders to 50, 0 and 0 and leaves one plain adjustment filter.
		assertEquals(1, filters(a).size());
		assertTrue(filters(a).get(0) instanceof MyGPUImageFilter);
	}

	@Test
	public void theSavedCopyHasTheFadeOfThePreview() throws Exception {
		Activity a = open(photo());
		a.findViewById(R.id.fade).performClick();
		a.findViewById(R.id.share).performClick();
		a.findViewById(R.id.share_more).performClick();
		Host.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Only the processed copy, named IMG_…_bw.jpg, is matched.
		File[] saved = new File(SettingsHelper.getOutputFolder(a)).listFiles((d, n) -> n.matches("IMG_.*_bw\\.jpg"));
		// fade 4 lifts black to 0.2: the blue quarter's grey of 29 becomes 29 * 0.8 + 51 = 74
		assertEquals(74, Color.red(BitmapFactory.decodeFile(saved[0].getPath()).getPixel(16, 36)), 6);
	}

	@Test
	public void backClosesTheSharePanelFirst() throws Exception {
		Activity a = open(photo());
		// Both the item row and its back button appear on share.
		View items = a.findViewById(R.id.shareItems), back = a.findViewById(R.id.backShare);
		a.findViewById(R.id.share).performClick();
		assertEquals(View.VISIBLE, items.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());

		// The first back hides the items at once, but the back button only after its animation,
		// hence the wait. The activity must stay open until a second back.
		a.onBackPressed();
		assertEquals(View.GONE, items.getVisibility());
		Host.waitUntil(() -> back.getVisibility() == View.GONE);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aShareTargetSavesABlackAndWhiteCopyAndSendsIt() throws Exception {
		Activity a = open(photo());
		chooseEffect(a, 2);
		// Effect 2, vignette 60 and grain 40 are all set, so the saved copy must carry every
		// filter kind and still be grey.
		bar(a, R.id.vignette_panel).setProgress(60);
		bar(a, R.id.noise_panel).setProgress(40);
		a.findViewById(R.id.share).performClick();
		a.findViewById(R.id.share_more).performClick();
		Host.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);

		File[] saved = new File(SettingsHelper.getOutputFolder(a)).listFiles((d, n) -> n.matches("IMG_.*_bw\\.jpg"));
		assertEquals(1, saved.length);
		Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals("64x48", b.getWidth() + "x" + b.getHeight());
		// Every third pixel in each direction is checked for near-equal channels.
		for (int y = 0; y < 48; y += 3)
			for (int x = 0; x < 64; x += 3) {
				int p = b.getPixel(x, y);
				assertTrue(Math.abs(Color.red(p) - Color.green(p)) < 8 && Math.abs(Color.green(p) - Color.blue(p)) < 8);
			}
		// the vignette darkens the corners below the middle of their quarter
		assertTrue(Color.red(b.getPixel(0, 0)) < Color.red(b.getPixel(16, 12)) * 3 / 4);
		assertTrue(Color.red(b.getPixel(63, 47)) < Color.red(b.getPixel(48, 36)) * 3 / 4);
		ExifInterface exif = new ExifInterface();
		exif.readExif(saved[0].getPath(), ExifInterface.Options.OPTION_ALL);
		assertEquals("BlackCam", exif.getTagStringValue(ExifInterface.TAG_SOFTWARE).trim());
		// The first content-resolver insert must register the saved file's path.
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(saved[0].getPath(), row.getAsString(MediaStore.Images.Media.DATA));

		Intent started = shadowOf(a).getNextStartedActivity();
		// The started intent may be a chooser wrapping the send, or the send itself.
		Intent sent = started.hasExtra(Intent.EXTRA_INTENT) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(saved[0]), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
