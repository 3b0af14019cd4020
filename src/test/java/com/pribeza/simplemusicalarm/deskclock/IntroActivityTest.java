/*
 * Walks IntroActivity through its startup steps: the music player pick, the overlay and
 * write-settings screens, the storage permission, and then MainActivity. next takes the activity
 * the intro started for a result and checks its request code and target. back returns a result so
 * the intro moves on.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.provider.Settings.*;
import static com.pribeza.simplemusicalarm.deskclock.IntroActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.view.View;

import com.pribeza.simplemusicalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("musicalarm", 0);
	IntroActivity intro;
	static final String PKG = "com.pribeza.simplemusicalarm";

	void start() {
		intro = Robolectric.setupActivity(IntroActivity.class);
	}

	/** Checks the screen opened next: its class, or action and package. */
	Intent next(int requestCode, String screen) {
		IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
		Intent i = started.intent;
		assertEquals(requestCode, started.requestCode);
		// Explicit intents are compared by short class name, and settings screens by action plus
		// the package in their data URI.
		assertEquals(screen, i.getComponent() != null ? i.getComponent().getShortClassName()
				: i.getAction() + " " + i.getData().getSchemeSpecificPart());
		return i;
	}

	void back(Intent started) {
		// Each result comes back as 0, canceled, so what happens next depends only on the state
		// the test sets before calling back.
		shadowOf(intro).receiveResult(started, 0, null);
	}

	void canWrite(boolean allowed) {
		// Sets the write-settings app op for this uid and package, which decides whether the intro
		// opens the write-settings screen.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS,
				Process.myUid(), PKG, allowed ? MODE_ALLOWED : MODE_ERRORED);
	}

	@Test
	public void firstRunPicksPlayerThenMainThenEnds() {
		AppStart.device();
		start();
		// With no player chosen yet, the picker comes first and MainActivity second; the intro
		// finishes only after MainActivity returns.
		back(next(SELECT_MUSIC_APP, ".deskclock.MusicAppListActivity"));
		Intent main = next(START, ".deskclock.MainActivity");
		assertFalse(intro.isFinishing());
		back(main);
		assertTrue(intro.isFinishing());
	}

	@Test
	public void chosenPlayerAsksOverlayThenPassesFailedAd() {
		AppStart.device();
		ShadowSettings.setCanDrawOverlays(false);
		prefs.edit().putBoolean("isSelectMusic", true).commit();
		start();
		// Overlay permission is granted before the result returns, so the intro goes on to
		// MainActivity.
		ShadowSettings.setCanDrawOverlays(true);
		back(next(OVERLAY_SETTING, ACTION_MANAGE_OVERLAY_PERMISSION + " " + PKG));
		next(START, ".deskclock.MainActivity");
	}

	@Test
	public void noWriteSettingsResetsPlayerThenStorageRefusalCloses() {
		AppStart.device();
		shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
		prefs.edit().putBoolean("isSelectMusic", true).commit();
		canWrite(false);
		start();
		// Without write-settings permission, a stored player choice is reset to the package value
		// "music" and isSelectMusic is cleared before any screen opens.
		assertEquals("music", prefs.getString("packageName", null));
		assertFalse(prefs.getBoolean("isSelectMusic", true));
		canWrite(true);
		back(next(WRITE_SETTING, ACTION_MANAGE_WRITE_SETTINGS + " " + PKG));
		assertEquals(READ_EXTERNAL_STORAGE,
				shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 1 with result -1, a denial of storage, makes the intro finish.
		intro.onRequestPermissionsResult(1, new String[] {READ_EXTERNAL_STORAGE}, new int[] {-1});
		assertTrue(intro.isFinishing());
	}

	@Test
	public void writeSettingsStillMissingCloses() {
		canWrite(false);
		start();
		back(next(WRITE_SETTING, ACTION_MANAGE_WRITE_SETTINGS + " " + PKG));
		assertTrue(intro.isFinishing());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanDeviceExplainsBeforeTheSystemScreen() {
		// Under the ko locale the intro first shows its own explanation panel and opens the system
		// screen only after the confirm button hides it.
		canWrite(false);
		start();
		View panel = intro.findViewById(R.id.permission_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNull(shadowOf(intro).getNextStartedActivityForResult());
		intro.findViewById(R.id.button_permission_confirm).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		next(WRITE_SETTING, ACTION_MANAGE_WRITE_SETTINGS + " " + PKG);
	}
}
