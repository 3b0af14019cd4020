package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pribeza.simplemusicalarm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the music-app list on a worker thread, then opens MusicAppSelectActivity. The static
 * mMusicAppslist is how the list reaches that screen, and it is replaced on each onCreate.
 */
public class MusicAppListActivity extends Activity {
	private List<ResolveInfo> mPlayerList = null; // System List
	private List<ResolveInfo> mAllApps = null; // All App List
	private Intent mMainIntent = new Intent(Intent.ACTION_MAIN, null);
	private ListView mAppListView = null;

	private RelativeLayout mProgressRelativeLayout = null;
	static final int ICON_SIZE = 80;
	public static ArrayList<AppInfo> mMusicAppslist;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_app_list);

		mMusicAppslist = new ArrayList<AppInfo>();

		 new DataThread().start();
	}

	/**
	 * Finishes on any result from the select screen, which returns control to IntroActivity's
	 * SELECT_MUSIC_APP case.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		finish();
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * First pass keeps launcher entries of three fixed packages. Second pass adds media-button
	 * receivers whose package is not yet listed, and gives a fixed package's entry its receiver
	 * as activityName, where MusicButtonReceiver sends the media keys. Its bound of size() - 1
	 * leaves out the last entry, which getMusicAppsInfoList always fills with the hand-built
	 * com.android.music record.
	 */
	public void setMusicAppList() {
		final PackageManager pm = getPackageManager();

		// 시스템을 제외한 음악 플레이어를 얻어옴
		mPlayerList = getMusicAppsInfoList(pm);

		// 전체 리스트 만들기
		mMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// mMainIntent is a field, but Intent categories form a set, so adding LAUNCHER on every
		// call does not duplicate it.
		mAllApps = pm.queryIntentActivities(mMainIntent, 0);

		for (int i = 0; i < mAllApps.size(); i++) {
			ResolveInfo info = mAllApps.get(i);
			AppInfo application = new AppInfo();

			application.iconBitmap =
					createIconBitmap(info.activityInfo.loadIcon(pm));
			application.title = info.activityInfo.loadLabel(pm);
			application.packageName = info.activityInfo.packageName;
			application.activityName = info.activityInfo.name;

			if (application.packageName.equals("com.iloen.melon") ||
					application.packageName.equals("com.soribada.android") ||
					application.packageName.equals("jp.tom016.flipf")) {
				mMusicAppslist.add(application);
			}
		}

		int launcherCount = mMusicAppslist.size();
		// 가져온 시스템의 모든 프로그램에서 음악 목록을 따로 만들기...
		for (int i = 0; i < mPlayerList.size() - 1; i++) {
			ResolveInfo info = mPlayerList.get(i);
			boolean isPut = false;

			// New entries join mMusicAppslist, so a package with several receivers is still listed
			// only once.
			for (int j = 0; j < mMusicAppslist.size(); j++) {
				AppInfo tempInfo = mMusicAppslist.get(j);

				if (info.activityInfo.packageName.equals(tempInfo.packageName)) {
					// A named package's launcher entry takes its receiver, which gets the media keys.
					if (j < launcherCount) {
						tempInfo.activityName = info.activityInfo.name;
					}
					isPut = true;
					break;
				}
			}

			// System에서 가져온 정보를 추가
			if (!isPut) {
				AppInfo application = new AppInfo();

				application.iconBitmap =
						createIconBitmap(info.activityInfo.loadIcon(pm));
				application.title = info.activityInfo.loadLabel(pm);
				application.packageName = info.activityInfo.packageName;
				application.activityName = info.activityInfo.name;

				mMusicAppslist.add(application);
			}
		}
	}

	/**
	 * Draws any drawable scaled into an 80×80 ARGB_8888 bitmap, 80 × 80 × 4 = 25,600 bytes per
	 * icon.
	 */
	private Bitmap createIconBitmap(Drawable icon) {
		// 생성된 아이콘 사이즈 조정
		final int IMG_WIDTH=ICON_SIZE;
		final int IMG_HEIGHT=ICON_SIZE;
		final Bitmap imgBitmap = Bitmap.createBitmap(IMG_WIDTH, IMG_HEIGHT,
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(imgBitmap);
		icon.setBounds(0, 0, IMG_WIDTH, IMG_HEIGHT);

		icon.draw(canvas);

		return imgBitmap;
	}

	/**
	 * Package queries and icon drawing run here, off the main thread, before the selection screen
	 * opens.
	 */
	class DataThread extends Thread {
		@Override
		public void run() {
			setMusicAppList();

			Intent intent = new Intent(MusicAppListActivity.this, MusicAppSelectActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Returns media-button receivers minus the excluded packages, with a hand-built
	 * com.android.music entry always appended last.
	 */
	public List<ResolveInfo> getMusicAppsInfoList(PackageManager pm) {

		// 시스템에 음악과 관련된 broadcast event를 받는 것 만들기
		List<ResolveInfo> packages = pm.
				queryBroadcastReceivers(new Intent(Intent.
								ACTION_MEDIA_BUTTON),
						PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);

		// these are forbidden packages
		// 제외할 리스트 정의
		ArrayList<String> exceptList = new ArrayList<String>();
		exceptList.add("com.google.android.videos");
		exceptList.add("com.vlingo.midas");
		exceptList.add("com.sec.android.app.mv.player");
		exceptList.add("com.sec.android.mmapp");
		exceptList.add("com.sec.android.automotive.drivelink");
		exceptList.add("com.sec.android.app.storycam");
		exceptList.add("com.sec.android.app.mediasync");
		exceptList.add("com.sec.android.app.videoplayer");
		exceptList.add("com.sec.android.app.ve");
		exceptList.add("com.sec.android.app.soundplayer");
		exceptList.add("com.sec.android.app.voicerecorder");
		exceptList.add("com.sec.android.app.voicenote");

		exceptList.add("com.dailymotion.dailymotion");
		exceptList.add("com.android.chrome");
		exceptList.add("com.google.android.apps.magazines");
		exceptList.add("com.google.android.youtube");

		ArrayList<ResolveInfo> returnList = new ArrayList<ResolveInfo>();

		for (Iterator<ResolveInfo> iterator = packages.iterator(); iterator.hasNext();) {
			ResolveInfo info = iterator.next();

			// The match is on package name, so every receiver of an excluded package is dropped.
			if (!exceptList.contains(info.activityInfo.packageName)) {
				returnList.add(info);
			}
		}

		// music app 추가 (simple을 위해 추가)
		ResolveInfo info = new ResolveInfo();

		// This record carries only a package and class name.
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.music";
		info.activityInfo.name = "com.android.music.MediaButtonIntentReceiver";
		returnList.add(info);

		return returnList;
	}
}
