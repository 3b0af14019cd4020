/*
 * Shows the music apps gathered by MusicAppListActivity in a ListView through MusicAppsAdapter,
 * and closes at once if that static list was never built.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pribeza.simplemusicalarm.R;

public class MusicAppSelectActivity extends Activity {
	private ListView appListView = null;
	private ListAdapter listAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.music_app_select);
		setTitle(R.string.select_music_app);

		appListView = (ListView) findViewById(R.id.musicAppsListView);

		// 획득한 가용한 music app list로 어댑터 생성 및 view 연결시켜줌
		if(MusicAppListActivity.mMusicAppslist != null) {
			// The list is shared through a static field that is filled only when
			// MusicAppListActivity.onCreate has run in this process.
			listAdapter = new MusicAppsAdapter(this, MusicAppListActivity.mMusicAppslist);
			appListView.setAdapter(listAdapter);
		} else {
			finish();
		}
	}
}
