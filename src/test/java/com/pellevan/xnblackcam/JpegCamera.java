package com.pellevan.xnblackcam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The test's camera: Robolectric's camera hands over byte[0], this one a real JPEG of the scene set. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
	/** The next capture; a 64x48 colour chart by default. */
	public static byte[] sJpeg = jpeg(64, 48);
	public static int sShots;

	@RealObject
	private Camera mCamera;

	/** As on a device: a camera the device does not have fails to open. */
	@Implementation
	protected static Camera open(int id) {
		if (id < 0 || id >= Camera.getNumberOfCameras())
			throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open(id);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		sShots++;
		if (shutter != null)
			shutter.onShutter();
		jpeg.onPictureTaken(sJpeg, mCamera);
	}

	/** A JPEG with four coloured quarters. */
	public static byte[] jpeg(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.rgb(200, 180, 40) };
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				b.setPixel(x, y, colors[(y * 2 / height) * 2 + x * 2 / width]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
