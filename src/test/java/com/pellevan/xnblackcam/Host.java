package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host that runs the app here (start it with `mvn -q test -Dtest=Host`): a simulated device with
 * OpenGL ES 2, granted permissions and a back camera, on which the manifest's launcher intent starts
 * MainActivity. The tests start the app's screens through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	/** Sets the device up: OpenGL ES 2 (GPUImage asks for it), granted permissions, and the cameras given. */
	public static Application device(int... facings) {
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		return app;
	}

	/** Starts the activity that the intent resolves to in the manifest, through create, start and resume. */
	public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(name);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets the main looper and the app's own threads (AsyncTask, Timer, Picasso) run until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	@Test
	public void launcherIntentStartsTheCameraScreen() throws Exception {
		Application app = device(Camera.CameraInfo.CAMERA_FACING_BACK);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = start(launch).get();

		assertEquals(MainActivity.class, activity.getClass());
		assertNotNull(activity.findViewById(R.id.camera_button));
		assertEquals(View.GONE, activity.findViewById(R.id.errorText).getVisibility());
		System.out.println("Started " + activity.getLocalClassName() + " with camera " + ShadowCamera.getLastOpenedCameraId());
	}
}
