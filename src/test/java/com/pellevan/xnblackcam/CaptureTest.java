package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class CaptureTest {

	static File[] files(Activity a, final String part) {
		File[] f = new File(SettingsHelper.getOutputFolder(a)).listFiles((d, n) -> n.startsWith("IMG_") && n.contains(part));
		return f == null ? new File[0] : f;
	}

	@Test
	public void cameraButtonSavesABlackAndWhitePhoto() throws Exception {
		Application app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Activity a = Host.start(new Intent(app, MainActivity.class)).get();

		a.findViewById(R.id.camera_button).performClick();
		Host.waitUntil(() -> files(a, "_bw").length == 1 && files(a, "").length == 1);

		File bw = files(a, "_bw")[0];
		Bitmap b = BitmapFactory.decodeFile(bw.getPath());
		assertEquals(48, b.getWidth());
		assertEquals(48, b.getHeight());
		int p = b.getPixel(5, 5);
		assertTrue(Math.abs(Color.red(p) - Color.green(p)) < 8 && Math.abs(Color.green(p) - Color.blue(p)) < 8);
		ExifInterface exif = new ExifInterface();
		exif.readExif(bw.getPath(), ExifInterface.Options.OPTION_ALL);
		assertEquals("BlackCam", exif.getTagStringValue(ExifInterface.TAG_SOFTWARE).trim());
		assertTrue(exif.hasThumbnail());
	}
}
