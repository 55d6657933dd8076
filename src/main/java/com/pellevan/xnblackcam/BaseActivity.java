/*
 * Base activity for screens with a side drawer: it wires the drawer menu, handles promo-code entry
 * and the partner unlock check, and reports start and stop to AnalyticsHelper. Subclasses call
 * init after setContentView, because init looks up the drawer and menu views by id. The title and
 * slidemenu views are optional, but the layout must contain the drawer and every other menu item.
 */
package com.pellevan.xnblackcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class BaseActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * initAds wires the menu before initPromo decides whether the promo entry stays visible, and
	 * the drawer opens by itself only on the first run.
	 */
	protected void init() {
		
		initAds();
		initPromo();
		AppRater.app_launched(this);

		if (SettingsHelper.isFirstTime(this)) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.openDrawer(Gravity.LEFT);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart and onStop report to analytics in pairs; onStop reports before calling super.
		AnalyticsHelper.onStart(this);		
	}
	
	@Override
	protected void onStop() {
		AnalyticsHelper.onStop(this);		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Config.isPro is static and is only ever set to true here, so once set it lasts for the
	 * process; the stored inapp flag is checked first, then the partner apps.
	 */
	private void initPromo() {
		if (!Config.isPro) {
			Config.isPro = SettingsHelper.isInApp(this);
		}
		
		// The return value is not used; the call may set Config.isPro and show a dialog.
		AppturboTools.checkAppturbo(this);
	
		//promocode	
		if (!Config.isPro) {
			// Free users get a promo-code dialog on this menu item, and pro users have the item
			// hidden.
			if (findViewById(R.id.ad_promo) != null) {
				findViewById(R.id.ad_promo).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						final EditText input = new EditText(BaseActivity.this);
						AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this)
								.setTitle("Promo code")
								.setMessage("Please enter a promo code")
								.setView(input)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Editable Value = input.getText();
												// The input is lower-cased and then trimmed, and the
												// result is compared, ignoring case, against the one
												// accepted code.
												String s = Value.toString().toLowerCase(Locale.ENGLISH);
	
												// promo :)
												if (s.trim().equalsIgnoreCase("promo-code-placeholder")) {
													enablePromoCode();
												}
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
	
					}
				});
			}
		} else {
			if (findViewById(R.id.ad_promo) != null) {
				findViewById(R.id.ad_promo).setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * Stores the same inapp preference key that checkAppturbo writes, then turns on Config.isPro
	 * for this process and hides the promo entry.
	 */
	private void enablePromoCode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("inapp", true);
		editor.commit();		 
		Config.isPro = true;
		findViewById(R.id.ad_promo).setVisibility(View.GONE);
		 
		Toast.makeText(this, "Promo code activated", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wires the drawer menu entries; title and slidemenu only open the drawer and may be missing
	 * from a layout.
	 */
	private void initAds()
    {
		//slider menu
		if (findViewById(R.id.title) != null) {
			findViewById(R.id.title).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {			
					DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
					drawer.openDrawer(Gravity.LEFT);
				}
			});
		}
		if (findViewById(R.id.slidemenu) != null) {
			findViewById(R.id.slidemenu).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {			
					DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
					drawer.openDrawer(Gravity.LEFT);
				}
			});
		}

		((MyTextView)findViewById(R.id.ad_rate)).setBold();
		((MyTextView)findViewById(R.id.ad_promo)).setBold();
		((MyTextView)findViewById(R.id.ad_contact)).setBold();
		((MyTextView)findViewById(R.id.ad_tell)).setBold();
		
		// slide menu
		findViewById(R.id.ad_tell).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				AnalyticsHelper.sendEvent(BaseActivity.this, "UX", "friend_link_info");
				// Shares a plain-text recommendation with the store url through the system
				// chooser.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "I've been using BlackCam and i think you might like it. Check out this awesome app \n" + Config.marketUrlLink(
						BaseActivity.this));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out BlackCam");
				startActivity(Intent.createChooser(emailIntent, "Tell a friend..."));
			}
		});

		findViewById(R.id.ad_rate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Config.marketLink(BaseActivity.this));
				if (goToMarket != null) {
					startActivity(goToMarket);
				}
			}
		});

		findViewById(R.id.ad_contact).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fills in the support address and subject, and the chooser lets the user pick a
				// mail app.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				String[] sendTo = { "contact@samplestudio.example" };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sendTo);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BlackCam Support");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});

		findViewById(R.id.ad_facebook).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendEvent(BaseActivity.this, "UX", "link_facebook");
				// Tries the social app's own uri scheme first; if no activity handles it,
				// startActivity throws and the web page opens instead.
				try {
					BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://www.facebook.com/samplestudio")));
				} catch (Exception e) {
					// If Facebook application is not installed, use the web
					// browser
					BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/samplestudio")));
				}
			}
		});

		findViewById(R.id.ad_twitter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendEvent(BaseActivity.this, "UX", "link_twitter");
				// Same fallback as above: the app scheme first, then the web page.
				try {
					BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("twitter://twitter.com/samplestudio")));
				} catch (Exception e) {
					// If Twitter application is not installed, use the web
					// browser
					BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/samplestudio")));
				}
			}
		});

		findViewById(R.id.ad_google).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendEvent(BaseActivity.this, "UX", "link_google");
				// This link goes straight to the web page, with no app scheme tried first.
				BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/+samplestudio/posts")));
			}
		});

		((AdListView)findViewById(R.id.adListView)).setOnActionClickListener(new AdListView.OnActionClickListener() {
			@Override
			public void onStartIntent(String action, Intent intent) {
				// Each ad action is logged with an ad_ prefix before its intent starts.
				AnalyticsHelper.sendEvent(BaseActivity.this, "UX", "ad_" + action);
				BaseActivity.this.startActivity(intent);
			}
		});
    }

}
