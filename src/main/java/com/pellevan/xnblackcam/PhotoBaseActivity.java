/*
 * Shows one photo in a GPUImage preview and lets the user pick a lookup effect, adjust brightness,
 * contrast, exposure, vignette, grain and fade, then save and share the result. The editing
 * controls write into a single Params object and then rebuild the whole filter group through
 * setFilter, which the preview renders. Slider changes pass through a 100 ms timer, so a fast drag
 * rebuilds the group once it settles. Choosing a share target runs SaveTask, which re-renders the
 * source file at full size from the same Params, rewrites its EXIF data, registers the file and
 * hands its URI to ShareUri.
 */
package com.pellevan.xnblackcam;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pellevan.common.HorizontalListView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

/**
 * Acts as the ShareUri listener, so a chosen share target arrives in OnShare and starts the save.
 */
public class PhotoBaseActivity extends BaseActivity implements ShareUri.OnShareListener {
	
	private EffectThumbnailAdapter mAdapter;
	private GPUImage mGPUImage = null;
	private Uri mUri;
	private ShareUri mShare;
	/**
	 * Holds the running save so stopTask can cancel it when the activity is destroyed.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Holds every editing value that setFilter and SaveTask read, so the preview and the saved
	 * file are built from the same numbers.
	 */
	private Params mParams = new Params(); // save current configuration
	/**
	 * Tracks which panel and tab are shown, so showPanel can hide and deselect the previous pair.
	 * The starting values match the effect list being visible and the effect tab being selected in
	 * onCreate.
	 */
	private int mCurrentPanelId = R.id.thumbScrollView;
	private int mCurrentTabID = R.id.effect;
	/**
	 * Replaced on every setFilter call with the filter at the head of the group.
	 */
	private GPUImageFilter mCurrentFilter;
	
	// handle smooth slider
    Timer mTimer = new Timer();
    /**
     * The pending debounce task. It is cancelled and replaced on each slider change.
     */
    TimerTask mAdjustTask;
	
    // Save image
	static class DecodeLock {}
    /**
     * Static, so saves started by any instance of this activity take the same lock in
     * doInBackground and run one at a time.
     */
    public static DecodeLock lockObject = new DecodeLock();
    
    
	/**
	 * Slider values run 0 to 100. Brightness, contrast and exposure start at the neutral 50, and
	 * fading is either 0 or 4 (see applyFade).
	 */
	class Params {
		int mEffect = 0;
		int mVignette = 0;
		int mBrightness = 50, mContrast = 50, mExposure = 50;
		int mGrain = 0;
		int mFading;
		
	}
	
	/**
	 * Grain overlay texture, decoded lazily in setFilter and reused both for the preview and for
	 * the full-size save.
	 */
	private Bitmap mNoiseBitmap = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Loads the AsyncTask class from the UI thread before anything else, so its static setup
		// happens here. Any failure is ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch(Throwable tr) { }
		
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if( SettingsHelper.isFullscreen(this) ) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// The GPUImage view must exist before it is bound below, and mGPUImage must exist before
    	// loadImage and setFilter use it.
    	setContentView(R.layout.photo2);
    	
