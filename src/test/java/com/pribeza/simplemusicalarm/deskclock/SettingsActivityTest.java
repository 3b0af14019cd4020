/*
 * Robolectric tests for the settings screen: each test gets a resumed SettingsActivity and its
 * musicalarm preferences, taps rows through tap(), and checks the stored value, the summary or the
 * dialog. The volume tests give Robolectric's MediaPlayer shadow media info for the preview tone
 * so it can play. They then check the level saved by the positive button, and that the preview
 * player ends when the screen is destroyed.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pribeza.simplemusicalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Built per test instance, so each test starts with a fresh, resumed screen.
	 */
	ActivityController<SettingsActivity> controller =
			Robolectric.buildActivity(SettingsActivity.class).setup();
	SettingsActivity settings = controller.get();
	SharedPreferences prefs = settings.getSharedPreferences("musicalarm", 0);

	/** Taps the preference's row; returns the latest dialog. */
	AlertDialog tap(String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by the preference object itself rather than by a fixed position in
			// the list.
			if (list.getItemAtPosition(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// Idles so the dialog the click opens is showing before the latest one is read; for a
		// checkbox row the returned dialog is not used.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void volumeDialogStoresLevelOnDone() {
		// The tone the dialog previews, known to Robolectric's player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The volume row opens a dialog that previews the default alarm tone; the media info
		// registered above lets the player load that tone.
		AlertDialog dialog = tap("volume");
		((SeekBar) dialog.findViewById(R.id.SeekBar01)).setProgress(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, prefs.getInt("volume", -1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void closingScreenWithVolumeDialogOpenReleasesPreview() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the dialog creates so its state can still be checked after the
		// screen is gone.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		tap("volume");
		assertTrue(player[0].isPlaying());
		// Destroying the screen with the dialog still open must release the preview, leaving the
		// player in the END state.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
	}

	@Test
	public void fadeInStoresItsState() {
		tap("volume_fade_in");
		// The first tap turns fade-in on, and a new SettingsActivity shows the checkbox ticked
		// from the stored value.
		assertTrue(prefs.getBoolean("volume_fade_in", false));
		assertTrue(((CheckBoxPreference) Robolectric.setupActivity(SettingsActivity.class)
				.findPreference("volume_fade_in")).isChecked());
		tap("volume_fade_in");
		// Each getBoolean default is the opposite of the expected value, so a missing key fails
		// the assertion.
		assertFalse(prefs.getBoolean("volume_fade_in", true));
	}

	@Test
	public void snoozeSummaryShowsChosenEntry() {
		assertEquals("10 minutes", settings.findPreference("snooze_duration").getSummary());
		// Item 3 of the snooze list is the 20-minute entry, and the summary follows the stored
		// choice.
		tap("snooze_duration").getListView().performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20 minutes", settings.findPreference("snooze_duration").getSummary());
	}
}
