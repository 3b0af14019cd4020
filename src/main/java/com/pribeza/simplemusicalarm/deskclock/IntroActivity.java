/*
 * Runs the launch sequence of permission and setup screens before MainActivity opens. On Android M
 * and later it checks, in turn, the write-system-settings permission, external-storage read,
 * draw-over-other-apps, and the "isSelectMusic" flag in the "musicalarm" preferences. Each screen
 * returns through onActivityResult or onRequestPermissionsResult, which re-checks and moves on,
 * and any refusal ends the activity. Once every check passes, an interstitial ad is shown; its
 * close or failure opens MainActivity with request code START, and that activity's return finishes
 * this one.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.admixer.AdInfo;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;
import com.pribeza.simplemusicalarm.R;

public class IntroActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult; START marks the
	 * MainActivity launch, whose return closes this screen.
	 */
	public static final int START = 0;
	public static final int WRITE_SETTING = 1;		// 시스템 설정 관련 권한 요청 변수
	public static final int OVERLAY_SETTING = 2;			// 시스템 설정 관련 권한 요청 변수
	public static final int SELECT_MUSIC_APP = 3;			// 음악 플레이어 선택
	/**
	 * Used only with requestPermissions, whose answer arrives in onRequestPermissionsResult, so
	 * sharing the value 1 with WRITE_SETTING does not mix the two callbacks.
	 */
	public static final int READ_EXTERNAL_STORAGE_PERMMISSION = 1;

	/**
	 * Button handler for the in-app permission notice: it hides the notice and opens the system
	 * write-settings screen for this package, which reports back as WRITE_SETTING.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			findViewById(R.id.permission_layout).setVisibility(View.GONE);

			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, WRITE_SETTING);
		}
	};

	/**
	 * Static alarm read by dismiss and deleteSimpleAlarm; both dereference its id, so it must be
	 * set before the dialog's button runs.
	 */
	public static Alarm mAlarm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(IntroActivity.this)) {
				// 설정 정보를 변경할 수 있는 권한이 있는 경우
				// 파일 접근 권환 체크 여부 확인
				if(ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_DENIED){
					// 접근 권한 요청
					ActivityCompat.requestPermissions(IntroActivity.this,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							READ_EXTERNAL_STORAGE_PERMMISSION);
				}else{
					// 접근 권한이 있는 경우
					SharedPreferences settings = getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

					// Here the music-app choice is checked before the overlay permission, while
					// the callback paths check the overlay first.
					if(!settings.getBoolean("isSelectMusic", false)) {
						Intent intent = new Intent(this, MusicAppListActivity.class);
						startActivityForResult(intent, SELECT_MUSIC_APP);
					} else {
						if (!Settings.canDrawOverlays(this)) { // 오버레이가 사용이 가능한지 체크
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + getPackageName()));

							startActivityForResult(intent, OVERLAY_SETTING); // 오버레이 사용
						} else { // 오버레이가 사용이 가능한 상태인 경우
							addInterstitialAdView(); // 그냥 앱 시작
						}
					}
				}
			} else {
				// 시간 설정 정보를 변경할 수 없는 경우
				initializeMusicSetting();

				// The preferences were just reset, so the music app is asked for again later. When
				// the locale's display language is the Korean name, the explanation layout is
				// shown and its button opens the settings screen; otherwise the screen opens
				// directly.
				if(getResources().getConfiguration().locale.getDisplayLanguage().equals("한국어")){
					findViewById(R.id.permission_layout).setVisibility(View.VISIBLE);

					findViewById(R.id.button_permission_confirm)
							.setOnClickListener(mOnClickListener);
				} else {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));

					startActivityForResult(intent, WRITE_SETTING);
				}
			}
		} else {
			// Before Android M there are no runtime permission screens in this flow, so only the
			// music-app choice is checked before the ad.
			SharedPreferences settings = getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

			if(!settings.getBoolean("isSelectMusic", false)){
				Intent intent = new Intent(IntroActivity.this, MusicAppListActivity.class);
				startActivityForResult(intent, SELECT_MUSIC_APP);
			}else{
				addInterstitialAdView();
			}
		}
	}

	/**
	 * Resets "musicalarm" to placeholders: "music" for the chosen-app fields, isSelectMusic false
	 * so the chooser appears again, and -1 for simpleAlarm and stopAlarm, the value
	 * deleteSimpleAlarm also uses as its default. commit writes synchronously.
	 */
	public void initializeMusicSetting() {
		SharedPreferences mPowerDataConfig;
		SharedPreferences.Editor editor;

		mPowerDataConfig = getSharedPreferences("musicalarm", Context.MODE_PRIVATE); //프리퍼런스 생성

		editor = mPowerDataConfig.edit();
		editor.putString("title", "music");
		editor.putString("packageName", "music");
		editor.putString("activityName", "music");
		editor.putBoolean("isSelectMusic", false);
		editor.putInt("simpleAlarm", -1);
		editor.putInt("stopAlarm", -1);
		editor.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Blocks the calling thread for one second; DataThread calls it off the main thread.
	 */
	private void initData() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the storage request is handled; an empty grantResults, which arrives when the
		// request is cancelled, counts as a refusal and closes the activity.
		if(requestCode == READ_EXTERNAL_STORAGE_PERMMISSION){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				// 권한 요청 승낙
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));

						startActivityForResult(intent, OVERLAY_SETTING); // 재확인
					} else {
						SharedPreferences settings = getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

						if(!settings.getBoolean("isSelectMusic", false)) {
							Intent intent = new Intent(this, MusicAppListActivity.class);
							startActivityForResult(intent, SELECT_MUSIC_APP);
						} else {
							addInterstitialAdView();
						}
					}
				}
			}else{
				// 권한 요청 거부
				finish();
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// MainActivity has returned, so the intro closes instead of being shown again.
			case START:
				finish();
				break;
			// Back from the write-settings screen: a refusal ends the activity; otherwise storage,
			// overlay, music app and ad follow in that order.
			case WRITE_SETTING:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.System.canWrite(IntroActivity.this)) { // 시간 설정을 변경할 수 없으면
						finish();
					} else { // 변경할 수 있으면
						// 파일 접근 권한 체크 여부 확인
						if(ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
								== PackageManager.PERMISSION_DENIED){
							ActivityCompat.requestPermissions(IntroActivity.this,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
									READ_EXTERNAL_STORAGE_PERMMISSION);
						} else {
							/********
							 * 다른 앱 위에 그리기 설정 추가
							 * *******/
							if (!Settings.canDrawOverlays(this)) {
								Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
										Uri.parse("package:" + getPackageName()));

								startActivityForResult(intent, OVERLAY_SETTING);
							} else {
								SharedPreferences settings = getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

								if(!settings.getBoolean("isSelectMusic", false)) {
									Intent intent = new Intent(this, MusicAppListActivity.class);
									startActivityForResult(intent, SELECT_MUSIC_APP);
								} else {
									addInterstitialAdView();
								}
							}
						}
					}
				}
				break;
			// Back from the overlay screen; a refusal ends the activity.
			case OVERLAY_SETTING:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						finish();
					} else {
						SharedPreferences settings = getSharedPreferences("musicalarm", Context.MODE_PRIVATE);

						if(!settings.getBoolean("isSelectMusic", false)) {
							Intent intent = new Intent(this, MusicAppListActivity.class);
							startActivityForResult(intent, SELECT_MUSIC_APP);
						} else {
							addInterstitialAdView();
						}
					}
				}
				break;
			// The chooser's result is ignored; MainActivity opens next without the ad, and its
			// return lands in START.
			case SELECT_MUSIC_APP:
				startActivityForResult(new Intent(this, MainActivity.class), START);
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the same dialog for every id; its button deletes the simple alarm, stops the
		// alert and closes the activity.
		return new AlertDialog.Builder(IntroActivity.this)
				.setIcon(R.drawable.ic_launcher_alarmclock)
				.setTitle(R.string.default_label)
				.setPositiveButton(R.string.alarm_alert_dismiss_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int btn) {
								deleteSimpleAlarm();
								dismiss(false);

								finish();
							}
						}).create();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Cancels the notification posted under the alarm's id, stops the alert service by its action
	 * string, calls Alarms.setNextAlert and closes the activity.
	 */
	private void dismiss(boolean killed) {
		//// stop alarm

		getNotificationManager().cancel(mAlarm.id);

		// Stop the service.
		stopService(new Intent("com.pribeza.simplemusicalarm.deskclock.ALARM_ALERT"));

		Alarms.setNextAlert(getApplicationContext());

		finish();
	}

	private void deleteSimpleAlarm() {
		SharedPreferences.Editor editor;
		SharedPreferences mPowerDataConfig;
		int id;

		mPowerDataConfig = getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
		id = mPowerDataConfig.getInt("simpleAlarm", -1);		// id를 가져옴
		editor = mPowerDataConfig.edit();
		// Acts only when this alarm is the one stored as simpleAlarm. With simpleAlarm 7 and
		// mAlarm.id 7, the key goes back to -1, alarm 7 is deleted and Utils.initEndTime runs;
		// with any other id, nothing is written.
		if(mAlarm.id == id) {
			editor.putInt("simpleAlarm", -1);
			editor.commit();
			Alarms.deleteAlarm(IntroActivity.this, id);		// 기존 알람을 해제
			Utils.initEndTime(IntroActivity.this);
		}
	}

	/**
	 * Both the ad's close and its failure open MainActivity with START, so the intro finishes once
	 * MainActivity returns; the other callbacks do nothing.
	 */
	void addInterstitialAdView() {

		boolean testMode = true;

		AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);

		adInfo.setInterstitialTimeout(5);
		adInfo.setTestMode(testMode);

		/**
		 * Create a new {@link InterstitialAd}.
		 */
		InterstitialAd interstitialAd = new InterstitialAd(this);

		interstitialAd.setAdInfo(adInfo, this);

		interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialAdFailedToReceive(int errorCode, String msg, InterstitialAd ad) {
				startActivityForResult(new Intent(IntroActivity.this, MainActivity.class), START);
			}

			@Override
			public void onInterstitialAdReceived(String msg, InterstitialAd ad) {
			}

			@Override
			public void onLeftClicked(String msg, InterstitialAd ad) {
			}

			@Override
			public void onRightClicked(String msg, InterstitialAd ad) {

			}

			@Override
			public void onInterstitialAdClosed(InterstitialAd ad) {
				startActivityForResult(new Intent(IntroActivity.this, MainActivity.class), START);
			}

			@Override
			public void onInterstitialAdShown(String msg, InterstitialAd ad) {
			}
		});

		interstitialAd.startInterstitial();
	}

	/**
	 * Worker that waits one second through initData and then opens MainActivity with START.
	 */
	class DataThread extends Thread {
		@Override
		public void run() {
			initData();

			startActivityForResult(new Intent(IntroActivity.this, MainActivity.class), START);
		}
	}

}
