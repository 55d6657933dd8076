/*
 * Tests of MainActivity's navigation drawer and its entries, the promo-code and installed-package
 * unlocks of pro, the rating prompt and the photo screen's ad layout. Config.isPro is a static, so
 * it is cleared before and after every test to keep one test's unlock from reaching the next. The
 * click helper runs a click, idles the main looper and takes the next started intent from the
 * activity's shadow. open steps the drawer animation by hand and reports whether the drawer ended
 * up open.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	/**
	 * Set by start and by noAdViewWithoutPlayServices; handles and the rating test use its package
	 * manager and preferences.
	 */
	Application app;

	/**
	 * Running before and after each test clears isPro even when a test fails midway.
	 */
	@Before
	@After
	public void notPro() {
		Config.isPro = false;
	}

	/**
	 * Every call builds a new MainActivity on the same application, so preferences written by one
	 * start, such as first-launch state and launch counts, are read by the next.
	 */
	Activity start() throws Exception {
		app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		return Host.start(new Intent(app, MainActivity.class)).get();
	}

	/**
	 * Idling lets work posted by the click run. getNextStartedActivity removes the intent it
	 * returns and gives null when nothing was started.
	 */
	static Intent click(Activity a, View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static boolean open(Activity a) {
		// Nothing draws here: step the drawer's animation frame by frame as drawing would.
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		// 50 steps of 20 ms give the animation one second. computeScroll advances the drawer's
		// scroller each step.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			d.computeScroll();
		}
		return d.isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * Counts every dialog shown with that title, not only the latest one, so a second rating
	 * prompt would raise the count to 2.
	 */
	static int rateDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Rate this app".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				n++;
		return n;
	}

	@Test
	public void drawerOpensOnFirstStartThenFromTitleAndMenu() throws Exception {
		// Only the first start opens the drawer by itself; the second start on the same
		// application leaves it closed.
		assertTrue(open(start()));
		Activity a = start();
		assertFalse(open(a));
		a.findViewById(R.id.title).performClick();
		assertTrue(open(a));
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
		assertFalse(open(a));
		a.findViewById(R.id.slidemenu).performClick();
		assertTrue(open(a));
	}

	@Test
	public void drawerEntriesStartTheirIntents() throws Exception {
		Activity a = start();
		Intent rate = click(a, a.findViewById(R.id.ad_rate));
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Config.marketLink(a), rate.getData());

		Intent tell = click(a, a.findViewById(R.id.ad_tell));
		assertEquals(Intent.ACTION_CHOOSER, tell.getAction());
		Intent send = tell.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text must end with the store web link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(Config.marketUrlLink(a)));

		Intent contact = click(a, a.findViewById(R.id.ad_contact));
		assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
		Intent mail = contact.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("@"));

		Intent ad = click(a, ((ViewGroup) a.findViewById(R.id.adListView)).getChildAt(0));
		// The second "|"-separated field of the first ad_apps entry, trimmed, is the package that
		// the first row of adListView must open in the market.
		String pkg = a.getResources().getStringArray(R.array.ad_apps)[0].split("\\|")[1].trim();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals(Uri.parse("market://details?id=" + pkg), ad.getData());
	}

	@Test
	public void socialLinksOpenTheirAppOrElseTheWeb() throws Exception {
		Activity a = start();
		// As on a device: an intent nothing handles throws; only a browser is installed.
		shadowOf(app).checkActivities(true);
		// With only an https handler present, every social entry must fall back to its web link.
		handles("com.example.browser", "https");
		for (int id : new int[] { R.id.ad_facebook, R.id.ad_twitter, R.id.ad_google }) {
			Intent i = click(a, a.findViewById(id));
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("https", i.getData().getScheme());
		}
		// Once something handles the fb scheme, the ad_facebook entry uses it instead of the web.
		handles("com.example.fb", "fb");
		assertEquals("fb", click(a, a.findViewById(R.id.ad_facebook)).getData().getScheme());
	}

	/**
	 * Registers an activity under pkg with a default-category VIEW filter for the scheme. With
	 * checkActivities on, intents of that scheme then resolve instead of throwing.
	 */
	void handles(String pkg, String scheme) throws Exception {
		ComponentName c = new ComponentName(pkg, pkg + ".View");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	@Test
	public void wrongPromoCodeUnlocksNothing() throws Exception {
		Activity a = start();
		a.findViewById(R.id.ad_promo).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("not-the-code");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Config.isPro);
		// A wrong code must not be stored either, and the promo entry must stay visible.
		assertFalse(SettingsHelper.isInApp(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ad_promo).getVisibility());
	}

	@Test
	public void appturboAppUnlocksPro() throws Exception {
		// Without the package installed, the first start neither unlocks pro nor shows a dialog.
		start();
		assertFalse(Config.isPro);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PackageInfo p = new PackageInfo();
		p.packageName = "com.appturbo.appoftheday2015";
		// Installing the package before the next start is enough for that start to detect it,
		// unlock pro, hide the promo entry and confirm in a dialog.
		shadowOf(app.getPackageManager()).installPackage(p);
		Activity a = start();
		assertTrue(Config.isPro);
		assertTrue(SettingsHelper.isInApp(a));
		assertEquals(View.GONE, a.findViewById(R.id.ad_promo).getVisibility());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Promocode activated", shadowOf(d).getTitle().toString());
	}

	@Test
	public void appRaterAsksOnceAfterSevenLaunchesOverThreeDays() throws Exception {
		// Seven launches with no time passing must not prompt.
		for (int i = 0; i < 7; i++)
			start();
		assertEquals(0, rateDialogs());
		// System.currentTimeMillis is the real clock here: move the first launch three days back.
		SharedPreferences p = app.getSharedPreferences("apprater", 0);
		// Subtracting three days (259,200,000 ms) from the stored first-launch time makes the next
		// launch qualify on both count and age.
		p.edit().putLong("date_firstlaunch", p.getLong("date_firstlaunch", 0) - Duration.ofDays(3).toMillis()).commit();
		start();
		assertEquals(1, rateDialogs());
		start();
		// The ninth launch must not prompt again, so the total stays at 1.
		assertEquals(1, rateDialogs());
	}

	@Test
	public void noAdViewWithoutPlayServices() throws Exception {
		app = Host.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		File f = new File(app.getCacheDir(), "in.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real JPEG is written so PhotoActivity can load the image; the test only checks
			// that adLayout gets no child view.
			out.write(JpegCamera.jpeg(64, 48));
		}
		Intent i = new Intent(app, PhotoActivity.class).putExtra("uri", Uri.fromFile(f).toString());
		Activity a = Host.start(i).get();
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.adLayout)).getChildCount());
	}
}
