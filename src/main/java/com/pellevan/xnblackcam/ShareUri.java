/*
 * Buttons are wired once at construction, while the subject, text, uri and listener are read at
 * click time, so they can change between clicks. shareFile builds an ACTION_SEND of a JPEG stream
 * and opens the target's app directly when installed, else a chooser.
 */
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

/**
 * Binds the share target buttons of the activity's share panel. With saveFirst a click calls
 * OnShare(target), so the caller can save first and then call shareFile; otherwise the set uri
 * is shared at once.
 */
public class ShareUri {
	public interface OnShareListener {
		void OnShare(String target);
	}

	/**
	 * IDS, TARGETS and PACKAGES are parallel: entry i of each belongs to the same button, so they
	 * must keep the same order and length.
	 */
	private static final int[] IDS = { R.id.share_facebook, R.id.share_twitter, R.id.share_instagram, R.id.share_more };
	private static final String[] TARGETS = { "facebook", "twitter", "instagram", "more" };
	private static final String[] PACKAGES = { "com.facebook.katana", "com.twitter.android", "com.instagram.android", null };

	private Activity mActivity;
	private boolean mSaveFirst;
	private String mSubject, mText;
	private Uri mUri;
	private OnShareListener mListener;

	public ShareUri(Activity activity) {
		this(activity, false);
	}

	public ShareUri(Activity activity, boolean saveFirst) {
		mActivity = activity;
		mSaveFirst = saveFirst;
		for (int i = 0; i < IDS.length; i++) {
			View v = activity.findViewById(IDS[i]);
			// A layout lacking some of these buttons is fine; those are skipped.
			if (v == null)
				continue;
			final String target = TARGETS[i];
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With saveFirst the listener decides what happens; without it, a click before
					// setUri does nothing.
					if (mSaveFirst) {
						if (mListener != null)
							mListener.OnShare(target);
					} else if (mUri != null)
						shareFile(target, mUri);
				}
			});
		}
	}

	public void setText(String subject, String text) {
		mSubject = subject;
		mText = text;
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public void setOnShareListener(OnShareListener listener) {
		mListener = listener;
	}

	public void shareFile(String target, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (mSubject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		if (mText != null)
			intent.putExtra(Intent.EXTRA_TEXT, mText);

		String pkg = null;
		// "more" maps to a null package, as does an unknown target, so both always go to the
		// chooser.
		for (int i = 0; i < TARGETS.length; i++)
			if (TARGETS[i].equals(target))
				pkg = PACKAGES[i];
		if (pkg != null) {
			try {
				// Throws NameNotFoundException when the package is not installed, which skips to
				// the chooser.
				mActivity.getPackageManager().getPackageInfo(pkg, 0);
				intent.setPackage(pkg);
				mActivity.startActivity(intent);
				return;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed: fall through to the chooser
			} catch (RuntimeException e) {
				// Other runtime failures, such as no activity answering the targeted intent, drop
				// the package so the chooser offers every app.
				intent.setPackage(null);
			}
		}
		mActivity.startActivity(Intent.createChooser(intent, "Share with"));
	}
}
