/*
 * Robolectric tests of the capture path and of the native effect. With the JpegCamera shadow
 * installed, a camera-button click hands the JPEG in sJpeg to the app's picture callback, and
 * Host.waitUntil polls the output folder until the background save writes its files. The last two
 * tests call invokeEffect and invokeEffect2 directly on flat grey images. They check the output
 * size, brightness, vignette, lookup and grain arithmetic, and the return codes 0, 1 and 2.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.SeekBar;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class CaptureTest {

	/**
	 * Matches names that start with "IMG_" and contain part, so an empty part matches every
	 * capture. listFiles returns null when the folder does not exist yet, so polling conditions
	 * get an empty array and can read length before the first save.
	 */
	static File[] files(Activity a, final String part) {
		File[] f = new File(SettingsHelper.getOutputFolder(a)).listFiles((d, n) -> n.startsWith("IMG_") && n.contains(part));
		return f == null ? new File[0] : f;
	}

	@Before
	public void chart() {
		// sJpeg is a static shared by every test, and one test replaces it with three bytes, so
		// each test starts again from the 64x48 four-quarter chart.
		JpegCamera.sJpeg = JpegCamera.jpeg(64, 48);
	}

	@Test
	public void cameraButtonSavesABlackAndWhitePhoto() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity a = Host.start(new Intent(app, MainActivity.class)).get();

		a.findViewById(R.id.camera_button).performClick();
		// The total of one IMG_ file means the _bw file is the only one written: without the
		// keep_original setting no unprocessed copy is saved.
		Host.waitUntil(() -> files(a, "_bw").length == 1 && files(a, "").length == 1);

		File bw = files(a, "_bw")[0];
		Bitmap b = BitmapFactory.decodeFile(bw.getPath());
		// The 64x48 chart comes back 48 by 48, so the capture is cropped to a square of its
		// shorter side.
		assertEquals(48, b.getWidth());
		assertEquals(48, b.getHeight());
		int p = b.getPixel(5, 5);
		// Pixel (5, 5) lies in the red top-left quarter, and channels within 8 of each other show
		// it was turned grey, with room for JPEG rounding.
		assertTrue(Math.abs(Color.red(p) - Color.green(p)) < 8 && Math.abs(Color.green(p) - Color.blue(p)) < 8);
		ExifInterface exif = new ExifInterface();
		exif.readExif(bw.getPath(), ExifInterface.Options.OPTION_ALL);
		assertEquals("BlackCam", exif.getTagStringValue(ExifInterface.TAG_SOFTWARE).trim());
		assertTrue(exif.hasThumbnail());
	}

	@Test
	public void unreadableCaptureShowsTheNativeError() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity a = Host.start(new Intent(app, MainActivity.class)).get();
		// This is set only after the activity has started, so startup is normal and only the next
		// capture delivers bytes no decoder can read.
		JpegCamera.sJpeg = new byte[] { 1, 2, 3 };

		a.findViewById(R.id.camera_button).performClick();
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// The dialog message leads with the native return code, and 1 is the code invokeEffect
		// returns for an unreadable input in nativeEffectReportsReadAndWriteErrors.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error : 1 |"));
	}

	@Test
	public void aSaveWaitingInTheQueueKeepsTheSettingsOfItsCapture() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity a = Host.start(new Intent(app, MainActivity.class)).get();
		CountDownLatch busy = new CountDownLatch(1);
		// A task parked on the latch occupies AsyncTask's serial executor, so the save queued by
		// the click cannot run until countDown. The brightness change lands while that save is
		// still waiting.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});

		a.findViewById(R.id.camera_button).performClick();
		((SeekBar) a.findViewById(R.id.brightnessBar)).setProgress(100);
		busy.countDown();
		Host.waitUntil(() -> files(a, "_bw").length == 1);

		// the red quarter's grey of 76, not brightened by the later +0.5
		assertEquals(76, Color.red(BitmapFactory.decodeFile(files(a, "_bw")[0].getPath()).getPixel(5, 5)), 10);
	}

	/** A 64x48 JPEG file of one grey level. */
	static String grey(int level) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(level, level, level));
		File f = File.createTempFile("grey", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// Quality 100 keeps the decoded grey close to the level asked for.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return f.getPath();
	}

	/**
	 * Writes to in + "_bw.jpg" with quality 95 and fixed 50, 50, 0 for the middle arguments, then
	 * asserts return code 0. Each call overwrites the same output file, so decode the result
	 * before rendering again.
	 */
	static Bitmap render(String in, int ratio, int brightness, int intensity, int vignette, Bitmap lut) {
		String out = in + "_bw.jpg";
		assertEquals(0, MainBaseActivity.invokeEffect(in, ratio, brightness, 50, 50, 0, intensity, vignette, out, 95, lut));
		return BitmapFactory.decodeFile(out);
	}

	/**
	 * On grey output all channels are close, so the green channel at the centre pixel stands for
	 * the level.
	 */
	static int centre(Bitmap b) {
		return Color.green(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	@Test
	public void nativeEffectFollowsTheFilterArithmetic() throws Exception {
		// No camera is needed here, only the application for resources.
		Application app = Host.device();
		String in = grey(96);
		// Ratio 0 keeps the full 64 width, and brightness 50 with no vignette leaves grey 96
		// within 3.
		Bitmap plain = render(in, 0, 50, 100, 0, null);
		assertEquals(64, plain.getWidth());
		assertEquals(96, centre(plain), 3);

		// Ratio 1 crops 64x48 to a 48x48 square.
		Bitmap square = render(in, 1, 50, 100, 0, null);
		assertEquals(48, square.getWidth());
		assertEquals(48, square.getHeight());

		// Brightness 100 must lift the centre more than 50 levels above brightness 0.
		assertTrue(centre(render(in, 0, 100, 100, 0, null)) > centre(render(in, 0, 0, 100, 0, null)) + 50);

		// Vignette 100 leaves the centre at 96 but darkens corner (0, 0) below 48, half the input
		// level.
		Bitmap vignette = render(in, 0, 50, 100, 100, null);
		assertEquals(96, centre(vignette), 3);
		assertTrue(Color.green(vignette.getPixel(0, 0)) < 48);

		// The last effect in the adapter's list is used as the lookup table. At intensity 0 it
		// leaves the centre at 96; at 100 it pulls the centre below 80.
		int lowKey = EffectThumbnailAdapter.count() - 1;
		Bitmap lut = MainBaseActivity.getFilterBitmap(app, lowKey);
		assertNotNull(lut);
		assertEquals(96, centre(render(in, 0, 50, 0, 0, lut)), 3);
		assertTrue(centre(render(in, 0, 50, 100, 0, lut)) < 80);

		String grained = in + "_grain.jpg";
		Bitmap texture = BitmapFactory.decodeResource(app.getResources(), R.drawable.grain);
		// Grain strength 100 with the grain texture is applied to a flat grey input. Any spread of
		// more than 20 levels along row 24 therefore comes from the texture.
		assertEquals(0, MainBaseActivity.invokeEffect2(in, 0, 50, 50, 50, 0, 0, grained, 95, null, 100, texture, 0));
		Bitmap g = BitmapFactory.decodeFile(grained);
		int lo = 255, hi = 0;
		for (int x = 0; x < 64; x++) {
			lo = Math.min(lo, Color.green(g.getPixel(x, 24)));
			hi = Math.max(hi, Color.green(g.getPixel(x, 24)));
		}
		assertTrue(hi - lo > 20);
	}

	@Test
	public void nativeEffectReportsReadAndWriteErrors() throws Exception {
		Host.device();
		String in = grey(96);
		// Code 1 is returned for an input that cannot be read.
		assertEquals(1, MainBaseActivity.invokeEffect("/nowhere/in.jpg", 0, 50, 50, 50, 0, 100, 0, in + "_bw.jpg", 90, null));
		// Code 2 is returned when the output path cannot be written.
		assertEquals(2, MainBaseActivity.invokeEffect(in, 0, 50, 50, 50, 0, 100, 0, "/nowhere/out.jpg", 90, null));
		// An empty input path also counts as a read failure and returns 1.
		assertEquals(1, MainBaseActivity.invokeEffect("", 0, 50, 50, 50, 0, 100, 0, in + "_bw.jpg", 90, null));
	}
}
