/*
 * Wraps the android.hardware.Camera static API and does the rotation arithmetic for the camera
 * preview and capture. Camera queries copy facing and orientation into CameraInfo2. The
 * orientation methods combine a camera's mounting angle with either the display rotation or a
 * rounded device orientation, and front cameras take the mirrored formula.
 */
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

public class CameraHelper {
	/**
	 * Degrees beyond the 45-degree half step that the device must turn before a new quadrant is
	 * reported.
	 */
	private static final int ORIENTATION_HYSTERESIS = 5;

	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}

	/**
	 * The activity is not kept, and no state is held.
	 */
	public CameraHelper(Activity activity) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public Camera openCamera(int id) {
		return Camera.open(id);
	}

	public boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Checks every camera id in turn and stops at the first one with the wanted facing.
	 */
	private boolean hasCamera(int facing) {
		CameraInfo2 info = new CameraInfo2();
		for (int i = 0; i < getNumberOfCameras(); i++) {
			getCameraInfo(i, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}

	public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
	}

	/** The rotation for Camera.setDisplayOrientation, mirrored for a front camera. */
	public int getCameraDisplayOrientation(Activity activity, int cameraId) {
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(cameraId, info);
		int degrees = getDisplayRotation(activity);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/** Rounds a device orientation to 0/90/180/270, keeping the previous one near a boundary. */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean change = true;
		if (orientationHistory != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			// Switching needs a distance of at least 50 degrees, measured the short way round.
			// With a history of 90, a reading of 130 (40 away) keeps 90, while 140 (50 away)
			// switches.
			change = dist >= 45 + ORIENTATION_HYSTERESIS;
		}
		// Rounds to the nearest multiple of 90. For example, 140 becomes 185/90*90 = 180, and 350
		// becomes 360%360 = 0.
		return change ? ((orientation + 45) / 90 * 90) % 360 : orientationHistory;
	}

	public static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/** The capture rotation for a device orientation (0/90/180/270) and a camera. */
	public static int getDisplayOrientation(int orientation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation - orientation + 360) % 360;
		// A back camera adds it. For example, mounting 90 with a device orientation of 90 gives
		// 180.
		return (info.orientation + orientation) % 360;
	}
}
