/*
 * Hosts the main screen: a toolbar whose home button opens a navigation drawer, a ViewPager of
 * three alarm fragments linked to a TabLayout, and a banner ad. onCreate builds the views first
 * and the ad second. The back key is handled here: a counter in the "information" preferences
 * decides whether the app closes at once or shows a rating prompt first.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.pribeza.simplemusicalarm.R;
import com.pribeza.simplemusicalarm.deskclock.adapter.AlarmFragmentPagerAdapter;
import com.pribeza.simplemusicalarm.deskclock.fragment.AlarmClockFragment;
import com.pribeza.simplemusicalarm.deskclock.fragment.MusicTimerStandardFragment;
import com.pribeza.simplemusicalarm.deskclock.fragment.MusicTimerStopFragment;

public class MainActivity extends AppCompatActivity {
	private AlarmFragmentPagerAdapter mAdapter;
	private DrawerLayout mDrawerLayout;

	/**
	 * Every choice closes the drawer, and returning true marks the item as selected, unknown ids
	 * included. No-ad opens a store page, settings opens SettingsActivity, and recommend shares
	 * text with the store link appended through a chooser.
	 */
	private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
			new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {
					switch(menuItem.getItemId()) {
						case R.id.nav_no_ad:
							Uri uri = Uri.parse("market://details?id=com.pribeza.simplemusicalarmp");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							break;
						case R.id.nav_setting:
							startActivity(new Intent(MainActivity.this, SettingsActivity.class));
							break;
						case R.id.nav_recommend:
							String message = getText(R.string.message_text)
									+ "\nhttps://play.google.com/store/apps/details?id=com.pribeza.simplemusicalarm";

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							shareIntent.setType("text/plain");
							startActivity(Intent.createChooser(shareIntent, getText(R.string.recommend)));
							break;
						default:
							break;
					}

					mDrawerLayout.closeDrawer(GravityCompat.START);

					return true;
				}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initView();
		initAdView();
	}

	/**
	 * getSupportActionBar returns the toolbar only after setSupportActionBar has run. Fragments
	 * are added in the order simple, clock, stop, and setupWithViewPager builds the tabs from that
	 * adapter.
	 */
	private void initView() {
		// Get Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.alarm_list_title);

		// Attach Toolbar
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Add Navigation View Selected Listener
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		mAdapter = new AlarmFragmentPagerAdapter(getSupportFragmentManager());
		mAdapter.addFragment(getString(R.string.simple), new MusicTimerStandardFragment());
		mAdapter.addFragment(getString(R.string.clock), new AlarmClockFragment());
		mAdapter.addFragment(getString(R.string.stop), new MusicTimerStopFragment());

		viewPager.setAdapter(mAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * The banner is created in code and appended to the RelativeLayout ad_layout, which
	 * activity_main must contain for this to work.
	 */
	private void initAdView() {
		AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);
		adInfo.setDefaultAdTime(0);
		adInfo.setMaxRetryCountInSlot(-1);

		// Create a new ad view.
		AdView adView = new AdView(this);

		adView.setAdInfo(adInfo, this);
		adView.setAlwaysShowAdView(true);

		((RelativeLayout) findViewById(R.id.ad_layout)).addView(adView);
	}

	/**
	 * Only the home button has work to do, opening the drawer; true is returned for every item, so
	 * none reaches the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				mDrawerLayout.openDrawer(GravityCompat.START);
				return true;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences mPowerDataConfig =
					getSharedPreferences("information",
							Context.MODE_PRIVATE);

			// Counts exits, with 0 when the key is missing. Unless the value is 3, it stores the
			// value plus one and finishes. Starting from 0, back presses read 0, 1 and 2 and close
			// at once; the fourth reads 3 and shows the rating dialog instead.
			int firstStart = mPowerDataConfig.getInt("information", 0);

			Log.i(">>>>>>>>>>>>>>>>>>> onKeyDown firstStart " + firstStart);

			if(firstStart == 3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_launcher_alarmclock);
				builder.setTitle(R.string.information_title);
				builder.setMessage(getString(R.string.information_text));
				// Opens the store page and raises the count to 4, so from then on the value only
				// grows past 3 and the prompt stops; the activity stays open.
				builder.setPositiveButton(R.string.dialog_star,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.pribeza.simplemusicalarm"));

								startActivity(intent);
								SharedPreferences mPowerDataConfig =
										getSharedPreferences("information",
												Context.MODE_PRIVATE);

								int firstStart = mPowerDataConfig.getInt("information", 0);

								SharedPreferences.Editor mEditor = mPowerDataConfig.edit();

								mEditor.putInt("information", ++firstStart);
								mEditor.apply();
							}
						});
				// Sets the count back to 0 and closes, so the prompt appears again on the fourth
				// exit after this one.
				builder.setNeutralButton(R.string.dialog_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences mPowerDataConfig =
										getSharedPreferences("information",
												Context.MODE_PRIVATE);

								SharedPreferences.Editor mEditor = mPowerDataConfig.edit();
								mEditor.putInt("information", 0);

								mEditor.apply();

								finish(); // 종료
							}
						});
				// Re-reads the stored value rather than reusing the one read above; commit writes
				// it synchronously before finish.
				builder.setNegativeButton(R.string.dialog_end,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences mPowerDataConfig =
										getSharedPreferences("information",
												Context.MODE_PRIVATE);

								int firstStart = mPowerDataConfig.getInt("information", 0);

								SharedPreferences.Editor mEditor = mPowerDataConfig.edit();
								// Stores 4 and closes the app, as the back press meant.
								mEditor.putInt("information", ++firstStart);
								mEditor.commit();

								finish(); // 종료
							}
						});

				builder.create().show();
			} else {
				//////// 앱 종료를 위한 preference /////////////
				SharedPreferences.Editor mEditor = mPowerDataConfig.edit();

				// commit writes the count synchronously before finish closes the activity.
				mEditor.putInt("information", ++firstStart);
				mEditor.commit();

				finish();
			}

			// The back key is consumed in both branches, so the default back handling never runs
			// for it.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
