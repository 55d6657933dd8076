/*
 * Decodes bitmaps at a reduced size and builds rounded-corner copies. Both loaders read the bounds
 * first, choose a power-of-two sample size through sampleSize, and then decode the pixels. The uri
 * loader also turns a file by its EXIF orientation using getOrientationFromPath and rotate.
 * Failures return null rather than throwing.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class ImageTools {

	/** Decodes a file or content uri, sampled down to about w x h and turned by its EXIF orientation. */
	public static Bitmap loadBitmap(Context context, Uri uri, int w, int h) {
		if (uri == null)
			return null;
		// A bare path is turned into a file uri, so that the content resolver can open it and the
		// EXIF step below applies.
		if (uri.getScheme() == null)
			uri = Uri.fromFile(new File(uri.getPath()));
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			// The whole stream is buffered in memory because it is decoded twice, once for the
			// bounds and once for the pixels.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			// Data that does not decode as an image gives null.
			if (o.outWidth <= 0 || o.outHeight <= 0)
				return null;
			o.inSampleSize = sampleSize(o, w, h);
			o.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
			// EXIF is read only for file uris because ExifInterface is given a path here. Content
			// uris are returned as stored.
			if (b != null && "file".equals(uri.getScheme()))
				b = rotate(b, getOrientationFromPath(uri.getPath()));
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	/** Decodes a file sampled down to about w x h; keepRatio false scales it to exactly w x h. */
	public static Bitmap loadBitmap(String path, int w, int h, boolean keepRatio) {
		if (path == null || !new File(path).canRead())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return null;
		o.inSampleSize = sampleSize(o, w, h);
		o.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(path, o);
		// With keepRatio false and both sizes positive, the result is stretched to exactly w x h,
		// so the aspect ratio may change.
		if (b != null && !keepRatio && w > 0 && h > 0 && (b.getWidth() != w || b.getHeight() != h)) {
			Bitmap s = Bitmap.createScaledBitmap(b, w, h, true);
			// createScaledBitmap can hand back the same object, and only a replaced bitmap is
			// recycled.
			if (s != b)
				b.recycle();
			b = s;
		}
		return b;
	}

	private static int sampleSize(BitmapFactory.Options o, int w, int h) {
		int sample = 1;
		// The sample doubles while halving again would still meet the target on either side. For
		// example, 4000x3000 with a 1000x1000 target goes 1 → 2 → 4 and stops at 4, which decodes
		// to 1000x750. A zero or negative target keeps 1.
		if (w > 0 && h > 0)
			while (o.outWidth / (sample * 2) >= w || o.outHeight / (sample * 2) >= h)
				sample *= 2;
		return sample;
	}

	private static Bitmap rotate(Bitmap b, int orientation) {
		Matrix m = new Matrix();
		// Maps each EXIF orientation to a matrix. The transposed cases rotate first and then
		// mirror horizontally.
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
		case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
		case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(270); m.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(270); break;
		// Normal, unknown and the 0 error value return the input unchanged.
		default: return b;
		}
		Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		// The source is recycled only when a new bitmap was made.
		if (r != b)
			b.recycle();
		return r;
	}

	/** A copy with rounded corners inside a border of the given colour. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, int border, int color) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// The radius is a tenth of the shorter side; for example, 200x100 gives 10.
		float radius = Math.min(w, h) / 10f;
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		// The inner radius shrinks by the border so the inner corners follow the outer ones. It is
		// clamped at 0 when the border is wider than the radius.
		Bitmap inner = getRoundedCornerBitmap(bitmap, (int) Math.max(0, radius - border));
		// The rounded copy is scaled into the rectangle inset by the border on every side, over
		// the coloured rounded background.
		canvas.drawBitmap(inner, null, new Rect(border, border, w - border, h - border), new Paint(Paint.FILTER_BITMAP_FLAG));
		inner.recycle();
		return out;
	}

	/** A copy with corners rounded by radius pixels. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		// SRC_IN keeps the source's pixels only where the rounded rectangle was drawn, which makes
		// the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/** The EXIF orientation (1..8) of a JPEG file; 1 when it has none, 0 when it cannot be read. */
	public static int getOrientationFromPath(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// An explicit undefined tag is reported as normal, the same as a missing tag.
			return o == ExifInterface.ORIENTATION_UNDEFINED ? ExifInterface.ORIENTATION_NORMAL : o;
		} catch (Exception e) {
			return 0;
		}
	}
}
