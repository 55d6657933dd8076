/*
 * Robolectric tests of the album screen. album() writes JPEGs of known widths into the output
 * folder and registers them in MediaStore, so a test can tell which photo the pager shows from its
 * bitmap width. The helpers tap grid items, wait for asynchronous loading with Host.waitUntil and
 * count MediaStore rows by path; the tests cover ordering, thumbnails, recreation, folder
 * watching, sharing, deleting, the purchase link and empty or unusable folders.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/**
	 * The _bw files in age order, so mBw[2] is the newest and shows first in the grid.
	 */
	File[] mBw = new File[3];
	/**
	 * Kept so a test can recreate the same activity.
	 */
	ActivityController<Activity> mAlbum;

	/** Three _bw photos 40, 60 and 80 wide (oldest first) and a newer plain JPEG, all in MediaStore. */
	Activity album() throws Exception {
		Application app = Host.device();
		File dir = new File(SettingsHelper.getOutputFolder(app));
		// Timestamps start a minute back and step ten seconds: IMG_0_bw is the oldest and IMG_9
		// the newest.
		long t = System.currentTimeMillis() - 60000;
		for (int i = 0; i < 4; i++) {
			// Only the first three carry the _bw suffix; IMG_9 is the newer plain JPEG the grid
			// must leave out.
			File f = new File(dir, i < 3 ? "IMG_" + i + "_bw.jpg" : "IMG_9.jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(JpegCamera.jpeg(40 + 20 * i, 30));
			}
			f.setLastModified(t + 10000 * i);
			// A null title lets addFile take the file name without its extension.
			Util.addFile(app.getContentResolver(), null, 0, null, f.getPath());
			if (i < 3)
				mBw[i] = f;
		}
		return (mAlbum = Host.start(new Intent(app, AlbumActivity.class))).get();
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridView);
	}

	/** Taps a grid item; returns the width of the photo the pager shows. */
	static int open(Activity a, int position) throws Exception {
		// Passes the position as both position and id, with no child view.
		grid(a).performItemClick(null, position, position);
		ViewPager pager = (ViewPager) a.findViewById(R.id.imagePager);
		ImageView[] shown = new ImageView[1];
		// Finds the page laid out at the pager's scroll position, the one on screen, and waits
		// until its image has a drawable.
		Host.waitUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getWidth() > 0 && !pager.isLayoutRequested()
						&& pager.getScrollX() == pager.getChildAt(i).getLeft())
					shown[0] = (ImageView) pager.getChildAt(i).findViewById(R.id.image);
			return shown[0] != null && shown[0].getDrawable() != null;
		});
		// The pager must open at the tapped position, not merely at some page.
		assertEquals(position, pager.getCurrentItem());
		return ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getWidth();
	}

	static int rows(Activity a, File f) {
		// Counts rows whose _data equals the file path, so 0 means the row is gone.
		Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + "=?", new String[] { f.getPath() }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void gridShowsTheBwPhotosNewestFirstAndTheirPager() throws Exception {
		Activity a = album();
		GridView g = grid(a);
		// Three, not four: the plain IMG_9 is not listed.
		assertEquals(3, g.getAdapter().getCount());
		// Each thumbnail is expected to be a third of the screen width.
		int max = a.getResources().getDisplayMetrics().widthPixels / 3;
		// Waits until every cell's progress indicator is gone and all three cells exist.
		Host.waitUntil(() -> {
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE)
					return false;
			return g.getChildCount() == 3;
		});
		for (int i = 0; i < 3; i++) // the thumbnail, not the 32-pixel placeholder or error icon
			assertEquals(max, ((BitmapDrawable) ((ImageView) g.getChildAt(i).findViewById(R.id.image)).getDrawable())
					.getBitmap().getWidth());

		assertEquals(View.GONE, a.findViewById(R.id.pagerPanel).getVisibility());
		// Newest first: position 0 is IMG_2_bw, 80 wide, and position 2 is IMG_0_bw, 40 wide.
		assertEquals(80, open(a, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pagerPanel).getVisibility());
		// Back closes the pager and leaves the activity on the grid.
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.pagerPanel).getVisibility());
		assertEquals(40, open(a, 2));
		a.onBackPressed();

		a.findViewById(R.id.btnDone).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void theShownPageIsRebuiltWhenTheScreenIsRecreated() throws Exception {
		open(album(), 1);
		// recreate rebuilds the activity and its fragments; every restored page must have its
		// image again.
		List<Fragment> pages = ((FragmentActivity) mAlbum.recreate().get()).getSupportFragmentManager().getFragments();
		assertFalse(pages.isEmpty());
		for (Fragment page : pages)
			assertNotNull(((ImageView) page.getView().findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void eachNewPhotoRefreshesTheGridOnce() throws Exception {
		Activity a = album();
		int[] refreshes = { 0 };
		// Counts each data-set change so a duplicate refresh would show.
		grid(a).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		for (int i = 1; i <= 3; i++) {
			int count = 3 + i;
			// Empty files named like photos in the same folder; the grid must pick each one up
			// without being told.
			assertTrue(new File(mBw[0].getParentFile(), "IMG_new" + i + "_bw.jpg").createNewFile());
			Host.waitUntil(() -> grid(a).getAdapter().getCount() == count);
		}
		// Gives late or repeated notifications time to arrive before counting: three files must
		// mean exactly three refreshes.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, refreshes[0]);
	}

	@Test
	public void shareButtonSendsTheShownPhoto() throws Exception {
		Activity a = album();
		open(a, 1);
		a.findViewById(R.id.share_button).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sharePanel).getVisibility());
		// "more" has no target package, so a chooser wrapping the ACTION_SEND must be started.
		a.findViewById(R.id.share_more).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Position 1 is the middle photo, mBw[1].
		assertEquals(Uri.fromFile(mBw[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Back first closes only the share panel; the pager stays open.
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.sharePanel).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pagerPanel).getVisibility());
	}

	@Test
	public void deleteAsksThenRemovesFileAndRowAndTheGridRefreshes() throws Exception {
		Activity a = album();
		// Position 0 is the newest photo, mBw[2].
		open(a, 0);
		a.findViewById(R.id.delete_button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// "No" must leave the file in place.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mBw[2].exists());

		a.findViewById(R.id.delete_button).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the shown photo goes, file and MediaStore row alike, while its neighbour stays.
		assertTrue(!mBw[2].exists() && mBw[1].exists());
		assertEquals(0, rows(a, mBw[2]));
		assertEquals(1, rows(a, mBw[1]));
		Host.waitUntil(() -> grid(a).getAdapter().getCount() == 2);

		// the pager moves on to the next photo, and share sends that one, not the deleted one
		a.findViewById(R.id.share_button).performClick();
		a.findViewById(R.id.share_more).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(mBw[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void purchaseButtonOpensTheProMarketLinkWhileNotPro() throws Exception {
		Activity a = album();
		a.findViewById(R.id.purchase_button).performClick();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Config.marketLinkForPro(a), market.getData());
	}

	@Test
	public void anEmptyOrMissingFolderShowsAnEmptyGrid() throws Exception {
		Application app = Host.device();
		File dir = new File(SettingsHelper.getOutputFolder(app));
		// A plain JPEG without the _bw suffix gives an empty grid, and a tap on position 0 must
		// not open the pager.
		new File(dir, "IMG_1.jpg").createNewFile();
		Activity a = Host.start(new Intent(app, AlbumActivity.class)).get();
		assertEquals(0, grid(a).getAdapter().getCount());
		grid(a).performItemClick(null, 0, 0);
		assertEquals(View.GONE, a.findViewById(R.id.pagerPanel).getVisibility());

		new File(dir, "IMG_1.jpg").delete();
		assertTrue(dir.delete() && dir.createNewFile()); // no folder can be made there
		// With a file where the folder should be, the screen must still start and, after pause and
		// resume, list nothing.
		Activity b = Host.start(new Intent(app, AlbumActivity.class)).pause().resume().get();
		assertEquals(0, grid(b).getAdapter().getCount());
	}
}
