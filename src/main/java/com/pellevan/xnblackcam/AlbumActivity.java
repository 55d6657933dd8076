/*
 * Shows the files in the output folder whose names contain _bw as a grid, newest first, and opens
 * a tapped one in a swiping pager with share and delete actions. changeDirectory fills mFilenames,
 * the one list that both the grid adapter and the pager adapter read, so the list must be rebuilt
 * before either adapter is notified. A FileObserver on the folder posts refreshDirectory to the UI
 * thread on create, delete and move events; it is stopped in onPause and restarted in onResume.
 * mUri follows the page on screen and is what the share panel and the delete dialog act on.
 */
package com.pellevan.xnblackcam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AlbumActivity extends FragmentActivity {
	private static final String TAG = "AlbumActivity";

    /**
     * Folder from the last successful listing, re-listed by refreshDirectory; it stays null if no
     * listing has succeeded, and then refreshes do nothing.
     */
    private File mSelectedDir;
    /**
     * Absolute paths, newest first; grid position i and pager page i both refer to entry i.
     */
    private ArrayList<String> mFilenames = new ArrayList<String>();
    private ImageAdapter mImageAdapter;
    /** Used to watch for changes in the currently displayed directory */
    private FileObserver mFileObserver;
    /**
     * updateUri hands this helper the current picture, so the share panel acts on the page on
     * screen.
     */
    private ShareUri mShare;
    /**
     * File uri of the current pager page, or null when the page index falls outside mFilenames.
     */
    private Uri mUri;
    /**
     * True while paused, so any observer callback that reaches refreshDirectory is ignored until
     * onResume clears it.
     */
    private boolean mDontRefresh = false;
     
    private int mSelectedItem = -1;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SettingsHelper.isFullscreen(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        setContentView(R.layout.album);
       
        initImageLoader(getApplicationContext());

        // initUI creates mImageAdapter, which changeDirectory notifies, so it must run before the
        // first changeDirectory call.
        initUI();
    	initAds();
        changeDirectory(new File(SettingsHelper.getOutputFolder(this)));
        mShare = new ShareUri(this);
        mShare.setText("BlackCam", "#BlackCamApp");

        AnalyticsHelper.setScreenName(this, "AlbumActivity");
       
        // Only the grid shows at first; the pager panel appears when a cell is tapped.
        View p = findViewById(R.id.pagerPanel);
        p.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mDontRefresh = true;
        

		// Null when no folder listing has succeeded yet.
		if (mFileObserver != null) {
			mFileObserver.stopWatching();
		}
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        mDontRefresh = false;

		if (mFileObserver != null) {
			mFileObserver.startWatching();
		}
    }
    
    @Override
    public void onBackPressed() {
    	// navigation: share panel, pager, album
        if (findViewById(R.id.sharePanel).getVisibility() == View.VISIBLE) {
            closeSharePanel();
    	}
        else if (findViewById(R.id.pagerPanel).getVisibility() == View.VISIBLE) {
        	closePagerPanel();
    	} else {
            super.onBackPressed();
    	}
    }

    private void initImageLoader(Context context) {
    }
    
    /**
     * Hides the share sheet and its backdrop, playing a slide-out on the sheet and a fade-out on
     * the backdrop.
     */
    private void closeSharePanel() {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.share_scroll_out);
        findViewById(R.id.sharePanel).setVisibility(View.GONE);
        findViewById(R.id.sharePanel).startAnimation(slideDown);
        
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.share_fade_out);
        findViewById(R.id.sharePanelBack).setVisibility(View.GONE);
        findViewById(R.id.sharePanelBack).startAnimation(fadeOut);
    }
    
    /**
     * Hides the pager and then empties its adapter, so its page fragments are dropped rather than
     * kept behind the grid.
     */
    private void closePagerPanel() {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.pager_scroll_out);
        findViewById(R.id.pagerPanel).setVisibility(View.GONE);
        findViewById(R.id.pagerPanel).startAnimation(slideDown);
        cleanPager();
    }

    private void initUI() {
        // A do-nothing click handler makes the panel take taps on its empty areas itself.
        findViewById(R.id.pagerPanel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // nop
            }
        });

        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Skips a tap on a position that no longer exists after the list shrank.
				if (position < mFilenames.size()) {
				   	// Each opening builds a new pager adapter that starts at the tapped position.
				   	initPager(position);
					 
					Animation slideDown = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.pager_scroll_in);
					findViewById(R.id.pagerPanel).setVisibility(View.VISIBLE);
					findViewById(R.id.pagerPanel).startAnimation(slideDown);
		        }
			}

        });

       // Also kept in mImageAdapter so that changeDirectory can notify it.
       gridView.setAdapter(mImageAdapter = new ImageAdapter());
       
       findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlbumActivity.this.finish();
			}
       });
       
		findViewById(R.id.purchase_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
				 // Opens the store page for the paid edition, with the link built by Config.
				 Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(AlbumActivity.this));
				
				  startActivity(goToMarket);
			}
		});

		//share
		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        Animation slideUp = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.share_scroll);
		        findViewById(R.id.sharePanel).setVisibility(View.VISIBLE);
		        findViewById(R.id.sharePanel).startAnimation(slideUp);
		        
		        Animation fadeIn = AnimationUtils.loadAnimation(AlbumActivity.this, R.anim.share_fade_in);
		        findViewById(R.id.sharePanelBack).setVisibility(View.VISIBLE);
		        findViewById(R.id.sharePanelBack).startAnimation(fadeIn);
			}
		});
      
		// delete
		findViewById(R.id.delete_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures the uri of the current page when the button is clicked; the dialog
				// callback deletes that file even if mUri changes later.
				final Uri uri = mUri;
				//let's warn the user
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            //Yes button clicked
				        	File file = new File(uri.getPath());
				    		// delete file 
				    		if (file.delete()) {
								// delete the row through its own uri: a where clause on the whole table
								// is refused by some providers
								Cursor c = getContentResolver().query(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new String[] { MediaStore.Images.ImageColumns._ID },
										MediaStore.Images.ImageColumns.DATA + "=?",
										new String[] { uri.getPath() }, null);
								if (c != null) {
									// More than one media row can carry the same path, so every
									// matching row is deleted by its own id.
									while (c.moveToNext())
										getContentResolver().delete(ContentUris.withAppendedId(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)), null, null);
									c.close();
								}
				    		}
				    		// Re-lists the folder right away instead of waiting for the observer,
				    		// and closes both panels if nothing is left.
				    		refreshDirectory();
				    		ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
				            // Checks the pager's current index against the new list; if that index
				            // is now past the end, mUri becomes null.
				            updateUri(pager.getCurrentItem());
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
				builder.setMessage("Are you sure you want to delete this file")
					.setPositiveButton("Delete", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();
			}
		});

    }
    
	// loads the picture scaled to the larger screen dimension
	private void loadImage(Uri uri, ImageView imageView) {
	
		// Uses the larger screen side as both requested bounds, so 1080 by 1920 requests 1920 by
		// 1920 and the picture fits either orientation.
		int size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels,
				getBaseContext().getResources().getDisplayMetrics().heightPixels);
		Bitmap b = ImageTools.loadBitmap(this, uri, size, size);
		// A null bitmap leaves the view as it was inflated.
		if (b != null) {
			imageView.setImageBitmap(b);
		}
	}

    private void initAds()
    {
    	
		// Pro hides the purchase button and adds no banner.
		if (Config.isPro) {
			
			if (findViewById(R.id.purchase_button) != null) {
				findViewById(R.id.purchase_button).setVisibility(View.GONE);
			}
			
		} else if (!Config.isPro && getResources().getDisplayMetrics().heightPixels > 320
				&& android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
	    	
	    	// Reached only on free builds with a screen taller than 320 pixels, on releases after
	    	// Froyo, with Google Play services available; a null banner adds nothing.
	    	View v = MyAdView.createAdBanner(this, "ca-app-pub-0000000000000000/0000000000"); 
	    	if (v != null) {
	    		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.MATCH_PARENT,
	                    LinearLayout.LayoutParams.WRAP_CONTENT);
	    		layout.addView(v, lp);
	    	}
	    }
    }
    
    /**
     * On a null path, a non-directory or a null listing, it only logs, and the current list,
     * folder and observer stay as they were.
     */
    private void changeDirectory(File dir) {
		if (dir == null) {
			debug("Could not change folder: dir was null");
		} else if (!dir.isDirectory()) {
			debug("Could not change folder: dir is no directory");
		} else {
			final File[] contents = dir.listFiles();
			if (contents != null) {
				// Sort newest first by modification date
				Arrays.sort(contents, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						// Reduces the long difference to its sign instead of casting it to int,
						// which could overflow; a newer lhs (lhs 2000, rhs 1000) gives -1000 and
						// sorts first.
						long diff = rhs.lastModified() - lhs.lastModified();
						return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
					}
				});

				// Cleared only after a listing succeeds, so a failed refresh keeps the old
				// entries.
				mFilenames.clear();

				for (int i = 0; i < contents.length; i++) {
					// Keeps plain files whose name contains _bw and stores each one as a full
					// path.
					if (!contents[i].isDirectory()) {
						if (contents[i].getName().contains("_bw"))
							mFilenames.add(dir.getPath() + File.separator + contents[i].getName());
					}
				}

				mSelectedDir = dir;

				// Notified only after mFilenames has been rebuilt.
				mImageAdapter.notifyDataSetChanged();

				// The previous observer is stopped before it is replaced, so only the newest one
				// keeps firing; every successful call, refreshes included, builds a new observer.
				if (mFileObserver != null)
					mFileObserver.stopWatching();
				mFileObserver = createFileObserver(dir.getAbsolutePath());
				mFileObserver.startWatching();

				debug("Changed directory to %s", dir.getAbsolutePath());
			} else {
				debug("Could not change folder: contents of dir were null");
			}
		}
    }

	/**
	 * Skipped while paused or before any folder was listed. Because getItemPosition returns
	 * POSITION_NONE, notifying the pager adapter rebuilds every page from the new list.
	 */
	private void refreshDirectory() {
		if (mSelectedDir != null && !mDontRefresh) {
			changeDirectory(mSelectedDir);
			
			ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
	        if (pager.getAdapter() != null)
	          	pager.getAdapter().notifyDataSetChanged();
	
			// An emptied folder closes both panels so that no empty pager is left over the grid.
			if (mFilenames.size() == 0) {
				closeSharePanel();
				closePagerPanel();
			}

		}
	}

	/**
	 * Watches creations, deletions and moves into or out of the folder, but not changes to file
	 * contents.
	 */
	private FileObserver createFileObserver(String path) {
		return new FileObserver(path, FileObserver.MOVED_FROM
				| FileObserver.MOVED_TO | FileObserver.CREATE
				| FileObserver.DELETE) {

			@Override
			public void onEvent(int event, String path) {
				// onEvent runs on the observer's own thread, so the refresh, which touches views
				// and adapters, is posted to the UI thread.
				debug("FileObserver received event %d", event);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshDirectory();
					}
				});
			}
		};
	}

	/**
	 * Holds a grid cell's image and spinner views in the cell's tag, so recycled cells skip
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}

	/**
	 * Grid adapter over mFilenames; the item id is simply the position.
	 */
	public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFilenames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Each cell is as tall as a third of the grid's width, so a 900-pixel grid gives
			// 300-pixel cells.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					parent.getWidth() / 3));
		
			if (mSelectedItem == position) {
			}

			// Thumbnails are decoded at a third of the screen width, so 1080 gives 360 by 360,
			// center-cropped to fill the square.
			int max = getBaseContext().getResources().getDisplayMetrics().widthPixels / 3;
			Picasso.with(AlbumActivity.this).load("file://" + mFilenames.get(position)).placeholder(R.drawable.ic_stub)
					.error(R.drawable.ic_error).resize(max, max).centerCrop()
			.into(holder.imageView, new com.squareup.picasso.Callback() {

				@Override
				public void onSuccess() {
					// The spinner is hidden after a load fails as well as after it succeeds, so on
					// failure the error drawable shows on its own.
					holder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					holder.progressBar.setVisibility(View.GONE);
				}

			});
			return view;
		}

	}

	/**
	 * Pager adapter that creates one ImagePageFragment for each entry in mFilenames.
	 */
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Once clear sets it, the count stays 0 for this adapter; initPager builds a new adapter
		 * instead of resetting this one.
		 */
		private boolean mIsCleared = false;

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void clear() {
			mIsCleared = true;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(final int position) {
			// Each page is built from the entry's path at the moment the pager asks for it.
			return new ImagePageFragment(Uri.fromFile(new File(mFilenames.get(position))));
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every existing page as gone on each notifyDataSetChanged, so pages are
			// recreated after a deletion and after clear.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mIsCleared ? 0 : mFilenames.size();
		}
	}

	/**
	 * The uri is stored in the arguments bundle so the framework can restore it through the empty
	 * constructor; the lint suppression covers the extra constructor.
	 */
	@SuppressLint("ValidFragment")
	public static class ImagePageFragment extends Fragment {
		/**
		 * The framework uses this when it recreates the fragment, and the arguments are restored
		 * along with it.
		 */
		public ImagePageFragment() {
		}

		public ImagePageFragment(Uri uri) {
			Bundle args = new Bundle();
			args.putParcelable("uri", uri);
			setArguments(args);
	    }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_image_page, container, false);
			// A fragment with no arguments or no uri shows the empty layout.
			Uri uri = getArguments() == null ? null : (Uri) getArguments().getParcelable("uri");
			if (uri != null) {
				((AlbumActivity) getActivity()).loadImage(uri, (ImageView) rootView.findViewById(R.id.image));
			}

			return rootView;
		}
	}

	/**
	 * Installs a new adapter and sets mUri for the tapped position before any page event fires;
	 * later swipes update mUri through onPageSelected.
	 */
	private void initPager(int position) {
		ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        updateUri(position);
    	pager.setOnPageChangeListener(new  ViewPager.OnPageChangeListener() {
            		
			@Override
			public void onPageSelected(int position) {
				updateUri(position);
			}
		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		}); 	
   
		pager.setCurrentItem(position);
	}
	
	/**
	 * mShare is updated only for a valid position; when the position is out of range, only mUri is
	 * cleared.
	 */
	private void updateUri(int position) {
		if (position >= 0 && position < mFilenames.size()) {
			mUri = Uri.fromFile(new File(mFilenames.get(position)));
			mShare.setUri(mUri);
		} else
			mUri = null;
		
	}

	/**
	 * Empties the current adapter so the pager drops all its pages; a pager that was never opened
	 * has no adapter and is skipped.
	 */
	private void cleanPager() {
		ViewPager pager = (ViewPager) findViewById(R.id.imagePager);
		if (pager.getAdapter() != null) {
			((ImagePagerAdapter)pager.getAdapter()).clear();
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Formats message with args and logs it at debug level under TAG.
	 */
	private void debug(String message, Object... args) {
		Log.d(TAG, String.format(message, args));
	}
}
