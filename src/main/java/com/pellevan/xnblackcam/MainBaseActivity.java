/*
 * Runs a camera screen. It opens one device camera through the nested CameraLoader and shows the
 * preview through a GPUImage GLSurfaceView with a filter chosen from the effect list. A capture
 * writes the camera JPEG to the output folder, then a background SavingTask renders the chosen
 * effect natively into a "_bw" copy and tags it with EXIF data. A single Params object holds the
 * effect, intensity, ratio, vignette, fade and the three adjustments; the UI listeners edit it,
 * updateCurrentFilter and updateAdjust push it to the live filter, and each save gets a clone. The
 * camera is opened in onResume and released in onPause. A capture runs startCapture,
 * setPictureSize, startTakePhoto, takePhoto, the picture callback, finishCapture and then
 * startSaveTask, with mCaptureIsRunning gating the menus and a second shutter press.
 */
package com.pellevan.xnblackcam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pellevan.common.HorizontalListView;

import io.fabric.sdk.android.Fabric;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MainBaseActivity extends BaseActivity {
	/**
	 * TAG is used by debug() and doTouchFocus, and LOG_TAG by the orientation and picture size
	 * logs; the two values are kept as they are.
	 */
	private static final String TAG = "AlbumActivity";
	private static final String LOG_TAG = "MainActivity";

	/**
	 * Permission results and activity results arrive through separate callbacks, so this code and
	 * SELECT_PICTURE_ACTIVITY_REQUEST_CODE can both be 1 without clashing.
	 */
	static final int MY_PERMISSIONS_REQUEST_ALL = 1;
	private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
	private static final int PREFS_ACTIVITY_REQUEST_CODE = 2;

	/**
	 * Values of Params.mRatio: RATIO_11 makes the overlay and filter square and is passed to the
	 * native effect as 1, while RATIO_43 is passed as 0.
	 */
	public static final int RATIO_11 = 0;
	public static final int RATIO_43 = 1;

	private EffectThumbnailAdapter mAdapter;

	/**
	 * Gates the debug() output and the listing of every supported preview size in
	 * determinePreviewSize.
	 */
	private final boolean DEBUGGING = true;

	/**
	 * Replaced by a new instance on every camera switch, so code must read the field rather than
	 * keep its own reference.
	 */
	private GPUImage mGPUImage = null;
	/**
	 * The filter last handed to mGPUImage; updateCurrentFilter, updateAdjust and
	 * updateFilterPercent change this object in place instead of building a new one.
	 */
	private GPUImageFilter mCurrentFilter;

	private GLSurfaceView mGLSurfaceView;
	private CameraHelper mCameraHelper = null;
	private CameraLoader mCamera = null;

	/**
	 * Absolute path of the last JPEG written by the picture callback; finishCapture passes it to
	 * startSaveTask as the source file.
	 */
	private String mUri = null;
	
	private OrientationEventListener mOrientationEventListener = null;
	/**
	 * Device orientation after CameraHelper.roundOrientation; takePhoto uses it to choose the JPEG
	 * rotation.
	 */
	private int mCurrentOrientation = 0;
	/**
	 * Last button rotation animated to, in degrees as computed in onOrientationChanged; it is
	 * compared with each new rotation so buttons animate only on a real change.
	 */
	private int mOrientationCompensation = 0;
	/**
	 * When true, the picture callback hands the JPEG bytes to the native invokeSetData instead of
	 * writing a file, and mUri is left unchanged.
	 */
	private boolean mUseJpegMemory = false;
	private int mCameraRatio = 0;

	/**
	 * Settings shared by the preview filter and the saver. Brightness, contrast and exposure run
	 * 0..100 with 50 as neutral, intensity is a percentage with 100 as full strength, and mFading
	 * is left at 0 by the constructor.
	 */
	class Params implements Cloneable {
		int mEffect;
		int mEffectIntensity;
		int mRatio;
		boolean mHasVignette;
		int 	  mBrightness;
		int 	  mContrast;
		int	  mExposure;
		int	  mFading;
		
		Params() {
			mEffect = 0;
			mEffectIntensity = 100;
			mRatio = RATIO_11;
			mHasVignette = false;
			mBrightness = 50;
			mContrast = 50;
			mExposure = 50;
		}

		/**
		 * All fields are primitives, so the shallow copy from Object.clone fully detaches the copy
		 * from later edits.
		 */
		@Override
		protected Params clone() {
			try {
				return (Params) super.clone();
			} catch (CloneNotSupportedException e) {
				// Params implements Cloneable, so super.clone cannot throw here; the
				// AssertionError only marks that unreachable case.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Edited in place by the UI listeners. In onCreate it is replaced as a whole by the instance
	 * retained across a configuration change.
	 */
	private Params mParams = new Params();

	/**
	 * Pairs a file name with its last-modified time so that searchLastImage can sort candidates
	 * newest first.
	 */
	private class FileItem implements Comparable<FileItem>{
		FileItem(String name, long time) {
			filename = name;
			this.time = time;
		}
		public String filename;
		public long time;
		
		/**
		 * Sorts in descending order of time. For example, time = 200 against other.time = 100
		 * returns -1, so the newer file comes first. Equal times compare as 0.
		 */
		public int compareTo(FileItem other) {
			return (other.time == time ? 0 : (other.time > time ? 1 : -1));
		}
	}
	
	/**
	 * Returns the full path of the newest plain file in dir whose name contains "_bw", or null
	 * when dir is null, is not a directory, cannot be listed or holds no match. For example,
	 * a_bw.jpg modified at 200 and b_bw.jpg at 100 yield dir/a_bw.jpg.
	 */
	private String searchLastImage(File dir) {
		String filename = null;
	    if (dir == null) {
	      if (DEBUGGING) {
	        debug("Could not change folder: dir was null");
	      }
	    } else if (!dir.isDirectory()) {
	      debug("Could not change folder: dir is no directory");
	    } else {
	      // listFiles returns null on an I/O error or when the path cannot be read, which the else
	      // branch below logs.
	      final File[] files = dir.listFiles();
	      if (files != null) {
	    	  ArrayList<FileItem> filenames = new ArrayList<FileItem>();
	    	  filenames.clear();

	        for (int i = 0; i < files.length; i++) {
	          final File file = files[i];
	          if (!file.isDirectory()) {
	           // Only names with "_bw" count, because the save task writes its output as the
	           // source name with "_bw" before the extension.
	           if (file.getName().contains("_bw"))
	        	   filenames.add(new FileItem(file.getName(), file.lastModified()));
	          }
	        }
	        
	        // FileItem.compareTo orders descending by time, so after sorting the newest file is at
	        // index 0.
	        Collections.sort(filenames);
	        if (filenames.size() != 0)
	        	filename = dir.getPath() + File.separator + filenames.get(0).filename;
	      } else if (DEBUGGING) {
	        debug("Could not change folder: contents of dir were null");
	      }
	    }	    
	    return filename;
	}
	
	/**
	 * The message goes through String.format, so a literal percent sign in it would have to be
	 * doubled or the call throws.
	 */
	private void debug(final String message, Object... args) {
	    if (DEBUGGING) {
	      Log.d(TAG, String.format(message, args));
	    }
	}

	/**
	 * Static monitor: SaveTask.doInBackground holds it for its whole run, so any other code
	 * synchronizing on it cannot run at the same time.
	 */
	static public DecodeLock lockObject = new DecodeLock();

	static class DecodeLock
	{
	}

	static {
		// Runs once when the class is loaded, before any native method can be called; if the
		// library is missing, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("black-library");
	}

	private Timer takePictureTimer = new Timer();

	/**
	 * The order matters: the window feature before setContentView, the layout before
	 * createGPUImage and initUI look up views, and mGPUImage before setFilter and the first camera
	 * set-up in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Loading AsyncTask here makes its static initialization run on the main thread before
			// any save task is created; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch(Throwable ignore) {
		}

		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics());
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (SettingsHelper.isFullscreen(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The screen stays on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main2);

		// Non-null only after a configuration change, where it is the same Params object that
		// onRetainNonConfigurationInstance returned. Otherwise the listed fields come from the
		// default preferences, and mEffectIntensity keeps its default of 100.
		Params data = (Params) getLastNonConfigurationInstance();
		if (data != null)
			mParams = data;
		else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);

			mParams.mRatio = sp.getInt("ratio", RATIO_11);
			mParams.mHasVignette = sp.getBoolean("vignette", false);
			mParams.mFading = sp.getInt("fade", 0);
			mParams.mEffect = sp.getInt("effect", 0);

			mParams.mBrightness = sp.getInt("brightness", 50);
			mParams.mContrast = sp.getInt("contrast", 50);
			mParams.mExposure = sp.getInt("exposure", 50);
		}
		
		// Must come before setFilter below, which calls mGPUImage.setFilter, and before onResume,
		// where setUpCamera binds the camera to mGPUImage.
		createGPUImage();
		
		int current_id = 0;
		// The camera id survives recreation through the bundle; CameraLoader.onResume resets an id
		// outside 0..count-1 to 0.
		if (savedInstanceState != null)
			current_id = savedInstanceState.getInt("cameraId", 0);
		mCameraHelper = new CameraHelper(this);
		mCamera = new CameraLoader(current_id);
		mCamera.setFlashMode(0);
		
		initUI();
		initFilterList();
		initBounce();

		findViewById(R.id.vignette).setSelected(mParams.mHasVignette);
		OverlayPreview o = (OverlayPreview) findViewById(R.id.overlay);
		// The overlay shows the square frame only for RATIO_11, matching the square flag that
		// updateCurrentFilter gives the filter.
		o.setSquare(mParams.mRatio == RATIO_11);
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
	
		// The grid defaults to on when the preference was never written.
		boolean use_grid_line = sp.getBoolean("grid_line", true);
		o.setUseGrid(use_grid_line);
		// Builds the preview filter for the restored effect, which also sets the label, the pro
		// banner and the camera button icon.
		setFilter(mParams.mEffect);

		init();
		
		AnalyticsHelper.setScreenName(this, "MainActivity");
		
		// Runs last, so the screen is fully built even while the permission dialog is open;
		// onRequestPermissionsResult handles the answer.
		checkPermissions();
	}

	/**
	 * Stores the camera id and the Params fields except mEffectIntensity, under the same keys that
	 * onRestoreInstanceState reads.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mCamera != null) {
			int current_id = mCamera.getCameraId();
			outState.putInt("cameraId", current_id);
		}
		outState.putInt("effect", mParams.mEffect);
		outState.putInt("ratio", mParams.mRatio);
		outState.putBoolean("vignette", mParams.mHasVignette);
		outState.putInt("fade", mParams.mFading);

		outState.putInt("brightness", mParams.mBrightness);
		outState.putInt("contrast", mParams.mContrast);
		outState.putInt("exposure", mParams.mExposure);
	}

	/**
	 * Runs after onCreate, so these bundle values override what onCreate read from preferences.
	 * Params are set before the seek bars, so each bar's listener sees an equal value and
	 * schedules no updateAdjust.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mParams.mEffect = savedInstanceState.getInt("effect");
		mParams.mRatio = savedInstanceState.getInt("ratio");
		mParams.mHasVignette = savedInstanceState.getBoolean("vignette");
		mParams.mFading = savedInstanceState.getInt("fade");

		mParams.mBrightness = savedInstanceState.getInt("brightness");
		mParams.mContrast = savedInstanceState.getInt("contrast");
		mParams.mExposure = savedInstanceState.getInt("exposure");
		((SeekBar) findViewById(R.id.brightnessBar)).setProgress(mParams.mBrightness);
		((SeekBar) findViewById(R.id.contrastBar)).setProgress(mParams.mContrast);
		((SeekBar) findViewById(R.id.exposureBar)).setProgress(mParams.mExposure);

		findViewById(R.id.vignette).setSelected(mParams.mHasVignette);
	}

	/**
	 * Hands the live Params object, not a copy, to the next instance, which adopts it in onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mParams;
	}

	/**
	 * The preferences screen can change the effect list, so the adapter is reloaded; an effect
	 * index past the new count falls back to the plain filter.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PREFS_ACTIVITY_REQUEST_CODE) {
			HorizontalListView scrollView = (HorizontalListView) findViewById(R.id.thumbScrollView);
			EffectThumbnailAdapter adapter = (EffectThumbnailAdapter) scrollView.getAdapter();
			adapter.init(this);
			adapter.notifyDataSetChanged();
			if (mParams.mEffect >= adapter.getCount())
				setFilter(0);
		}

		// A gallery pick needs RESULT_OK; the picked image's path and URI string go to
		// PhotoActivity for editing.
		if (resultCode == RESULT_OK
				&& requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) {
			Uri selectedImage = data.getData();

			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("filename", selectedImage.getPath());
			i.putExtra("uri", selectedImage.toString());
			startActivity(i);
		}
	}

	/**
	 * Opens the camera each time the activity becomes visible, because onPause always releases it.
	 */
	protected void onResume() {
		super.onResume();

		// A camera set-up that throws shows the camera error; the steps after it still run.
		try {
			if (mCamera != null) {
				mCamera.onResume();

				// A new Camera instance starts unzoomed, so the zoom bar's current percentage is
				// applied again.
				SeekBar sb = (SeekBar) findViewById(R.id.zoomBar);
				mCamera.setZoom(sb.getProgress());

				// Flash and zoom controls are shown per camera, since front and back cameras can
				// differ.
				findViewById(R.id.flash_camera).setVisibility(
						mCamera.flashIsSupported() ? View.VISIBLE : View.GONE);
				findViewById(R.id.zoomBar).setVisibility(
						mCamera.zoomIsSupported() ? View.VISIBLE : View.GONE);

				// A null instance means getCameraInstance could not open the camera (for example,
				// no permission or in use), so the error text shows and the grid is turned off.
				if (mCamera.mCameraInstance == null) {
					findViewById(R.id.errorText)
							.setVisibility(View.VISIBLE);
					((OverlayPreview) findViewById(R.id.overlay)).setUseGrid(false);
				}
			}
		} catch (Exception ex) {
			findViewById(R.id.errorText).setVisibility(View.VISIBLE);
		}

		// The listener is created in initUI, which onCreate always runs before the first onResume.
		mOrientationEventListener.enable();

		// The fullscreen setting can change in PrefsActivity, so the flag is set or cleared on
		// every resume.
		if (SettingsHelper.isFullscreen(this))
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Cancels any pending timed shot, then releases the camera so other apps can open it; onResume
	 * reopens it.
	 */
	protected void onPause() {
		super.onPause();

		if (takePictureTimerTask != null) {
			takePictureTimerTask.cancel();
		}

		if (mCamera != null)
			mCamera.onPause();

		mOrientationEventListener.disable();
	}

	/**
	 * Cancelling both timers drops their queued tasks; after this, scheduling on mTimer would
	 * throw IllegalStateException. Only effect, ratio and vignette are written back; commit writes
	 * synchronously.
	 */
	protected void onDestroy() {
		super.onDestroy();
		stopTask();
		mTimer.cancel();
		takePictureTimer.cancel();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("effect", mParams.mEffect);
		editor.putInt("ratio", mParams.mRatio);
		editor.putBoolean("vignette", mParams.mHasVignette);
		editor.commit();
	}

	/**
	 * With the volume-key option on, both volume keys take a photo on ACTION_DOWN and return true
	 * for down and up alike, so the volume never changes. Every other key, or all keys when the
	 * option is off, follows the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (!SettingsHelper.useVolumeKeyToTakePhoto(this))
			result = super.dispatchKeyEvent(event);
		else {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					pressTakePhoto();
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					pressTakePhoto();
				}
				break;
			default:
				result = super.dispatchKeyEvent(event);
			}
		}
		return result;
	}
	
	/**
	 * Builds a fresh GPUImage and GLSurfaceView and inserts the view at index 0 of the preview
	 * layout, so it draws beneath the layout's other children. The preview only appears once
	 * setUpCamera calls mGPUImage.setUpCamera.
	 */
	private void createGPUImage() {
		mGPUImage = new GPUImage(this);
					
		mGLSurfaceView = new GLSurfaceView(this);
		
		PreviewLayout layout = (PreviewLayout)findViewById(R.id.previewLayout);
		layout.addView(mGLSurfaceView, 0);
		mGPUImage.setGLSurfaceView(mGLSurfaceView);	
	}

	/**
	 * Draws the rectangle around a tap-to-focus point; onSingleTapToFocus shows it and clears it
	 * after one second.
	 */
	FocusRectView mFocusRectView;
	
	private void initUI() {
		mFocusRectView = (FocusRectView) findViewById(R.id.focusRect);
		// Devices without any flash never show the button; onResume and the camera switch refine
		// this per camera.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH))
			findViewById(R.id.flash_camera).setVisibility(View.GONE);

		findViewById(R.id.flash_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCamera.setFlash();
			}
		});
		// Switching is offered only when both a front and a back camera exist.
		if (mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera()) {
			findViewById(R.id.switch_camera).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The camera is released before the GL view is dropped. The new
							// GPUImage must exist before switchCamera, because setUpCamera binds
							// the next camera to the current mGPUImage.
							mCamera.releaseCamera();							
							
							PreviewLayout layout = (PreviewLayout)findViewById(R.id.previewLayout);
							mGPUImage = null;
							layout.removeView(mGLSurfaceView);
				
							mGLSurfaceView = null;
							createGPUImage();
							

							mCamera.switchCamera();
							SeekBar sb = (SeekBar) findViewById(R.id.zoomBar);
							// The next camera starts unzoomed, so the zoom bar is reset to match.
							sb.setProgress(0);
							findViewById(R.id.flash_camera).setVisibility(
									mCamera.flashIsSupported() ? View.VISIBLE
											: View.GONE);
							findViewById(R.id.zoomBar).setVisibility(
									mCamera.zoomIsSupported() ? View.VISIBLE
											: View.GONE);
							// The new GPUImage holds no filter of ours yet, so the current effect
							// is built and attached again.
							setFilter(mParams.mEffect);
						}													
					});
		} else
			findViewById(R.id.switch_camera).setVisibility(View.GONE);

		findViewById(R.id.grid).setSelected(SettingsHelper.useGridLine(this));
		findViewById(R.id.grid).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Toggles the selection, persists it through SettingsHelper and shows or
						// hides the overlay grid to match.
						boolean checked = findViewById(R.id.grid).isSelected() ? false
								: true;
						SettingsHelper.setUseGridLine(
								MainBaseActivity.this, checked);
						findViewById(R.id.grid).setSelected(
								checked);
						((OverlayPreview) findViewById(R.id.overlay))
								.setUseGrid(checked);
					}
				});

		findViewById(R.id.album_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (findViewById(R.id.album_button).isEnabled()) {
							loadAlbum();
						}
					}
				});

		findViewById(R.id.camera_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (findViewById(R.id.camera_button).isEnabled()) {
							// Pro effects never start a capture; setFilter shows the locked camera
							// icon and the pro banner for them.
							if (!EffectThumbnailAdapter.isPro(mParams.mEffect))
								pressTakePhoto();
						}
					}
				});

		findViewById(R.id.dice).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						animateClickButton(R.id.dice);
						applyDice();
					}
				});

		findViewById(R.id.reset).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						animateClickButton(R.id.reset);
						applyReset();
					}
				});

		((SeekBar) findViewById(R.id.zoomBar))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The bar's progress is a percentage of the camera's maximum zoom; see
						// CameraLoader.setZoom.
						mCamera.setZoom(progress);
					}
				});

		findViewById(R.id.settings).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Ignored during a capture. PrefsActivity gets the supported 4:3 picture
						// sizes as two parallel arrays, where width_list[n] and height_list[n]
						// form size n, plus the camera id; the result comes back with
						// PREFS_ACTIVITY_REQUEST_CODE.
						if (!mCaptureIsRunning) {
							Intent i = new Intent(MainBaseActivity.this,	PrefsActivity.class);
	
							List<Camera.Size> sizes = getSupportedSizeList();
							if (sizes != null) {
								int[] widthList = new int[sizes.size()];
								int[] heightList = new int[sizes.size()];
	
								int n = 0;
								for (Camera.Size size : sizes) {
									widthList[n] = size.width;
									heightList[n] = size.height;
									n++;
								}
								i.putExtra("width_list", widthList);
								i.putExtra("height_list", heightList);
							}
							i.putExtra("cameraId", mCamera.getCameraId());
	
							startActivityForResult(i, PREFS_ACTIVITY_REQUEST_CODE);
						}
					}
				});

		findViewById(R.id.menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!mCaptureIsRunning) {
							openSettingsMenu();
						}
					}
				});

		// The adjustment panel and its reset button start hidden; the adjust button swaps them
		// with the effect slider.
		findViewById(R.id.adjust_items).setVisibility(View.GONE);
		findViewById(R.id.reset).setVisibility(View.GONE);
		findViewById(R.id.adjust).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAdjustPanel();
					}
				});

		
		findViewById(R.id.vignette).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						applyVignette();
					}
				});
		 
		findViewById(R.id.bannerPro).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Config.marketLinkForPro(MainBaseActivity.this));
						startActivity(intent);
					}
				});

		// Forwards every sensor reading to the activity's onOrientationChanged; enabled in
		// onResume and disabled in onPause.
		mOrientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(final int orientation) {
				MainBaseActivity.this.onOrientationChanged(orientation);
				          
			}
		};

		// Swipes step the effect index by one, stopping at 0 on the right and at count()-1 on the
		// left. A single tap focuses on the touched point.
		findViewById(R.id.overlay)
				.setOnTouchListener(new OnSwipeTouchListener(this) {
					public void onSingleTap(float x, float y) {
						onSingleTapToFocus(x, y);
					}

					public void onSwipeRight() {
						if (mParams.mEffect != 0) {
							mParams.mEffect--;
							setFilter(mParams.mEffect);
							if (mAdapter != null)
								mAdapter.setCurrentIndex(mParams.mEffect);
						}
					}

					public void onSwipeLeft() {
						if (mParams.mEffect != EffectThumbnailAdapter.count() - 1) {
							mParams.mEffect++;
							setFilter(mParams.mEffect);
							if (mAdapter != null)
								mAdapter.setCurrentIndex(mParams.mEffect);
						}
					}
				});

		// Selected means square; each click flips the selection and hands the new state to
		// changeRatio.
		findViewById(R.id.ratio_camera).setSelected(
				mParams.mRatio == RATIO_11);
		findViewById(R.id.ratio_camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						boolean checked = findViewById(R.id.ratio_camera)
								.isSelected() ? false : true;
						findViewById(R.id.ratio_camera)
								.setSelected(checked);
						MainBaseActivity.this.changeRatio(checked);
					}
				});

        initAdjust();     
        
        findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainBaseActivity.this, AlbumActivity.class);		         
	            startActivity(i);    	            
			}
		});
     
        // The slider value is an intensity percentage, shown briefly as the label and pushed to a
        // lookup filter through updateFilterPercent.
        SliderBar slider = (SliderBar) findViewById(R.id.effect_slider);
        slider.setOnValueChangeListener(new SliderBar.OnValueChangeListener() {			
			@Override
			public void onValueChanged(int value) {
				setLabel(value + "%");
				mParams.mEffectIntensity = value;
				updateFilterPercent();
			}
		});

        // Waits for the first layout so the preview ImageView has a real size for scaling. The
        // listener removes itself on its first call, so the newest saved "_bw" image is loaded
        // only once.
        ViewTreeObserver vto = findViewById(R.id.preview).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                findViewById(R.id.preview).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                File shootDir = new File(SettingsHelper.getOutputFolder(MainBaseActivity.this));
                
    			String previous_uri = searchLastImage(shootDir);
    			
    			if (previous_uri != null) {                
    	            try {
						ImageView view = (ImageView)findViewById(R.id.preview);
						// An OutOfMemoryError while decoding or rounding is swallowed and leaves
						// the preview empty.
						Bitmap bitmap = ImageTools.loadBitmap(previous_uri, view.getWidth(), view.getHeight(), true);
						if (bitmap != null) {
							// The rounded copy replaces the decoded bitmap, which is recycled at
							// once to free its memory.
							Bitmap new_bitmap = ImageTools.getRoundedBitmap(bitmap, 4, Color.WHITE);
							bitmap.recycle();							
							view.setImageBitmap(new_bitmap);
						}
					} catch (OutOfMemoryError e) {
					}
    			}
            }
		});	
	}

	/**
	 * Restores neutral adjustments, no vignette and the plain effect; fade and intensity stay as
	 * they were. Params are set to 50 before the bars, so the listeners schedule no extra
	 * updateAdjust; setFilter pushes the values to the new filter instead.
	 */
	private void applyReset() {
		mParams.mExposure = mParams.mContrast = mParams.mBrightness = 50;
		mParams.mHasVignette = false;
		mParams.mEffect = 0;
		((SeekBar) findViewById(R.id.brightnessBar)).setProgress(50);
		((SeekBar) findViewById(R.id.contrastBar)).setProgress(50);
		((SeekBar) findViewById(R.id.exposureBar)).setProgress(50);

		findViewById(R.id.vignette).setSelected(false);
		setFilter(mParams.mEffect);
		if (mAdapter != null)
			mAdapter.setCurrentIndex(mParams.mEffect);
	}
	
	/**
	 * Math.random is in [0, 1), so the cast gives 0..count-1; for example, with 20 effects, 0.999
	 * gives 19.
	 */
	private void applyDice() {
		AnalyticsHelper.sendEvent(this, "UX", "random");
		mParams.mEffect = (int)(Math.random() * EffectThumbnailAdapter.count());
		setFilter(mParams.mEffect);	
		if (mAdapter != null)
			mAdapter.setCurrentIndex(mParams.mEffect);
	}

	/**
	 * The pending adjustment update, if any; replaced on every seek bar change.
	 */
	TimerTask mAdjustTask;

	/**
	 * Debounces the adjustment bars: each change cancels the pending task and schedules a new one
	 * DELAY (100 ms) later on mTimer. Only the last change within that window runs updateAdjust,
	 * which then runs on the UI thread because the filter setters are called there.
	 */
	private void startAdjustTask() {
		if (mAdjustTask != null)
			mAdjustTask.cancel();

		mAdjustTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {  
				     @Override
				     public void run() {
				    	 updateAdjust();
				     }
				});			
			}
		};	
		
		mTimer.schedule(mAdjustTask, DELAY);
	}

	/**
	 * Each button hides its own bar and shows the next one in the cycle: the brightness button
	 * shows contrast, contrast shows exposure, and exposure shows brightness.
	 */
	private void initAdjust() {
		findViewById(R.id.brightnessButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						findViewById(R.id.brightnessLayout).setVisibility(
								View.GONE);
						findViewById(R.id.contrastLayout).setVisibility(
								View.VISIBLE);
						findViewById(R.id.exposureLayout).setVisibility(
								View.GONE);
					}
				});

		findViewById(R.id.contrastButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						findViewById(R.id.brightnessLayout).setVisibility(
								View.GONE);
						findViewById(R.id.contrastLayout).setVisibility(
								View.GONE);
						findViewById(R.id.exposureLayout).setVisibility(
								View.VISIBLE);
					}
				});

		findViewById(R.id.exposureButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						findViewById(R.id.brightnessLayout).setVisibility(
								View.VISIBLE);
						findViewById(R.id.contrastLayout).setVisibility(
								View.GONE);
						findViewById(R.id.exposureLayout).setVisibility(
								View.GONE);
					}
				});

		((SeekBar) findViewById(R.id.brightnessBar)).setProgress(mParams.mBrightness);
		((SeekBar) findViewById(R.id.contrastBar)).setProgress(mParams.mContrast);
		((SeekBar) findViewById(R.id.exposureBar)).setProgress(mParams.mExposure);

		((SeekBar) findViewById(R.id.brightnessBar))
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Comparing before storing means a call that sets the same value, such as
						// onRestoreInstanceState or applyReset, schedules nothing.
						if (mParams.mBrightness != progress)
							startAdjustTask();
						mParams.mBrightness = progress;
					}
				});

		((SeekBar) findViewById(R.id.contrastBar))
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (mParams.mContrast  != progress)
							startAdjustTask();
						mParams.mContrast = progress;
					}
				});

		((SeekBar) findViewById(R.id.exposureBar))
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (mParams.mExposure != progress)
							startAdjustTask();
						mParams.mExposure = progress;
					}
				});
	}

	/**
	 * Hides the settings menu only when it is showing, using the same toggle that opens it.
	 */
	private void closeMenu() {
		if (findViewById(R.id.menu_settings).getVisibility() == View.VISIBLE)
			openSettingsMenu();
	}

	/**
	 * Toggles the menu's visibility, plays the matching on or off animation and marks the menu
	 * button selected while the menu is open.
	 */
	private void openSettingsMenu() {
		boolean is_visible = findViewById(R.id.menu_settings)
				.getVisibility() == View.VISIBLE;
		findViewById(R.id.menu_settings).setVisibility(
				is_visible ? View.GONE : View.VISIBLE);
		Animation an = AnimationUtils.loadAnimation(MainBaseActivity.this,
				is_visible ? R.anim.menu_settings_off : R.anim.menu_settings_on);
		findViewById(R.id.menu_settings).startAnimation(an);
		findViewById(R.id.menu).setSelected(is_visible ? false : true);
	}
	
	/**
	 * Switches the bottom area between the effect slider and the adjustment bars with their reset
	 * button; exactly one of the two sides shows after each call.
	 */
	private void showAdjustPanel() {
		if (findViewById(R.id.adjust_items).getVisibility() == View.GONE) {
			findViewById(R.id.effect_slider).setVisibility(View.GONE);
			findViewById(R.id.adjust_items).setVisibility(View.VISIBLE);
			findViewById(R.id.reset).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.effect_slider).setVisibility(View.VISIBLE);
			findViewById(R.id.adjust_items).setVisibility(View.GONE);
			findViewById(R.id.reset).setVisibility(View.GONE);
		}
	}

	/**
	 * Preference key under which setUpCamera stores the picture size of camera id as "width
	 * height"; for example, id 1 gives "camera_1".
	 */
	public static String getCameraPreferenceKey(int id) {
		return "camera_" + id;
	}

	/**
	 * Picture sizes of the open camera whose aspect ratio is about 4:3, in ascending area order;
	 * refilled by updateSizeList on every camera set-up.
	 */
	private ArrayList<Camera.Size> mSupportedSizeList = new ArrayList<Camera.Size>();

	public final ArrayList<Camera.Size> getSupportedSizeList() {
		return mSupportedSizeList;
	}

	/**
	 * Keeps each size whose width divided by height lies within 0.001 of ratio. For ratio 1.333,
	 * 4000x3000 (1.3333) passes and 1920x1080 (1.778) does not. If nothing matches, the first
	 * entry of list (the smallest, since setUpCamera sorts first) is kept alone; an empty list
	 * makes get(0) throw.
	 */
	private void updateSizeList(List<Camera.Size> list, float ratio) {
		mSupportedSizeList.clear();
		for (Camera.Size size : list) {
			float s = size.width / (float)size.height;
			if (s >= ratio - 0.001 && s <= ratio + 0.001)
				mSupportedSizeList.add(size);
		}
		
		if (mSupportedSizeList.size() == 0)
			mSupportedSizeList.add(list.get(0));
	}

	/**
	 * Owns the open Camera and the size and flash lists read from it. The camera id lives here so
	 * that it survives release and reopen across pause and resume.
	 */
	private class CameraLoader {

		public class CameraInfo2 {
			public int facing;
			public int orientation;
		};

		private int mCurrentCameraId = 0;
		private Camera mCameraInstance;
		/**
		 * Both lists are sorted by ascending area in setUpCamera, and the size pickers depend on
		 * that order.
		 */
		private List<Camera.Size> mPreviewSizeList, mPictureSizeList;
		private List<String> mSupportedFlashModes;

		CameraLoader(int camera_id) {
			mCurrentCameraId = camera_id;
		}
		
		public String previewList() {
			String s = "";
			for (Camera.Size size : mPreviewSizeList)
				s += size.width + "x" + size.height + "    ";
			return s;
		}

		public String pictureList() {
			String s = "";
			for (Camera.Size size : mPictureSizeList) 
				s += size.width + "x" + size.height + "    ";
			return s;
		}

		public int getCameraId() {
			return mCurrentCameraId;
		}

		/**
		 * Resets an id that no longer exists on this device to 0 before opening.
		 */
		public void onResume() {
			if (mCurrentCameraId < 0 || mCurrentCameraId >= mCameraHelper.getNumberOfCameras())
				mCurrentCameraId = 0;
			setUpCamera(mCurrentCameraId);
		}

		public void onPause() {
			releaseCamera();
		}

		/**
		 * Steps to the next camera id, wrapping around; with two cameras, id 1 goes to 0.
		 */
		public void switchCamera() {
			releaseCamera();
			mCurrentCameraId = (mCurrentCameraId + 1)
					% mCameraHelper.getNumberOfCameras();
			setUpCamera(mCurrentCameraId);
		}

		/**
		 * True for a front camera; takePhoto uses it to choose the JPEG rotation and to mirror the
		 * EXIF orientation.
		 */
		public boolean isFacing() {
			CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
			mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
			return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		/**
		 * Needs auto or on mode in the list read at set-up; before the first set-up, or for a
		 * camera that reports no flash modes, the list is null and the answer is false.
		 */
		public boolean flashIsSupported() {
			return mSupportedFlashModes != null
					&& (mSupportedFlashModes
							.contains(Camera.Parameters.FLASH_MODE_AUTO) || mSupportedFlashModes
							.contains(Camera.Parameters.FLASH_MODE_ON));
		}

		public boolean zoomIsSupported() {
			if (mCameraInstance == null)
				return false;

			Camera.Parameters p = mCameraInstance.getParameters();
			return p.isZoomSupported();
		}

		/**
		 * 1 turns the flash on and any other value turns it off, updating the icon to match.
		 * Without an open camera nothing happens; failures from the camera are printed and
		 * ignored.
		 */
		public void setFlashMode(int flashMode) {
			try {
				if (mCameraInstance != null) {
					Camera.Parameters p = mCameraInstance.getParameters();
					if (flashMode == 1) {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_on);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					} else {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_off);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					mCameraInstance.setParameters(p);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Toggles between on and off: only FLASH_MODE_ON turns off, and any other mode, auto or
		 * null included, becomes on.
		 */
		public void setFlash() {
			try {
				if (mCameraInstance != null) {
					Camera.Parameters p = mCameraInstance.getParameters();

					String f = p.getFlashMode();

					if (Camera.Parameters.FLASH_MODE_ON.equals(f)) {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_off);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					} else {
						((ImageView) findViewById(R.id.flash_camera))
								.setImageResource(R.drawable.flash_on);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					}

					mCameraInstance.setParameters(p);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * value is a percentage of getMaxZoom using integer math; with a maximum of 30, 50 gives
		 * 15 and 3 gives 0.
		 */
		public void setZoom(int value) {
			if (mCameraInstance != null) {
				Camera.Parameters params = mCameraInstance.getParameters();
				if (params.isZoomSupported()) {
					params.setZoom(params.getMaxZoom() * value / 100);
					mCameraInstance.setParameters(params);
				}
			}
		}

		/**
		 * Maps value 0..100 linearly onto the camera's exposure compensation range; with -12..12,
		 * 50 gives -12 + 24*50/100 = 0.
		 */
		public void setExposure(int value) {
			if (mCameraInstance != null) {
				Camera.Parameters params = mCameraInstance.getParameters();
				int min_value = params.getMinExposureCompensation();
				int max_value = params.getMaxExposureCompensation();

				params.setExposureCompensation(min_value + (max_value - min_value) * value / 100);
				mCameraInstance.setParameters(params);
			}
		}
		
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
			if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				cameraInfo.facing = info.facing;
				cameraInfo.orientation = info.orientation;
			}
			else {
				cameraInfo.facing = 0;
				cameraInfo.orientation = 90;
			}
		}

		public boolean isPortrait() {
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}

		/**
		 * Opens camera id and, when that works, sets it up in this order: read flash modes and
		 * sizes, pick a preview and picture size, apply a stored picture-size preference, choose a
		 * focus mode, apply the parameters, then bind the camera to mGPUImage. A failed open
		 * leaves mCameraInstance null and changes nothing else.
		 */
		private void setUpCamera(int id) {
			mCameraInstance = getCameraInstance(id);
			if (mCameraInstance != null) {
				Camera.Parameters parameters = mCameraInstance.getParameters();

				mSupportedFlashModes = parameters.getSupportedFlashModes();

				// Sorting both lists ascending by area lets the pickers below end on the larger of
				// equally good sizes.
				mPreviewSizeList = parameters.getSupportedPreviewSizes();
				Collections.sort(mPreviewSizeList, new MyComparator());
				mPictureSizeList = parameters.getSupportedPictureSizes();
				Collections.sort(mPictureSizeList, new MyComparator());
				

				// Fills mSupportedSizeList with the picture sizes whose ratio is close to 4:3.
				updateSizeList(mPictureSizeList, 1.333f);

				int screen_width = getResources().getDisplayMetrics().widthPixels;
				int screen_height = getResources().getDisplayMetrics().heightPixels;

				// The target preview box is 4:3 of the screen height, swapped so width >= height.
				// A portrait 1080x1920 screen gives 2559x1920, and a landscape 1920x1080 screen
				// gives 1439x1080.
				int m_width = (int) (screen_height * 1.3333f);
				int m_height = screen_height;

				if (m_width < m_height) {
					int tmp = m_width;
					m_width = m_height;
					m_height = tmp;
				}

				Camera.Size previewSize = null;

				// Throws NullPointerException when no preview size fits the box; onResume catches
				// it and shows the error text.
				previewSize = determinePreviewSize(true, m_height, m_width);

				int req_preview_width = previewSize.width;
				int req_preview_height = previewSize.height;

				// The default picture size follows the chosen preview's aspect ratio.
				Camera.Size pictureSize = determinePictureSize(req_preview_width,
						req_preview_height);

				// Check from preference
				boolean is_valid = false;
				int req_width = pictureSize.width;
				int req_height = pictureSize.height;

				String key = getCameraPreferenceKey(id);
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(MainBaseActivity.this);
				// A stored value such as "4000 3000" splits at the first space into 4000 and 3000.
				// It is used only when that exact pair is a supported picture size; no space at
				// index 1 or later, or a part that is not a number, keeps the default.
				String picture_resolution = sp.getString(key, "");

				int index = picture_resolution.indexOf(' ');
				if (index > 0) {
					String sw = picture_resolution.substring(0, index);
					String sh = picture_resolution.substring(index + 1);
					try {
						int w = Integer.parseInt(sw);
						int h = Integer.parseInt(sh);
						for (Camera.Size s : mPictureSizeList) {
							if (s.width == w && s.height == h) {
								is_valid = true;
								req_width = w;
								req_height = h;
								break;
							}
						}
					} catch (NumberFormatException e) {

					}
				}

				// When no valid size was stored, the default is saved under the camera's key so
				// that the preferences screen shows it.
				if (!is_valid) {
					// save to preference
					String prefValue = "" + req_width + " " + req_height;
					SharedPreferences.Editor edit = PreferenceManager
							.getDefaultSharedPreferences(MainBaseActivity.this)
							.edit();
					edit.putString(key, prefValue);
					edit.commit();
				}

				parameters.setPreviewSize(req_preview_width, req_preview_height);
				parameters.setPictureSize(req_width, req_height);
				// Remembered so setPictureSize can apply the same size again right before a shot.
				mCurrentPictureWidth = req_width;
				mCurrentPictureHeight = req_height;

				// Auto focus is used when the setting asks for it and the camera supports it;
				// otherwise continuous-picture focus is used if supported, and otherwise the
				// camera's focus mode stays unchanged.
				if (parameters.getSupportedFocusModes() != null) {
					if (SettingsHelper.useAutoFocus(MainBaseActivity.this)
							&& parameters.getSupportedFocusModes().contains(

							Camera.Parameters.FOCUS_MODE_AUTO))
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					else if (parameters.getSupportedFocusModes().contains(

					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}

				// The Camera API can throw RuntimeException for values it rejects; onResume
				// catches that.
				mCameraInstance.setParameters(parameters);
				
				int orientation = mCameraHelper.getCameraDisplayOrientation(MainBaseActivity.this, mCurrentCameraId);
				CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
				mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
			    boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				// A front camera preview is flipped horizontally. This binds the camera to
				// whichever GPUImage is current, so a camera switch must create the new one first.
				mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
			}
		}

		/**
		 * Used to sort the preview and picture size lists from smallest to largest area.
		 */
		private class MyComparator implements Comparator<Camera.Size> {

			@Override
			public int compare(Camera.Size r1, Camera.Size r2) {
				// Orders sizes by ascending area.
				return r1.width * r1.height > r2.width * r2.height ? 1 : r1.width
						* r1.height < r2.width * r2.height ? -1 : 0;
			}
		}

		/**
		 * Among preview sizes that fit inside the requested box, picks one with the closest aspect
		 * ratio. The 0.001 tolerance lets a later, larger size with almost the same ratio replace
		 * an earlier one. For a 2559x1920 request and sizes 640x480, 1280x960 and 1920x1080, both
		 * 4:3 sizes pass, 1280x960 replaces 640x480, and 1920x1080 fails on ratio, so 1280x960 is
		 * returned.
		 */
		public Camera.Size determinePreviewSize(boolean portrait, int reqWidth,
				int reqHeight) {
			// In portrait the requested width and height are swapped
			int reqPreviewWidth;
			int reqPreviewHeight;
			if (portrait) {
				reqPreviewWidth = reqHeight;
				reqPreviewHeight = reqWidth;
			} else {
				reqPreviewWidth = reqWidth;
				reqPreviewHeight = reqHeight;
			}

			if (DEBUGGING) {
				Log.v("XnBooth", "Listing all supported preview sizes");
				for (Camera.Size size : mPreviewSizeList) {
					Log.v("XnInstant", "  w: " + size.width + ", h: " + size.height);
				}
			}

			float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
			float deltaRatioMin = Float.MAX_VALUE;
			Camera.Size retSize = null;

			for (Camera.Size size : mPreviewSizeList) {
				float curRatio = ((float) size.width) / size.height;
				float deltaRatio = Math.abs(reqRatio - curRatio);
				if (deltaRatio < deltaRatioMin + 0.001) {
					if (size.width <= reqPreviewWidth
							&& size.height <= reqPreviewHeight) {					
						deltaRatioMin = deltaRatio;
						retSize = size;
					}
				}
			}

			// No fitting size: the message lists every supported size for the crash report.
			if (retSize == null) {
				String s = "Preview size null (" + reqWidth + "x" + reqHeight
						+ ")\n";
				for (Camera.Size size : mPreviewSizeList) {
					s += "  " + size.width + ", h: " + size.height + "\n";
				}
				throw new NullPointerException(s);
			}

			Log.v("XnInstant", "  Preview size w: " + retSize.width + ", h: "
					+ retSize.height);
			return retSize;
		}

		/**
		 * Works on the ascending 4:3 list. With use_first false, it returns the first (smallest)
		 * size strictly larger than both limits, or null. With use_first true, it returns the last
		 * (largest) size strictly smaller than both limits, or null.
		 */
		public Camera.Size determineBestPictureSize(int max_width, int max_height, boolean use_first) {
			
			if (!use_first) {
				for (Camera.Size size : mSupportedSizeList) {
					if (size.width > max_width && size.height > max_height)
						return size;
				}
				return null;
			} else {
				Camera.Size res = null;

				for (Camera.Size size : mSupportedSizeList) {
					if (size.width < max_width && size.height < max_height)
						res = size;
				}
				return res;
			}
		}

		/**
		 * The first listed picture size is always taken. After that, a size replaces the current
		 * choice only if its ratio is within 0.001 of the best seen, it fits the screen bounds and
		 * it is at least as large in both sides. Screen 1080x1920 gives bounds 1770x1080. For a
		 * 1280x960 preview and sizes 320x240, 1280x960, 1600x1200 and 4000x3000, the result is
		 * 1280x960, because 1600x1200 is taller than 1080. With an empty list, retSize stays null
		 * and the log line throws NullPointerException.
		 */
		public Camera.Size determinePictureSize(int reqPreviewWidth,
				int reqPreviewHeight) {
			Camera.Size retSize = null;
			Log.v(LOG_TAG, "Same picture size not found.");

			int view_width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
			int view_height = getBaseContext().getResources().getDisplayMetrics().heightPixels;

			// The bound is the screen with 150 pixels taken off its height, turned to landscape so
			// that width >= height.
			view_height -= 150;

			if (view_width < view_height) {
				int tmp = view_width;
				view_width = view_height;
				view_height = tmp;
			}

			float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
			float deltaRatioMin = Float.MAX_VALUE;
			for (Camera.Size size : mPictureSizeList) {
				float curRatio = ((float) size.width) / size.height;
				float deltaRatio = Math.abs(reqRatio - curRatio);
				if (deltaRatio <= deltaRatioMin + 0.001f) {
					if (retSize == null
							|| (retSize != null
									&& size.width <= view_width
									&& size.height <= view_height
									&& size.width >= retSize.width && size.height >= retSize.height)) {
						deltaRatioMin = deltaRatio;
						retSize = size;
					}
				}
			}

			if (retSize == null) {
				reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
				deltaRatioMin = Float.MAX_VALUE;
				for (Camera.Size size : mPictureSizeList) {
					float curRatio = ((float) size.width) / size.height;
					float deltaRatio = Math.abs(reqRatio - curRatio);
					if (deltaRatio < deltaRatioMin) {
						deltaRatioMin = deltaRatio;
						retSize = size;
					}
				}
			}

			Log.v("XnInstant", "  Picture size w: " + retSize.width + ", h: "
					+ retSize.height);
			return retSize;
		}

		/** A safe way to get an instance of the Camera object. */
		private Camera getCameraInstance(int id) {
			Camera c = null;
			try {
				c = mCameraHelper.openCamera(id); // attempt to get a Camera
												// instance
			} catch (Exception e) {
				// Camera is not available (in use or does not exist)
				e.printStackTrace();
			}
			return c; // returns null if camera is unavailable
		}

		/**
		 * The preview callback is cleared before release so that no frame is delivered to a
		 * released camera. The field is nulled so the rest of the code sees no camera, and a
		 * second call does nothing.
		 */
		private void releaseCamera() {
			if (mCameraInstance != null) {
				mCameraInstance.setPreviewCallback(null);
				mCameraInstance.release();
				mCameraInstance = null;
			}
		}
	}
	
    /**
     * Flips the vignette button and Params.mHasVignette together, then pushes the new state to the
     * live filter.
     */
    private void applyVignette() {
    	if (findViewById(R.id.vignette).isSelected()) {
    		findViewById(R.id.vignette).setSelected(false);
    		mParams.mHasVignette = false;
    	} else {
    		findViewById(R.id.vignette).setSelected(true);
    		mParams.mHasVignette = true;
    	}
    	updateCurrentFilter();
    }

    private void applyFade() {
    	if (findViewById(R.id.fade).isSelected()) {
    		findViewById(R.id.fade).setSelected(false);
    		mParams.mFading = 0;
    	} else {
    		findViewById(R.id.fade).setSelected(true);
    		mParams.mFading = 4;
    	}
    	updateCurrentFilter();
    }
    

	/**
	 * Does nothing when the overlay already has the requested shape. Otherwise it flips the
	 * overlay, stores the ratio and updates the filter's square flag.
	 */
	private void changeRatio(boolean is_11) {
		OverlayPreview o = (OverlayPreview) findViewById(R.id.overlay);

		if (o.isSquare() && is_11 || !o.isSquare() && !is_11)
			return;

		o.setSquare(!o.isSquare());

		mParams.mRatio = is_11 ? RATIO_11 : RATIO_43;
		updateCurrentFilter();
	}
	
	/**
	 * Builds the adapter only once. An item click only moves the highlight; a selection also
	 * changes Params.mEffect and rebuilds the filter. setSelection starts the strip on the
	 * restored effect.
	 */
	private void initFilterList() {
		if (mAdapter == null) {
			HorizontalListView scrollView = (HorizontalListView) findViewById(R.id.thumbScrollView);
			mAdapter = new EffectThumbnailAdapter(this);
			scrollView.setAdapter(mAdapter);
			scrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v, int position,long id) {
					mAdapter.setCurrentIndex(position);
				}
			});
			scrollView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long i) {
					mAdapter.setCurrentIndex(position);
					mParams.mEffect = position;
					setFilter(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			scrollView.setSelection(mParams.mEffect);
		}
	}

	/**
	 * Effect 0, and any index below it, uses the plain filter and has no lookup image, so 0 is
	 * returned; higher indices ask EffectThumbnailAdapter.lookup for the drawable id.
	 */
	public static int getFilterBitmapId(int id) {
		int res = 0;
		if (id > 0)
			res = EffectThumbnailAdapter.lookup(id);
		return res;
	}
	
	/**
	 * Decodes the lookup image for an effect, or returns null for the plain effect and on any
	 * decode failure, OutOfMemoryError included. The caller owns the bitmap: process() recycles it
	 * after the native call.
	 */
	public static Bitmap getFilterBitmap(Context context, int id) {
		Bitmap res = null;
		if (getFilterBitmapId(id) != 0) {
			try {
				res = BitmapFactory.decodeResource(context.getResources(), getFilterBitmapId(id));
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
		}
  
		return res;
	}
	
	/**
	 * Implemented in the native library loaded above. The returned int is stored as the error
	 * code, and postProcess treats any non-zero value as a failure.
	 */
	public static native int invokeEffect(String filename, int ratio,
			int brightness, int contrast, int exposure, int effect,
			int effect_intensity, int vignette, String output_filename,
			int quality, Bitmap lut);
	
	public static native int invokeEffect2(String filename, int ratio,
				int brightness, int contrast, int exposure, int effect,
				int vignette, String output_filename,
				int quality, Bitmap lut, int grain, Bitmap overlay, int fading);

	/**
	 * Receives the raw JPEG bytes when mUseJpegMemory is set; the picture callback treats a return
	 * of 0 as success.
	 */
	public static native int invokeSetData(byte [] data);

	private int mTaskCount = 0;
	/**
	 * The task holds a copy of the activity's Params taken at capture, so changes made while the
	 * save waits or runs don't reach it.
	 */
	private void startSaveTask(String filename) {
		final SavingTask saveTask = new SavingTask();
		saveTask.mUri = filename;
		saveTask.mParams = mParams.clone();
		// Geotagging uses the last known fix of the best provider, enabled or not; any failure,
		// such as a missing permission or a null provider, leaves mLocation null and the photo
		// untagged.
		if (SettingsHelper.useGeoTag(this)) {
			try {
				LocationManager loc_manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				Criteria crit = new Criteria();
				String provider = loc_manager.getBestProvider(crit, false); 
				saveTask.mLocation = loc_manager.getLastKnownLocation(provider);
			} catch (Exception e) {				
			}
		}
		// Quality and folder are read now, on the UI thread, so a later settings change does not
		// affect this save.
		saveTask.mQuality = SettingsHelper.getOutputQuality(this);
		saveTask.mFolder = SettingsHelper.getOutputFolder(this);
		// On Honeycomb and later, SERIAL_EXECUTOR runs saves one after another in the order they
		// were started. Earlier versions run the work inline on the UI thread, which skips
		// onPostExecute and its waiting animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
	        String file = saveTask.process();
	        saveTask.postProcess(file);
		}		
	}
	
	class SaveTask extends AsyncTask<Object, Void, String> {
		private ProgressDialog mDialog;
		private Location mCurrentLocation;
		private int mCurrentError = 0;

		@Override
		protected String doInBackground(Object... params) {
			synchronized (lockObject) {
				String filename = (String) params[0];

				String outputFilename;
				String[] spl = filename == null ? new String[] { "" }
						: filename.split("\\.(?=[^\\.]+$)");
				if (spl.length == 2) {
					outputFilename = spl[0] + "_bw." + spl[1];
				} else {
					String timeStamp = new SimpleDateFormat(
							"yyyy-MM-dd_HH_mm_ss").format(Calendar
							.getInstance().getTime());
					String imageFileName = "IMG_" + timeStamp + ".jpg";
					outputFilename = SettingsHelper.getOutputFolder(MainBaseActivity.this) + imageFileName;
				}

				int border_size = SettingsHelper.getBorderSize(MainBaseActivity.this);
				int border_color = SettingsHelper.getBorderColor(MainBaseActivity.this);
				int output_quality = SettingsHelper.getOutputQuality(MainBaseActivity.this);

				Bitmap lutBitmap = getFilterBitmap(MainBaseActivity.this,
						mParams.mEffect);
				int effect = EffectThumbnailAdapter.index(mParams.mEffect);
	
				mCurrentError = invokeEffect(filename == null ? "" : filename,
					mParams.mRatio == RATIO_11 ? 1 : 0,
						mParams.mBrightness, mParams.mContrast, mParams.mExposure,
						effect, mParams.mEffectIntensity, mParams.mHasVignette ? 100 : 0, outputFilename,
						output_quality, lutBitmap);

				if (lutBitmap != null)lutBitmap.recycle();

				try { // Save the jpg
					ExifInterface exif = new ExifInterface();

					exif.readExif(outputFilename, ExifInterface.Options.OPTION_ALL);
					exif.removeCompressedThumbnail();
					
					Bitmap preview_bitmap = ImageTools.loadBitmap(outputFilename, 160, 160, true);
					if (preview_bitmap != null)
						exif.setCompressedThumbnail(preview_bitmap);
					
					String artist = SettingsHelper.getArtistLabel(MainBaseActivity.this);
					if (!artist.isEmpty())
						exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, artist));
					exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));
					
					if (mCurrentLocation != null) {
						Log.d("PelleVan", "GPS >> " + mCurrentLocation.getLatitude() + " " + mCurrentLocation.getLongitude());
						exif.addGpsTags(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
					}
					
					Log.d("PelleVan", "Artist >>" + exif.getTagStringValue(ExifInterface.TAG_ARTIST));
					exif.writeExif(outputFilename);
				} catch (Exception e) {
					Log.d("PelleVan", "Problem");
				}

				return outputFilename;
			}
		}

		@Override
		protected void onPreExecute() {
			String title = getResources().getString(R.string.please_wait);
			String message = getResources().getString(R.string.saving_image);
			mDialog = ProgressDialog.show(MainBaseActivity.this, title, message, true);

			if (SettingsHelper.useGeoTag(MainBaseActivity.this)) {
				try {
					LocationManager loc_manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					Criteria crit = new Criteria();
					String provider = loc_manager.getBestProvider(crit, false); 
					mCurrentLocation = loc_manager.getLastKnownLocation(provider);
				} catch (Exception e) {				
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {
			if (mCurrentError != 0) {
				int failed_checks = 0;
				String saved_folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
				if (!new File(saved_folder).isDirectory())
					failed_checks++;
				if (!new File(mUri).exists())
					failed_checks += 4;
				if (result == null)
					failed_checks += 8;
				if (result != null && !new File(result).exists())
					failed_checks += 16;
				Helper.showMessage(MainBaseActivity.this, "Error : " + mCurrentError + " | " + failed_checks);
			}
			if (result != null) {
				Toast.makeText(MainBaseActivity.this, R.string.image_saved,
						Toast.LENGTH_SHORT).show();
				ContentResolver c = MainBaseActivity.this.getContentResolver();
				try {

					if (SettingsHelper.keepOriginal(MainBaseActivity.this))
						Util.addFile(c, null, 0, mCurrentLocation, mUri);
					else {
						File file = new File(mUri);
						file.delete();
					}
					Util.addFile(c, null, 0, mCurrentLocation, result);
				} catch (Exception ex) {
				}

				Uri u = Uri.parse("file://" + result);
				if (u != null) {			
					if (mParams.mEffect >= 0)
						AnalyticsHelper.sendEvent(MainBaseActivity.this, "UX", "effect_" + EffectThumbnailAdapter.label(mParams.mEffect));
					try {
						ImageView view = (ImageView)findViewById(R.id.preview);
						Bitmap bitmap = ImageTools.loadBitmap(result, view.getWidth(), view.getHeight(), true);
						if (bitmap != null) {
							Bitmap new_bitmap = ImageTools.getRoundedCornerBitmap(bitmap, 6);
							bitmap.recycle();							
							view.setImageBitmap(new_bitmap);
							Animation scaleAnimation = AnimationUtils.loadAnimation(MainBaseActivity.this, R.anim.image_taken);
							view.startAnimation(scaleAnimation);					
						}
					} catch (OutOfMemoryError e) {						
					}
				}
				try {
					mDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Called on the UI thread by the debounced task from startAdjustTask; a lookup filter that is
	 * not a MyGPUImageFilter is left unchanged.
	 */
	private void updateAdjust() {
		if (mCurrentFilter == null)
			return;

		if (mCurrentFilter instanceof MyGPUImageFilter) {
			MyGPUImageFilter f = (MyGPUImageFilter) mCurrentFilter;	
			// Brightness 0..100 maps to -0.5..0.5 and exposure to -1..1. Contrast maps as 1 +
			// (c-50)/50, so 100 gives 2.0, as in updateCurrentFilter.
			f.setAdjust((mParams.mBrightness - 50f) / 100, (mParams.mContrast - 50f) / 50 + 1f, (mParams.mExposure - 50f) / 50f);		
		}
	}
	
	/**
	 * Converts the percentage to a 0..1 factor; for example, 75 gives 0.75. Only a lookup filter
	 * takes an intensity.
	 */
	private void updateFilterPercent() {
		if (mCurrentFilter == null)
			return;
		
		if (mCurrentFilter instanceof MyGPULookupFilter) {
			MyGPULookupFilter f = (MyGPULookupFilter)mCurrentFilter;
			f.setIntensity(mParams.mEffectIntensity / 100f);
		}
	}

	/**
	 * Pushes every Params value to the current filter. The two instanceof checks are independent,
	 * so a filter that is both types gets both sets of values.
	 */
	private void updateCurrentFilter() {
		if (mCurrentFilter != null) {
			if (mCurrentFilter instanceof MyGPUImageFilter) {
				MyGPUImageFilter f = (MyGPUImageFilter)mCurrentFilter;
			  f.setVignette(mParams.mHasVignette ? 1f : 0f, 1f);
			  f.setSquare(mParams.mRatio == RATIO_11);
			  f.setAdjust((mParams.mBrightness - 50f) / 100, 1f + (mParams.mContrast - 50f) / 50, (mParams.mExposure - 50f) / 50f);
			  f.setFade(mParams.mFading);
			}
			if (mCurrentFilter instanceof MyGPULookupFilter) {
				MyGPULookupFilter f = (MyGPULookupFilter)mCurrentFilter;
				f.setIntensity(mParams.mEffectIntensity / 100f);
			}
		}
	}
	
	/**
	 * Builds a new filter each time: the plain MyGPUImageFilter for effect 0, otherwise a lookup
	 * filter with the effect's image, which may be null if decoding failed. updateCurrentFilter
	 * runs before the hand-off, so the preview starts with the current settings.
	 */
	private void setFilter(int effect) {
		GPUImageFilter filter;
			if (effect == 0) {
				filter = new MyGPUImageFilter();
			}
			else {
				MyGPULookupFilter f = new MyGPULookupFilter();
				f.setBitmap(getFilterBitmap(this, effect));				
				filter = f;
			}

			mCurrentFilter = filter;
			updateCurrentFilter();
			
			mGPUImage.setFilter(filter);
			
		// For a pro effect, the banner shows and the camera icon is locked; the camera click
		// listener also refuses to shoot.
		if (EffectThumbnailAdapter.isPro(effect)) {
			showBannerPro();
			 ((ImageView)findViewById(R.id.camera_button)).setImageResource(R.drawable.camera_locked);
		}
		else
			((ImageView)findViewById(R.id.camera_button)).setImageResource(R.drawable.btn_camera);
			
		setLabel(EffectThumbnailAdapter.label(effect));
		
		// The intensity slider only affects lookup filters, so it is hidden for the plain effect.
		findViewById(R.id.effect_slider).setVisibility(effect == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the label text and attaches the label animation, hiding the label again when that
	 * animation ends.
	 */
	private void setLabel(String s) {	
		findViewById(R.id.label).setVisibility(View.VISIBLE);
		Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.effect_label);
		((MyTextView)findViewById(R.id.label)).setText(s);		
		findViewById(R.id.label).setAnimation(scaleAnimation);
		
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation arg0) {
			}			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}			
			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.label).setVisibility(View.GONE);
			}
		});	
	}
	
	/**
	 * Returns at once while the banner still has an animation attached, so repeated pro selections
	 * don't restart it. After the scale animation, a task on mTimer waits 2000 ms and then hides
	 * the banner on the UI thread, unless a new animation has been attached by then.
	 */
	private void showBannerPro() {
		if (findViewById(R.id.bannerPro).getAnimation() != null) return;

		Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.ad_scale);
		findViewById(R.id.bannerPro).setVisibility(View.VISIBLE);
		findViewById(R.id.bannerPro).startAnimation(scaleAnimation);
					
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation arg0) {
			}			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}			
			@Override
			public void onAnimationEnd(Animation arg0) {
			    TimerTask t = new TimerTask() {
			        @Override
			        public void run() {
			            runOnUiThread(new Runnable() {  
			                @Override
			                public void run() {
			    				if (findViewById(R.id.bannerPro).getAnimation() == null)
			    					findViewById(R.id.bannerPro).setVisibility(View.GONE);
			                }
			            });

			        }
			    };
			    
			    mTimer.schedule(t, 2000);
			}
		});
	}

	private void disableButtons() {
		findViewById(R.id.album_button).setEnabled(false);
		findViewById(R.id.camera_button).setEnabled(false);
	}

	private void enableButtons() {
		findViewById(R.id.album_button).setEnabled(true);
		findViewById(R.id.camera_button).setEnabled(true);
	}

	/**
	 * Plays the press animation on the view with the given id.
	 */
	private void animateClickButton(int resId) {
		Animation an = AnimationUtils.loadAnimation(MainBaseActivity.this,
				R.anim.select_button);
		findViewById(resId).startAnimation(an);
	}

	/**
	 * Starts the entry animations of the camera button and the slide menu once, when the screen is
	 * created.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initBounce() {
		Animation bounceAnimation = AnimationUtils.loadAnimation(this,
				R.anim.bounce_button);
		findViewById(R.id.camera_button).startAnimation(bounceAnimation);

		Animation slidemenuAnimation = AnimationUtils.loadAnimation(this,
				R.anim.menu_button);
		findViewById(R.id.slidemenu).startAnimation(slidemenuAnimation);
	}

	/**
	 * Shared by the adjustment debounce and the banner hide; cancelled in onDestroy, after which
	 * schedule throws IllegalStateException.
	 */
	Timer mTimer = new Timer();

	/**
	 * Debounce delay in milliseconds for the adjustment seek bars.
	 */
	final int DELAY = 100;

	/**
	 * Rotates about the view's center over 500 ms at a constant rate; fillAfter keeps the end
	 * angle once the animation stops.
	 */
	private RotateAnimation getAnim(float from, float to) {
		final RotateAnimation anim = new RotateAnimation(from, to,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		anim.setDuration(500);
		anim.setInterpolator(new LinearInterpolator());		
		return anim;
	}
	
	/**
	 * Rotates each visible control from one angle to the other. The flash, ratio, grid and
	 * settings buttons share one animation instance, while the camera, switch and album buttons
	 * each get their own.
	 */
	private void animateButtons(float from, float to) {
		findViewById(R.id.camera_button).startAnimation(getAnim(from, to));
		if (findViewById(R.id.switch_camera).getVisibility() == View.VISIBLE)
			findViewById(R.id.switch_camera).startAnimation(getAnim(from, to));

		final RotateAnimation anim = getAnim(from, to);
		if (findViewById(R.id.flash_camera).getVisibility() == View.VISIBLE)
			findViewById(R.id.flash_camera).startAnimation(anim);
		if (findViewById(R.id.ratio_camera).getVisibility() == View.VISIBLE)
			findViewById(R.id.ratio_camera).startAnimation(anim);
		if (findViewById(R.id.grid).getVisibility() == View.VISIBLE)
			findViewById(R.id.grid).startAnimation(anim);
		if (findViewById(R.id.settings).getVisibility() == View.VISIBLE)
			findViewById(R.id.settings).startAnimation(anim);
		if (findViewById(R.id.album_button).getVisibility() == View.VISIBLE)
			findViewById(R.id.album_button).startAnimation(getAnim(from, to));
	}
	
	/**
	 * Combines device orientation and display rotation into 0, 90, 180 or 270 and animates the
	 * buttons only when that changes. 270 is drawn as 90 and 90 as -90, so going from 0 to 270
	 * animates from 0 to 90, the short way round. The previous value goes through the same mapping
	 * to give the start angle.
	 */
	private void onOrientationChanged(int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;
		mCurrentOrientation = CameraHelper.roundOrientation(orientation, mCurrentOrientation);
        int rotation = (mCurrentOrientation + CameraHelper.getDisplayRotation(MainBaseActivity.this)) % 360;
        if (mOrientationCompensation != rotation) {
            float to;
            if (rotation == 270)
                to = 90;
            else if (rotation == 90)
                to = -90;
            else
            	to = rotation;
            
            float from;
            if (mOrientationCompensation == 270)
            	from = 90;
            else if (mOrientationCompensation == 90)
            	from = -90;
            else
            	from = mOrientationCompensation;
            
    		animateButtons(from, to);
     
            Log.d(LOG_TAG, "Orientation changed: " + mOrientationCompensation);
        	mOrientationCompensation = rotation;
        }
	}

	public int convertDipToPixels(float dips) {
		return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
	}

	private int mCurrentPictureWidth, mCurrentPictureHeight;

	/**
	 * With auto focus on and the camera not in continuous-picture mode, the shot waits for one
	 * focus pass; the photo is taken whether or not focus succeeded. Callers must ensure the
	 * camera is open, which startCapture checks.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startTakePhoto() {
		if (SettingsHelper.useAutoFocus(this)
				&& !mCamera.mCameraInstance
						.getParameters()
						.getFocusMode()
						.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	
			mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
	
				@Override
				public void onAutoFocus(boolean arg0, Camera arg1) {
					takePhoto();
				}
			});
		} else
			takePhoto();
		
	}

	/**
	 * Does nothing without an open camera. Flash and switch are disabled so the camera cannot
	 * change mid-shot, and mCaptureIsRunning blocks the menus until the capture ends.
	 */
	private void startCapture() {
		if (mCamera.mCameraInstance != null) {
			findViewById(R.id.flash_camera).setEnabled(false);
			findViewById(R.id.switch_camera).setEnabled(false);
			mCaptureIsRunning = true;
			
			setPictureSize();
			
			startTakePhoto();
		}
	}

	/**
	 * The timer setting becomes the rotation animation's duration in milliseconds, and the capture
	 * starts when the animation ends.
	 */
	private void startCaptureWithTimer() {
		final int timer = SettingsHelper.getTimer(this);
		Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.camera_rotate);
		bounceAnimation.setDuration(timer);
		((ImageView)findViewById(R.id.camera_button)).setImageResource(R.drawable.timer_move);
		bounceAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				((ImageView)findViewById(R.id.camera_button)).setImageResource(R.drawable.btn_camera);
				startCapture();
			}
		});
		findViewById(R.id.camera_button).startAnimation(bounceAnimation);
	}

	/**
	 * Called on the UI thread from the picture callback; re-enables the controls and starts saving
	 * the JPEG that mUri points to.
	 */
	private void finishCapture() {
		findViewById(R.id.flash_camera).setEnabled(true);
		findViewById(R.id.switch_camera).setEnabled(true);			
		mCaptureIsRunning = false;
		
		startSaveTask(mUri);
	}

	/**
	 * The output folder is created first, parents included. A press during a capture only cancels
	 * it: because the picture callback calls finishCapture only while mCaptureIsRunning is true, a
	 * shot already taken is then not saved.
	 */
	private void pressTakePhoto() {
		String saved_folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
		File mediaStorageDir = new File(saved_folder);
		mediaStorageDir.mkdir();
		mediaStorageDir.mkdirs();

		if (mCaptureIsRunning) {
			if (takePictureTimerTask != null)
				takePictureTimerTask.cancel();			
			findViewById(R.id.flash_camera).setEnabled(true);
			findViewById(R.id.switch_camera).setEnabled(true);
			mCaptureIsRunning = false;
		} else {
			int timer_seconds = SettingsHelper.getTimer(this);
			if (timer_seconds != 0) {
				startCaptureWithTimer();			
			} else
				startCapture();
		}
	}
	
	/**
	 * Focus areas exist from Ice Cream Sandwich on, so earlier versions ignore the tap.
	 */
	private void onSingleTapToFocus(float x, float y)
	 {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;		//	not supported	

		// A 100-pixel square around the tap is mapped from overlay pixels to -1000..1000. With an
		// overlay 1000 wide and a tap at x 500, left 450 maps to -100 and right 550 maps to 100.
		// Multiplying before dividing keeps integer precision, and intersect clips squares near
		// the edges.
		Rect touchRect = new Rect((int)(x - 50), (int)(y - 50), (int)(x + 50), (int)(y + 50));
		// Camera focus areas use a -1000..1000 coordinate space
		Rect targetFocusRect = new Rect(
				touchRect.left * 2000/findViewById(R.id.overlay).getWidth() - 1000,
		        touchRect.top * 2000/findViewById(R.id.overlay).getHeight() - 1000,
		        touchRect.right * 2000/findViewById(R.id.overlay).getWidth() - 1000,
		        touchRect.bottom * 2000/findViewById(R.id.overlay).getHeight() - 1000);
		targetFocusRect.intersect(-1000, -1000, 1000, 1000);
		doTouchFocus(targetFocusRect);
		
		if (mFocusRectView != null) {
			mFocusRectView.setHaveTouch(true, touchRect);
			mFocusRectView.invalidate();
		
			// The Handler is created on the UI thread, so the focus rectangle is cleared there one
			// second later.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mFocusRectView.setHaveTouch(false, new Rect(0, 0, 0, 0));
					mFocusRectView.invalidate();
				}
			}, 1000);
		}
	 }
	
	/**
	 * After a successful focus pass, calls cancelAutoFocus on the current camera.
	 */
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success){
				mCamera.mCameraInstance.cancelAutoFocus();
			}
		}};
		
		/**
		 * Uses the tapped rectangle with the highest weight, 1000, as the only focus and metering
		 * area, then starts a focus pass. Any exception, such as a camera without area support or
		 * no open camera, is logged and the tap is ignored.
		 */
		@SuppressLint("NewApi")
		public void doTouchFocus(final Rect tfocusRect) {
			try{
		  List<Camera.Area> focusList = new ArrayList<Camera.Area>();
		  Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
		  focusList.add(focusArea);
		  
		  Camera.Parameters param = mCamera.mCameraInstance.getParameters();
		  param.setFocusAreas(focusList);
		  param.setMeteringAreas(focusList);
		  mCamera.mCameraInstance.setParameters(param); 
		  
		  mCamera.mCameraInstance.autoFocus(myAutoFocusCallback);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "Unable to autofocus");
			}
		 }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setPictureSize() {
		Camera.Parameters params = mCamera.mCameraInstance.getParameters();

		int screen_width = getResources().getDisplayMetrics().widthPixels;
		int screen_height = getResources().getDisplayMetrics().heightPixels;
		
		// getRealSize includes system bars but only exists from API 17; older versions throw
		// NoSuchMethodError and fall back to the display's width and height.
		try {
			Point realSize = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(realSize);

			screen_width = realSize.x;
			screen_height = realSize.y;
		} catch (NoSuchMethodError e) {
			screen_width = getWindowManager().getDefaultDisplay().getWidth();
			screen_height = getWindowManager().getDefaultDisplay().getHeight();			
		}
		

		// Long and short screen sides, whatever the current orientation.
		int m_width = Math.max(screen_width, screen_height);
		int m_height = Math.min(screen_width, screen_height);
					
		Camera.Size size = null;
		if (mCurrentPictureWidth > m_width && mCurrentPictureHeight > m_height) {
			if (size != null && (size.width < m_width || size.height < m_height))
				size = mCamera.determineBestPictureSize(m_height * 4 / 3, m_height, false);
		}
							
		if (size == null) {			
			params.setPictureSize(mCurrentPictureWidth, mCurrentPictureHeight);
		} else
			params.setPictureSize(size.width,  size.height);
		mCamera.mCameraInstance.setParameters(params);		
	}

	@SuppressLint("NewApi")
	private void takePhoto() {
		if (mCamera.mCameraInstance != null) {
			Camera.Parameters params = mCamera.mCameraInstance.getParameters();
				
			// The JPEG rotation is chosen from the display orientation, with 90 and 270 swapped
			// for a front camera relative to a back camera.
			int rotation = 0;
			int nRotation = CameraHelper.getDisplayOrientation(mCurrentOrientation, mCamera.getCameraId());
			switch (nRotation) {
			case 90:
				rotation = mCamera.isFacing() ? 270 : 90;
				break;
			case 180:
				rotation = mCamera.isFacing() ? 0 : 0;
				break;
			case 270:
				rotation = mCamera.isFacing() ? 90 : 270;
				break;
			default:
				rotation = mCamera.isFacing() ? 180 : 180;
				break;
			}
			

			Log.d("XnInstant", " rot " + (mCurrentOrientation) + " " + CameraHelper.getDisplayRotation(this)+ " " + (rotation) + " "
					+ (CameraHelper.getDisplayOrientation(mCurrentOrientation, mCamera.getCameraId())));
			params.setRotation(rotation);
			mCamera.mCameraInstance.setParameters(params);
												
			boolean is_silent_mode = SettingsHelper.getSilentMode(MainBaseActivity.this);
			
			try {
				// The preview is started before takePicture, which needs a running preview; a
				// failure here is only printed.
				mCamera.mCameraInstance.startPreview();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			final MainBaseActivity activity = this;
			Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {	
					boolean is_good = false;

					File pictureFile = null;
					if (mUseJpegMemory) {						
						Log.d("libxnview", "buffer: " + data.length);					
						// In memory mode the bytes go to the native side, and a return of 0 counts
						// as success.
						is_good = invokeSetData(data) == 0;
					}
					else {
						String timeStamp = new SimpleDateFormat(
							"yyyy-MM-dd_HH_mm_ss").format(Calendar
							.getInstance().getTime());
						String imageFileName = "IMG_" + timeStamp + ".jpg";
						 
						String saved_folder = SettingsHelper.getOutputFolder(activity);
						pictureFile = new File(saved_folder + File.separator + imageFileName);
					
						if (pictureFile == null) {
							Log.d("ASDF",
								"Error creating media file, check storage permissions");
							return;
						}						
						
						// The stream is closed in finally even when the write fails; only a
						// complete write sets is_good.
						try {
							FileOutputStream fos = new FileOutputStream(pictureFile);
							try {
								fos.write(data);
							} finally {
								fos.close();
							}
							is_good = true;
						} catch (FileNotFoundException e) {
							Log.d("ASDF", "File not found: " + e.getMessage());					
						} catch (IOException e) {
							Log.d("ASDF",
								"Error accessing file: " + e.getMessage());				
						}
					}
					
					// Taken here on the camera thread so the UI runnables below use the view that
					// was current at capture time.
					final GLSurfaceView view = mGLSurfaceView;
					if (!is_good) {
						// On failure the preview restarts, the controls come back and
						// mCaptureIsRunning clears, so nothing is saved and the user sees a
						// message.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								camera.startPreview();
								view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
								findViewById(R.id.flash_camera).setEnabled(true);
								findViewById(R.id.switch_camera).setEnabled(true);
								mCaptureIsRunning = false;
								Helper.showMessage(activity,  "Problem to save picture file!");
							}
						});						
					} else {

						if (!mUseJpegMemory) {
							String full_filename = pictureFile.getAbsolutePath();
							mUri = full_filename;
							// The orientation values 1, 3 and 8 are replaced by their mirrored
							// counterparts as defined by the EXIF orientation tag; any other value
							// is left as it is.
							if (mCamera.isFacing()) {
								// Mirror the EXIF orientation for front camera shots
								int orientation = ImageTools.getOrientationFromPath(full_filename);
								if (orientation == 1)
									Util.applyExifOrientation(full_filename, 2);
								else if (orientation == 3)
									Util.applyExifOrientation(full_filename, 4);
								else if (orientation == 8)
									Util.applyExifOrientation(full_filename, 7);
							}
						}
						
						// The preview stops after takePicture, so rendering pauses until the UI
						// thread restarts the preview and continuous rendering below.
						view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								camera.startPreview();
								view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
								// A press during the capture cleared the flag, so in that case
								// nothing is saved.
								if (mCaptureIsRunning)
									finishCapture();
							}
						});
						
						takePictureTimerTask = null;
					}
				}
			};

			try {
				// Without silent mode the shutter callback plays a sound. A failed takePicture
				// shows a toast and ends the capture.
				mCamera.mCameraInstance.takePicture(!is_silent_mode ? shutterCallback : null, null, pictureCallback);
			}
			catch (RuntimeException e) {
				Toast.makeText(this, "Take picture failed", Toast.LENGTH_SHORT).show();
				findViewById(R.id.flash_camera).setEnabled(true);
				findViewById(R.id.switch_camera).setEnabled(true);
				mCaptureIsRunning = false;
			}		
		}
	}

	/**
	 * A pending timed shot; onPause and pressTakePhoto cancel it when it is set.
	 */
	private TimerTask takePictureTimerTask = null;

	private class TakePictureTimerTask extends TimerTask {
		private boolean mMustBeStarted = true;
		public void run() {
			if (mMustBeStarted) {
				MainBaseActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!SettingsHelper.useAutoFocus(MainBaseActivity.this)) {
							takePhoto();
						} else {
							mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean arg0, Camera arg1) {
									takePhoto();
								}								
							});
						}			
					}
				});
			}
		}
		
		public boolean cancel() {
			mMustBeStarted = false;
			mCaptureIsRunning = false;
			takePictureTimerTask = null;
			
			findViewById(R.id.flash_camera).setEnabled(true);
			findViewById(R.id.switch_camera).setEnabled(true);
			return super.cancel();
		}
	}
	
	/**
	 * Without silent mode, takePicture gets this callback, which plays the platform shutter click
	 * through a new MediaActionSound for each shot.
	 */
	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
		}
	};
	
	private void startFlash() {
		findViewById(R.id.flashView).setBackgroundColor(Color.WHITE);
		AlphaAnimation anim = new AlphaAnimation(0.6f, 0f);
		anim.setDuration(30);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.flashView).setBackgroundColor(Color.TRANSPARENT);
			}
		});
		findViewById(R.id.flashView).startAnimation(anim);
	}

	/**
	 * True from startCapture until finishCapture, a failed picture, a takePicture exception or a
	 * cancelling press; settings and the menu are ignored while it is set.
	 */
	private boolean mCaptureIsRunning = false;
	private String getPath(Uri uri) {
	    String path = null;
	    if(uri != null)
	    {
	        String[] projection = {MediaStore.Images.Media.DATA};
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if(cursor!=null)
	        {
	            try {
	            	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            	cursor.moveToFirst();
	            	path= cursor.getString(column_index);	                
				} catch (Exception e) {
					path = uri.getPath();
				}
	        }
	        else
	            path = uri.getPath();
	    }

	    return path;
	}

	/**
	 * Opens the gallery picker; onActivityResult sends the picked image to PhotoActivity.
	 */
	private void loadAlbum() {
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
	}
	private AsyncTask<?, ?, ?> mTask;
	
	private void stopTask() {
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		mTask = null;
	}

	/**
	 * Camera and storage are requested together, and only when at least one of them is missing.
	 */
	protected void checkPermissions() {
		String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (!hasPermissions(this, permissions)) {
			// The result is received in onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_ALL);
		}
	}

	/**
	 * Before Marshmallow, permissions are granted at install, so the answer is true; a null
	 * context or array also gives true. Otherwise it stops at the first permission that is not
	 * granted and returns false.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
					return false;
			}
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.d("Xn", " " + requestCode);
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ALL: {
				// If request is cancelled, the result arrays are empty.
				boolean is_good = true;
				// A cancelled request gives empty arrays, so is_good stays true and no message
				// shows. A granted camera permission hides the error text even when another
				// permission was refused.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						is_good = false;
					else {
						if (permissions[i].equals(Manifest.permission.CAMERA))
							findViewById(R.id.errorText).setVisibility(View.GONE);						
					}
				}

				if (!is_good) {
					Helper.showMessage(this, "Permission denied! BlackCam can't work correctly if we have not these permissions!!");
				} 
				break;
			}
			default:
				break;
		}
	}

	/**
	 * startSaveTask sets the public fields before execution. mParams is a clone taken at capture
	 * time, and process() reads only these fields and settings, never the activity's Params.
	 */
	private class SavingTask extends AsyncTask<Void, Void, String> {

		public String mUri;
		public Params mParams;
		public Location mLocation;
		public int mQuality;
		public String mFolder;

		private int mCurrentError = 0;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			return process();
		}

		/**
		 * Runs the native effect on the captured JPEG, writes the result next to it, then rewrites
		 * the result's EXIF. The result name comes from splitting mUri at its last dot:
		 * "/x/IMG_1.jpg" gives "/x/IMG_1_bw.jpg", and dots in folder names are left alone. A null
		 * name, a name with no dot or one ending in a dot gives a timestamped name appended
		 * directly to mFolder.
		 */
		public String process() {
			String outputFilename;
			String[] spl = mUri == null ? new String[] { "" }
					: mUri.split("\\.(?=[^\\.]+$)");
			if (spl.length == 2) {
				outputFilename = spl[0] + "_bw." + spl[1];
			} else {
				String timeStamp = new SimpleDateFormat(
						"yyyy-MM-dd_HH_mm_ss").format(Calendar
						.getInstance().getTime());
				String imageFileName = "IMG_" + timeStamp + ".jpg";
				outputFilename = mFolder + imageFileName;
			}

			// The lookup image and the adapter's effect index come from the cloned Params; the
			// ratio is sent as 1 for square, and the vignette as 100 or 0.
			Bitmap lutBitmap = MainBaseActivity.getFilterBitmap(MainBaseActivity.this,
					mParams.mEffect);
			int effect = EffectThumbnailAdapter.index(mParams.mEffect);

			mCurrentError = MainBaseActivity.invokeEffect(mUri == null ? ""
					: mUri, mParams.mRatio == RATIO_11 ? 1 : 0,
					mParams.mBrightness, mParams.mContrast, mParams.mExposure,
					effect, mParams.mEffectIntensity, mParams.mHasVignette ? 100 : 0, outputFilename,
					mQuality, lutBitmap);

			// The native call has returned, so the lookup image is freed at once.
			if (lutBitmap != null)
				lutBitmap.recycle();

			// Rebuilds the EXIF data: the old thumbnail is replaced by one of at most 160 pixels,
			// the artist is added if set, the software tag is always added, and GPS tags are added
			// when a location was captured. Any failure is only logged, and the output path is
			// still returned.
			try { // Save the jpg
				ExifInterface exif = new ExifInterface();

				exif.readExif(outputFilename, ExifInterface.Options.OPTION_ALL);
				exif.removeCompressedThumbnail();

				Bitmap preview_bitmap = ImageTools.loadBitmap(outputFilename,
						160, 160, true);
				if (preview_bitmap != null)
					exif.setCompressedThumbnail(preview_bitmap);

				String artist = SettingsHelper
						.getArtistLabel(MainBaseActivity.this);
				if (!artist.isEmpty())
					exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, artist));
				exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));

				if (mLocation != null) {
					Log.d("PelleVan",
							"GPS >> " + mLocation.getLatitude() + " "
									+ mLocation.getLongitude());
					exif.addGpsTags(mLocation.getLatitude(),
							mLocation.getLongitude());
				}

				Log.d("PelleVan",
						"Artist >>" + exif.getTagStringValue(ExifInterface.TAG_ARTIST));
				exif.writeExif(outputFilename);
			} catch (Exception e) {
				Log.d("PelleVan", "Problem");
			}

			return outputFilename;
		}

		
		/**
		 * Runs on the UI thread after the background work: the result is shown and the preview
		 * thumbnail plays its waiting animation.
		 */
		protected void onPostExecute(String result) {
			postProcess(result);
			
			
			Animation rotateAnimation = AnimationUtils.loadAnimation(MainBaseActivity.this, R.anim.photo_waiting);
			findViewById(R.id.preview).startAnimation(rotateAnimation);				

		}

		public void postProcess(String result) {
			// failed_checks is a bit set so one message shows every check that failed: 1 means the
			// output folder is not a directory, 4 the source file is missing, 8 the result is null,
			// 16 the output file is missing. For example, 17 means folder and output file are both
			// missing.
			if (mCurrentError != 0) {
				int failed_checks = 0;
				String saved_folder = SettingsHelper.getOutputFolder(MainBaseActivity.this);
				if (!new File(saved_folder).isDirectory())
					failed_checks++;
				if (!new File(mUri).exists())
					failed_checks += 4;
				if (result == null)
					failed_checks += 8;
				if (result != null && !new File(result).exists())
					failed_checks += 16;
				Helper.showMessage(MainBaseActivity.this, "Error : " + mCurrentError
						+ " | " + failed_checks);
			}
			// The source JPEG is either registered with the media store or deleted, depending on
			// the keep setting, and the result is always registered. Failures there are swallowed,
			// so the toast and thumbnail still follow.
			if (result != null) {
				Toast.makeText(MainBaseActivity.this, R.string.image_saved,
						Toast.LENGTH_SHORT).show();
				ContentResolver c = MainBaseActivity.this.getContentResolver();
				try {
					if (SettingsHelper.keepOriginal(MainBaseActivity.this))
						Util.addFile(c, null, 0, mLocation, mUri);
					else {
						File file = new File(mUri);
						file.delete();
					}
					Util.addFile(c, null, 0, mLocation, result);
				} catch (Exception ex) {
				}

				Uri u = Uri.parse("file://" + result);
				if (u != null) {
					// Reports the effect's label as an analytics event, then shows the result as a
					// rounded thumbnail with a white border; an OutOfMemoryError only leaves the
					// old thumbnail in place.
					if (mParams.mEffect >= 0)
						AnalyticsHelper.sendEvent(
								MainBaseActivity.this,
								"UX",
								"effect_"
										+ EffectThumbnailAdapter
												.label(mParams.mEffect));

					try {
						ImageView view = (ImageView) findViewById(R.id.preview);
						Bitmap bitmap = ImageTools.loadBitmap(result,
								view.getWidth(), view.getHeight(), true);
						if (bitmap != null) {
							Bitmap new_bitmap = ImageTools.getRoundedBitmap(
								bitmap, 4, Color.WHITE);
							bitmap.recycle();							
							view.setImageBitmap(new_bitmap);											
						}
					} catch (OutOfMemoryError e) {
					}
				}
			}
		}
		
		
	} 
}