        mGPUImage = new GPUImage(this);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));
        
    	Intent intent = getIntent();
    	
    	// Source order: a "uri" string extra wins. Otherwise, for any action other than MAIN, the
    	// intent data is used, then EXTRA_STREAM. A plain launch leaves uri null.
    	Uri uri = null;
    	
    	// onClick / extras
    	if( intent.getExtras() != null && intent.getExtras().getString("uri") != null )
    	{
    		uri = Uri.parse(intent.getExtras().getString("uri"));
    	}
    	else
    	{
			String action = intent.getAction();
			if( action != null && !action.equals(Intent.ACTION_MAIN) ) {
				uri = intent.getData();
				if( uri == null ) {
			        uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
			}
    	}
    	
    	loadImage(uri);
    	
		initUI();
    	initFilterList();
    	// Builds the first preview filter with isNewFilter false, so no effect label or pro banner
    	// appears at start.
    	setFilter(mParams.mEffect, false);
		initAds();
		
		// The share list starts hidden; share() slides it in.
		findViewById(R.id.shareItems).setVisibility(View.GONE);
		findViewById(R.id.effect).setSelected(true);
		
    	init();
    	
		AnalyticsHelper.setScreenName(this, "PhotoActivity");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Cancels an unfinished save and the timer, so no queued slider or banner task touches
        // views after destruction.
        stopTask();
        mTimer.cancel();
    }
    
    @Override
    public void onBackPressed() {
        // While the share overlay is visible, Back closes the panel instead of leaving the
        // activity.
        if( findViewById(R.id.backShare).getVisibility() == View.VISIBLE ) {
        	closeSharePanel();
        }
        else {
        	super.onBackPressed();
        }
    }
    
    private void loadImage(Uri uri)
    {
		// Bounds the decode by the larger screen side in both directions. For example, a 720x1280
		// display gives a 1280x1280 box.
		int max_size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels,
				getBaseContext().getResources().getDisplayMetrics().heightPixels);

		Bitmap bmp = ImageTools.loadBitmap(this, uri, max_size, max_size);
		// On a failed load mUri stays unset and the preview gets no image.
		if( bmp != null ) {
			mUri = uri;
			mGPUImage.setImage(bmp);
		}
    }
    
    private void initUI() {
	    findViewById(R.id.bannerPro).setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(PhotoBaseActivity.this));
			    startActivity(intent);
			}}
	    );
	    findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share(mUri);
			}
		});
	    findViewById(R.id.fade).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFade();
			}
		});
	    
	    initPanel();
	    
	    findViewById(R.id.reset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyReset();
			}
		});
		
	    initAdjust();
	    initVignette();
	    initGrain();
	    
	    
	    findViewById(R.id.backShare).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeSharePanel();
			}
		});
    }
    
    private void initPanel() {
	    findViewById(R.id.effect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(R.id.effect, R.id.thumbScrollView);
			}
		});
	    
	    findViewById(R.id.adjust).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(R.id.adjust, R.id.adjust_panel);
			}
		});

	    findViewById(R.id.vignette).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(R.id.vignette, R.id.vignette_panel);
			}
		});
	    
	    findViewById(R.id.grain).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(R.id.grain, R.id.noise_panel);
			}
		});
    }
    
    /**
     * Hides the panel previously shown and moves the selected state from the old tab to tab_id,
     * keeping mCurrentPanelId and mCurrentTabID in step with the screen.
     */
    private void showPanel(int tab_id, int id) {
		findViewById(mCurrentPanelId).setVisibility(View.GONE);
		findViewById(id).setVisibility(View.VISIBLE);
		
		mCurrentPanelId = id;
	    
		findViewById(mCurrentTabID).setSelected(false);
		mCurrentTabID = tab_id;
		findViewById(mCurrentTabID).setSelected(true);
    }
    
    private void share(Uri uri) {
    	// The ShareUri helper is built on first use only and reused after that.
    	if( mShare == null ) {
    		mShare = new ShareUri(this, true);
    		mShare.setOnShareListener(this);
    		mShare.setText("BlackCam", "#BlackCamApp");
    	}
    	// Shows the backShare overlay first; onBackPressed and the overlay click both use its
    	// visibility to close the panel.
    	findViewById(R.id.backShare).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.share_scroll);
		findViewById(R.id.shareItems).setVisibility(View.VISIBLE);
		findViewById(R.id.shareItems).startAnimation(anim);
    }
    
    /**
     * Hides the share items at once while the out-animation plays. The overlay stays until the
     * animation ends, then its listener hides it.
     */
    private void closeSharePanel()
    {
		Animation anim = AnimationUtils.loadAnimation(PhotoBaseActivity.this, R.anim.share_scroll_out2);
		findViewById(R.id.shareItems).setVisibility(View.GONE);
		findViewById(R.id.shareItems).startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// remove overlay
				findViewById(R.id.backShare).setVisibility(View.GONE);
			}
		});    	
    }
    
	@Override
	public void OnShare(String shareName) {
		closeSharePanel();
		
		// The panel is closed before the save starts. The task is kept so it can be stopped from
		// onDestroy.
		mTask = new SaveTask(shareName).execute(mUri);
	}
    
    private void stopTask() {
    	// Only a task still running is cancelled. The reference is cleared in every case.
    	if( mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING ) {
    		mTask.cancel(/*mayInterruptIfRunning*/true);
    	}
    	mTask = null;
    }
    
    /**
     * Returns the MediaStore DATA column for the URI when the query yields a cursor and the read
     * succeeds. Otherwise it falls back to the URI's own path, and for a null URI it returns null.
     */
    private String getPath(Uri uri) {
    	String text = null;
    	if( uri != null ) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if( cursor != null ) {
		        try {
			        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();
			        return cursor.getString(column_index);
		        }
		        catch(Exception e) {
		        }
	        }
	        
	        text = uri.getPath();
    	}
    	return text;
    }
    
    /**
     * Debounce: each call drops the pending task and schedules a fresh one 100 ms out. A run of
     * slider moves 30 ms apart therefore rebuilds the filter only once, 100 ms after the last
     * move.
     */
    private void startAdjustTask() {
    	if( mAdjustTask != null ) {
    		mAdjustTask.cancel();
    	}
    	
    	mAdjustTask = new TimerTask() {
	    	public void run() {
	    		// Timer tasks run on the timer thread, so the filter rebuild is posted to the UI
	    		// thread.
	    		PhotoBaseActivity.this.runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			updateAdjust();
		    		}
	    		});
	    	}
    	};
    			
    	mTimer.schedule(mAdjustTask, 100);
	}
    
    /**
     * Saves the edited photo off the UI thread, then registers and shares it on the UI thread with
     * the share target chosen in OnShare.
     */
    class SaveTask extends AsyncTask<Object, Void, String> {
    	private String mShareName;
    	private ProgressDialog mDialog;
    	
    	public SaveTask(String share_name) {
    		mShareName = share_name;
    	}
    	
		@Override
		protected String doInBackground(Object... params) { 
			synchronized (lockObject) {
				
				// Renders from the source file rather than from the preview bitmap, using the
				// current Params.
				Uri uri = (Uri)params[0];
				
				// create filename
	        	String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(Calendar.getInstance().getTime());
	        	// The file name is "IMG_", then the timestamp in the pattern above, then
	        	// "_bw.jpg".
	        	String filename = "IMG_" + timeStamp + "_bw.jpg";
	    		
	    		String dir = SettingsHelper.getOutputFolder(PhotoBaseActivity.this);
	    		
	    		// The folder and file name are joined without a separator, so the folder string
	    		// must already end in one.
	    		String path = dir + filename;
				
				int border_size = SettingsHelper.getBorderSize(PhotoBaseActivity.this);
				int border_color = SettingsHelper.getBorderColor(PhotoBaseActivity.this);
			
				int output_quality = SettingsHelper.getOutputQuality(PhotoBaseActivity.this);
				
				// The lookup bitmap for the effect is null for effect 0, and when decoding fails.
				// It is recycled once the render no longer needs it.
				Bitmap bmp_lookup_small = MainActivity.getFilterBitmap(PhotoBaseActivity.this, mParams.mEffect);
				int index = EffectThumbnailAdapter.index(mParams.mEffect);
				
				MainActivity.invokeEffect2(getPath(uri), 0, mParams.mBrightness, mParams.mContrast, mParams.mExposure, 
						index, mParams.mVignette, path, output_quality, bmp_lookup_small, mParams.mGrain, mNoiseBitmap, mParams.mFading);

				if( bmp_lookup_small != null ) {
					bmp_lookup_small.recycle();
				}
				
				// Reads back the written JPEG, replaces its thumbnail with a 160-pixel one and
				// adds the artist and software tags. A failure in any step is logged and skipped,
				// and the path is still returned.
				try {
					// erase exif
					ExifInterface exif = new ExifInterface();
					
					exif.readExif(path, ExifInterface.Options.OPTION_ALL);
					exif.removeCompressedThumbnail();
					
					// add thumbnail
					Bitmap thumbnail = ImageTools.loadBitmap(path, 160, 160, true);
					exif.setCompressedThumbnail(thumbnail);
					String artist = SettingsHelper.getArtistLabel(PhotoBaseActivity.this);
					// The artist tag is written only when the setting is non-empty.
					if( !artist.isEmpty() ) {
						exif.setTag(exif.buildTag(ExifInterface.TAG_ARTIST, artist));
					}
					exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "BlackCam"));
					
					String artist2 = exif.getTagStringValue(ExifInterface.TAG_ARTIST);
					Log.d("PelleVan", "Artist >>" + artist2);
					
					exif.writeExif(path);
				}
				catch(Exception e) {
					Log.d("PelleVan", "Problem");
				}

				return path;
			}
		}
		
		@Override
		protected void onPreExecute() {
			String s1 = getResources().getString(R.string.please_wait);
			String s2 = getResources().getString(R.string.saving_image);
			
			// The indeterminate dialog is dismissed in onPostExecute.
			mDialog = ProgressDialog.show(PhotoBaseActivity.this, s1, s2, true);
		}
		
		@Override
		protected void onPostExecute(String path) {
			Uri uri = null;
			
			if( path != null ) {
				Toast.makeText(PhotoBaseActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
				
				ContentResolver content_resolver = PhotoBaseActivity.this.getContentResolver();
				try {
					// Adds the new file to the media database. Any failure there is ignored, so
					// sharing still goes ahead.
					Util.addFile(content_resolver, null, 0, null, path);	
				}
				catch(Exception e) {					
				}

				uri = Uri.parse("file://" + path);
				if( uri != null ) {
			    	// Sends an analytics event with the effect label before passing the file URI
			    	// to the share target named in OnShare.
			    	if( mParams.mEffect >= 0 ) {
				    	AnalyticsHelper.sendEvent(PhotoBaseActivity.this, "UX", "effect_"+EffectThumbnailAdapter.label(mParams.mEffect));
			    	}
					mShare.shareFile(mShareName, uri);
				}
				
				try {
					mDialog.dismiss();
				}
				catch(Exception e) {
					
				}
			}
		}
    	
		@Override 
		protected void onCancelled() {
			
		}
    }
    
    /**
     * The three mode buttons share one spot. Tapping each one hides its own slider and shows the
     * next, cycling brightness to contrast to exposure and back to brightness.
     */
    private void initAdjust() {
    	
    	findViewById(R.id.brightnessButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
				findViewById(R.id.contrastLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.exposureLayout).setVisibility(View.GONE);
			}
    	});
    	
    	findViewById(R.id.contrastButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.brightnessLayout).setVisibility(View.GONE);
				findViewById(R.id.contrastLayout).setVisibility(View.GONE);
				findViewById(R.id.exposureLayout).setVisibility(View.VISIBLE);
			}
    	});
    	
    	findViewById(R.id.exposureButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.brightnessLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.contrastLayout).setVisibility(View.GONE);
				findViewById(R.id.exposureLayout).setVisibility(View.GONE);
			}
    	});
    	
    	((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
    	((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
    	((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);
    	
    	((SeekBar)findViewById(R.id.brightnessBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean arg2) {
		    	// A rebuild is scheduled only when the value really changes. The field is written
		    	// right after, well before the 100 ms task reads it.
		    	if( mParams.mBrightness != progress ) {
					startAdjustTask();
		    	}
		    	mParams.mBrightness = progress;
			}				
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}				
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
    	
    	((SeekBar)findViewById(R.id.contrastBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean arg2) {
		    	// Same rule as brightness: reschedule only on a real change, then store the value.
		    	if( mParams.mContrast != progress ) {
					startAdjustTask();
		    	}
		    	mParams.mContrast = progress;
			}				
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}				
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
    	});
    	
    	((SeekBar)findViewById(R.id.exposureBar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean arg2) {
		    	// Same rule as brightness, applied to exposure.
		    	if( mParams.mExposure != progress ) {
					startAdjustTask();
		    	}
		    	mParams.mExposure = progress;
			}				
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}				
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
    }
    
    private void initVignette() {
    	// The vignette and grain panels each hold a seek bar with the id seekBar, so the lookup is
    	// scoped to the panel.
    	SeekBar seekbar = (SeekBar)findViewById(R.id.vignette_panel).findViewById(R.id.seekBar);
    	seekbar.setProgress(0);
    	seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Vignette 0 to 100 reaches setFilter as a strength of 0.0 to 1.0; for example, 40
				// gives 0.4.
				if( mParams.mVignette != progress ) {
					startAdjustTask();
		    	}
		    	mParams.mVignette = progress;
			}				
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}				
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
    }
    
    private void initGrain() {
    	SeekBar seekbar = (SeekBar)findViewById(R.id.noise_panel).findViewById(R.id.seekBar);
    	seekbar.setProgress(0);
    	seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Grain 0 disables the noise overlay. Any other value becomes the blend opacity;
				// for example, 30 gives 0.3.
				if( mParams.mGrain != progress ) {
					startAdjustTask();
		    	}
		    	mParams.mGrain = progress;
			}				
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}				
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
    }
    
    /**
     * Puts every Params value back to its default, then syncs the sliders, fade button and effect
     * highlight. Sliders already at these values fire no change, so the filter is rebuilt
     * explicitly at the end.
     */
    private void applyReset() {
    	mParams.mExposure = mParams.mContrast = mParams.mBrightness = 50;
    	mParams.mVignette = 0;
    	mParams.mEffect = 0;
    	mParams.mGrain = 0;
    	mParams.mFading = 0;
    	findViewById(R.id.fade).setSelected(false);
    	
    	((SeekBar)findViewById(R.id.brightnessBar)).setProgress(50);
    	((SeekBar)findViewById(R.id.contrastBar)).setProgress(50);
    	((SeekBar)findViewById(R.id.exposureBar)).setProgress(50);
    	((SeekBar)findViewById(R.id.vignette_panel).findViewById(R.id.seekBar)).setProgress(0);
    	((SeekBar)findViewById(R.id.noise_panel).findViewById(R.id.seekBar)).setProgress(0);
    	
    	if( mAdapter != null ) {
    		mAdapter.setCurrentIndex(mParams.mEffect);
    	}
    	
    	updateCurrentFilter();
    }
    
    /**
     * Toggles fading between 0 and 4, mirrors the state in the button's selection and rebuilds the
     * preview at once.
     */
    private void applyFade() {
    	if( findViewById(R.id.fade).isSelected() ) {
    		findViewById(R.id.fade).setSelected(false);
    		mParams.mFading = 0;
    	}
    	else {
    		findViewById(R.id.fade).setSelected(true);
    		mParams.mFading = 4;
    	}
    	updateCurrentFilter();
    }
    
    private void initFilterList() {
    	
    	// Guarded so the adapter and listeners are attached only once.
    	if( mAdapter == null ) {
    		
	        HorizontalListView listView = (HorizontalListView) findViewById(R.id.thumbScrollView);
	        mAdapter = new EffectThumbnailAdapter(this);
	        listView.setAdapter(mAdapter);
	        
	        listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View arg1, int item,
						long arg3) {
					// A click only moves the highlight. The effect itself changes in
					// onItemSelected.
					mAdapter.setCurrentIndex(item);
				}
	        });

	        listView.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					mAdapter.setCurrentIndex(position);
					
					// Stores the effect and rebuilds with isNewFilter true, which shows the effect
					// label and, for pro effects, the pro banner.
					mParams.mEffect = position;
					
					setFilter(position, true);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
		        
	        });
	        
	        listView.setSelection(mParams.mEffect);
    	}
    }
    
    /**
     * Effect 0 or less has no lookup texture and yields 0, which getFilterBitmap treats as "no
     * bitmap".
     */
    public static int getFilterBitmapId(int filter) {
        int bitmap_id = 0;
        if( filter > 0 ) {
        	bitmap_id = EffectThumbnailAdapter.lookup(filter);
        }
        return bitmap_id;
    }

    /**
     * Returns null when the effect has no texture, and also when decoding throws or runs out of
     * memory.
     */
    public static Bitmap getFilterBitmap(Context context, int filter) {
        Bitmap lookup_bitmap = null;
    	if( getFilterBitmapId(filter) != 0 ) {
    		try {
    			lookup_bitmap = BitmapFactory.decodeResource(context.getResources(), getFilterBitmapId(filter));

    		} catch( Exception  e) {
    		} catch(OutOfMemoryError e) { /*old phone*/ }
    	}
    	return lookup_bitmap;
    }
    
    private void updateAdjust() {
    	setFilter(mParams.mEffect, false);
    }
    
    private void updateCurrentFilter() {
    	setFilter(mParams.mEffect, false);
    }
    
    /**
     * Builds a new filter group on every call. Effect 0 uses MyGPUImageFilter; any other effect
     * uses a lookup filter with its texture. A grain blend is appended when grain is set.
     */
    private void setFilter(int filter, boolean isNewFilter) {
    	GPUImageFilterGroup group = new GPUImageFilterGroup();
    	
    	GPUImageFilter filter_obj = null;
    	
    	if( filter == 0 ) {
        	filter_obj = new MyGPUImageFilter();
    	}
		else {
    		MyGPULookupFilter newFilter = new MyGPULookupFilter();
    		newFilter.setBitmap(getFilterBitmap(this, filter));
            filter_obj = newFilter;
		}
    	
    	mCurrentFilter = filter_obj;
    	    	
        // Vignette, square and the slider values are pushed only when the head filter is a
        // MyGPUImageFilter; for effect 0 it always is.
        if( mCurrentFilter instanceof MyGPUImageFilter ) {
        	MyGPUImageFilter newFilter = (MyGPUImageFilter)mCurrentFilter;
        	newFilter.setVignette(1.0f, mParams.mVignette/100.0f);
        	newFilter.setSquare(false);
        	// Brightness maps 0..100 to -0.5..0.5, contrast to 0.0..2.0 and exposure to -1.0..1.0,
        	// all neutral at 50. For example, contrast 75 gives 1.0 + 25/50 = 1.5.
        	newFilter.setAdjust((mParams.mBrightness-50.0f)/100.0f, 1.0f+(mParams.mContrast-50.0f)/50.0f, (mParams.mExposure-50.0f)/50.0f);
        	newFilter.setFade(mParams.mFading);
        }

        group.addFilter(filter_obj);
        
        // overlay noise
        if( mNoiseBitmap == null ) {
	    	try {
	    		mNoiseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grain);
	        } catch( Exception  e) {
	        } catch(OutOfMemoryError e) { /*old phone*/ }
        }
        if( mNoiseBitmap != null && mParams.mGrain != 0 ) {
    		MyGPUBlendFilter blendfilter = new MyGPUBlendFilter();
    		blendfilter.setBitmap(mNoiseBitmap);
    		blendfilter.setOpacity(mParams.mGrain/100.0f);

            group.addFilter(blendfilter);
        }
        
        mGPUImage.setFilter(group);
        
        if( isNewFilter ) {
	        if( EffectThumbnailAdapter.isPro(filter) ) {
	        	showBannerPro();
	        }
	        
	        setLabel(EffectThumbnailAdapter.label(filter));
        }
    }
    
    /**
     * Shows the label with its animation and hides it again when the animation ends.
     */
    private void setLabel(String text) {
		findViewById(R.id.label).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(PhotoBaseActivity.this, R.anim.effect_label);
		((MyTextView)findViewById(R.id.label)).setText(text);
		findViewById(R.id.label).setAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.label).setVisibility(View.GONE);
			}
		});
    }
    
    private void showBannerPro()
    {
		// Starts the banner only when no animation is attached to it. Two seconds after the
		// animation ends, it is hidden, unless a new animation has been attached by then.
		if( findViewById(R.id.bannerPro).getAnimation() == null ) {
			Animation anim = AnimationUtils.loadAnimation(PhotoBaseActivity.this, R.anim.ad_scale);
			findViewById(R.id.bannerPro).setVisibility(View.VISIBLE);
			findViewById(R.id.bannerPro).startAnimation(anim);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationEnd(Animation arg0) {

					TimerTask task = new TimerTask() {
						public void run() {
				    		PhotoBaseActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
					    			if( findViewById(R.id.bannerPro).getAnimation() == null ) {
										findViewById(R.id.bannerPro).setVisibility(View.GONE);
					    			}								
								}
				    		});
						}
					};
					
			        mTimer.schedule(task, /*delay*/2000);
				}});
		}
    }
    
    private void initAds() {
    	
    	// Ads are skipped for the pro build, for screens 320 pixels tall or less, for API level
    	// Froyo or lower, and when Google Play services is not available.
    	if( Config.isPro == false ) {
    		
	        // check screen size
	        int height = getResources().getDisplayMetrics().heightPixels;
	        if( height <= 320 ) {
	        	return;
	        }
	        
	        // check API level
	        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ) {
	        	return;
	        }
	        
	        // check google play
	        if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS ) {
	    		return;
	    	}
        	
	        View admobView = MyAdView.createAdBanner(this, "ca-app-pub-0000000000000000/0000000000");
	        if( admobView != null ) {
		        LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        layout.addView(admobView, params); 
	        }
	    
	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	        // This counter counts only runs that pass every check above. It is saved at once, and
	        // every fifth count (5, 10, 15, …) also shows an interstitial.
	        int inter_ad = pref.getInt("inter_ad", 0) ;
	        Editor editor = pref.edit();
	        inter_ad++;
	        editor.putInt("inter_ad", inter_ad);
	        editor.commit();
	        
	        if( inter_ad%5 == 0 ) {
				MyAdView.createAdInterstitial(this, "ca-app-pub-0000000000000000/1111111111");
	    	}
    	}
    }

}
