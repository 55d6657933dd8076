package com.pellevan.xnblackcam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class Util {

	/**
	 * Adds a JPEG file to MediaStore and returns its row; title null takes the file name. A provider
	 * that refuses _data on insert (newer SDKs) gets the row first and the path by update.
	 */
	public static Uri addFile(ContentResolver resolver, String title, int orientation, Location location, String path) {
		File file = new File(path);
		if (title == null)
			title = file.getName().replaceFirst("\\.[^.]*$", "");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.SIZE, file.length());
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		try {
			return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalArgumentException e) {
			values.remove(MediaStore.Images.Media.DATA);
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				ContentValues data = new ContentValues();
				data.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				try {
					resolver.update(uri, data, null, null);
				} catch (Exception ignored) {
				}
			}
			return uri;
		}
	}

	/** Rewrites the EXIF orientation tag (1..8) of a JPEG file. */
	public static void applyExifOrientation(String path, int orientation) {
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		} catch (Exception e) {
			Log.w("Util", "EXIF orientation not written: " + path, e);
		}
	}
}
