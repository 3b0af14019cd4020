/*
 * Exercises choosing a music player and sending it media keys. openPicker opens
 * MusicAppListActivity, waits for the picker it starts, and returns the listed package names in
 * row order, leaving the loader, the started intent and the rows for the test. press sends one of
 * the app's button actions as an implicit broadcast, runs the main looper, then lists every
 * broadcast so far that carries a KeyEvent, as target, down or up, and key code.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static android.view.KeyEvent.*;
import static com.pribeza.simplemusicalarm.deskclock.MusicButtonReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.pribeza.simplemusicalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("musicalarm", 0);
	MusicAppListActivity loader;
	Intent started;
	ListView rows;

	/**
	 * Gives the package a launcher activity named pkg.Main, which KEY_MUSIC starts when that
	 * package is chosen.
	 */
	void installLauncher(String pkg) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Opens the loader, then the picker it starts; returns the listed packages. */
	String openPicker() throws Exception {
		loader = Robolectric.setupActivity(MusicAppListActivity.class);
		started = AppStart.waitForStart(shadowOf(loader));
		rows = Robolectric.buildActivity(MusicAppSelectActivity.class, started).setup().get()
				.findViewById(R.id.musicAppsListView);
		String packages = "";
		for (int i = 0; i < rows.getCount(); i++) {
			// Each name is followed by a space, so expected lists end with one too.
			packages += ((AppInfo) rows.getItemAtPosition(i)).packageName + " ";
		}
		return packages;
	}

	@Test
	public void tapOnPlayerStoresItAndClosesPicker() throws Exception {
		AppStart.device();
		// Both players from AppStart.device are listed. Tapping the second stores its package,
		// receiver, label and isSelectMusic, shown here sorted by key through the TreeMap, and the
		// picker finishes.
		assertEquals("org.example.player.one org.example.player.two ", openPicker());
		rows.getChildAt(1).performClick();
		assertEquals("{activityName=org.example.player.two.MediaButtonReceiver, isSelectMusic=true,"
				+ " packageName=org.example.player.two, title=Player Two}",
				new TreeMap<>(prefs.getAll()).toString());
		assertTrue(((Activity) rows.getContext()).isFinishing());
		// The loader finishes once the picker returns to it.
		shadowOf(loader).receiveResult(started, 0, null);
		assertTrue(loader.isFinishing());
	}

	@Test
	public void listsNamedLaunchersOnceButNoExcludedPlayers() throws Exception {
		AppStart.device();
		installLauncher("com.iloen.melon");
		AppStart.installPlayer("com.iloen.melon", "Melon");
		installLauncher("org.example.notes");
		// A package with both a launcher and a media button receiver appears once. A launcher
		// without a receiver is not listed, and neither is a receiver from an excluded package.
		AppStart.installPlayer("com.google.android.youtube", "YouTube");
		assertEquals("com.iloen.melon org.example.player.one org.example.player.two ",
				openPicker());
		rows.getChildAt(0).performClick();
		assertEquals("media keys go to its receiver", "com.iloen.melon.MediaButtonReceiver",
				prefs.getString("activityName", null));
	}

	void choose(String pkg) {
		// Stores a player directly, with a receiver class named pkg.R, so press has a target
		// without going through the picker.
		prefs.edit().putString("packageName", pkg).putString("activityName", pkg + ".R").commit();
	}

	/** Sends the button as the app does; returns the media keys sent so far. */
	String press(String action) {
		Utils.sendImplicitBroadcast(app, new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		String keys = "";
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (key != null) {
				// flattenToShortString shortens a class that starts with its package to
				// package/.Class, as in a.one/.R below.
				keys += sent.getComponent().flattenToShortString() + (key.getAction() == ACTION_DOWN
						? " down " : " up ") + key.getKeyCode() + ",";
			}
		}
		return keys;
	}

	@Test
	public void stopSendsStopKeyDownThenUpToChosenPlayer() {
		choose("a.one");
		// Stop sends a down event, then an up event, of KEYCODE_MEDIA_STOP to the stored receiver.
		assertEquals("a.one/.R down " + KEYCODE_MEDIA_STOP + ",a.one/.R up " + KEYCODE_MEDIA_STOP
				+ ",", press(KEY_STOP));
	}

	@Test
	public void stopPausesTwoPlayersInstead() {
		// For these two packages the last key sent is play/pause rather than stop.
		for (String pkg : new String[] {"com.mnet.app", "com.evonit.mymusicon"}) {
			choose(pkg);
			assertTrue(press(KEY_STOP).endsWith(" up " + KEYCODE_MEDIA_PLAY_PAUSE + ","));
		}
	}

	@Test
	public void musicOpensPlayerElseAPickerThatStaysOpen() throws Exception {
		installLauncher("a.one");
		choose("a.one");
		press(KEY_MUSIC);
		assertEquals("a.one.Main",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		choose("a.two");
		press(KEY_MUSIC);
		// With no cached list, the music button goes through the loader. The loop builds each
		// started activity in turn until none follows, and the last one must be the picker, still
		// open.
		MusicAppListActivity.mMusicAppslist = null; // none yet if the intro skipped the list
		Activity shown = null;
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null;
				i = AppStart.waitForStart(shadowOf(shown))) {
			shown = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
					.asSubclass(Activity.class), i).setup().get();
		}
		assertTrue("the picker closes at once",
				shown instanceof MusicAppSelectActivity && !shown.isFinishing());
	}
}
