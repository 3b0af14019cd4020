/*
 * Starts the AlarmKlaxon service with an alarm in its intent and checks what it does with sound.
 * The tests cover which media keys it broadcasts to the chosen player, the music stream volume it
 * sets, whether it plays its own looping sound, and how it ends. start fixes the volume range at
 * 15, makes every source playable, and keeps the created MediaPlayer in player.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmKlaxonTest {
    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = app.getSystemService(AudioManager.class);
    MediaPlayer player;

    /** Starts the sound service as AlarmReceiver's PendingIntent does; any sound source plays. */
    AlarmKlaxon start(Alarm alarm) {
        shadowOf(audio).setStreamMaxVolume(15);
        // An empty MediaInfo for every data source lets any source prepare and play in the shadow
        // player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        Intent intent = new Intent(Alarms.ALARM_ALERT_ACTION)
                .putExtra("intent.extra.alarm", ReceiversTest.wrap(alarm));
        // startCommand passes no flags and a start id of 1.
        return Robolectric.buildService(AlarmKlaxon.class, intent).create().startCommand(0, 1).get();
    }

    /** The keys sent to MusicButtonReceiver. */
    List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only actions containing .key_ are kept, in the order sent, which separates the media
            // key broadcasts from the service's other broadcasts.
            if (i.getAction().contains(".key_")) keys.add(i.getAction());
        }
        return keys;
    }

    int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void musicAlarmStartsPlayerAtSavedVolumeUntilKilled() {
        // A saved volume of 12 is applied as it is; ten minutes later the service broadcasts
        // alarm_killed and stops itself.
        app.getSharedPreferences("musicalarm", 0).edit().putInt("volume", 12).commit();
        AlarmKlaxon klaxon = start(new Alarm());
        assertEquals(Arrays.asList(MusicButtonReceiver.KEY_STOP, MusicButtonReceiver.KEY_TOGGLE),
                keys());
        assertEquals(12, volume());
        ReceiversTest.idle(10 * 60000);
        assertEquals(ReceiversTest.PKG + "alarm_killed", ReceiversTest.lastBroadcast().getAction());
        assertTrue(shadowOf(klaxon).isStoppedBySelf());
    }

    @Test
    public void fadeInStepsVolumeUpEveryFiveSeconds() {
        app.getSharedPreferences("musicalarm", 0).edit().putBoolean("volume_fade_in", true).commit();
        start(new Alarm());
        // With fade in, the volume starts at 1 and rises by one every 5 s. An unbounded climb
        // would reach 14 after the further 65 s, but it stops at 10, the same level used below
        // when no volume is saved.
        assertEquals(1, volume());
        ReceiversTest.idle(5000);
        assertEquals(2, volume());
        ReceiversTest.idle(60000);
        assertEquals(10, volume());
    }

    @Test
    public void fileAlertPlaysLooping() {
        Alarm alarm = new Alarm();
        alarm.alert = Uri.parse("android.resource://" + app.getPackageName() + "/raw/fallbackring");
        start(alarm);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(10, volume());
    }

    @Test
    public void unreadableAlertPlaysFallbackTone() throws Exception {
        Alarm alarm = new Alarm();
        alarm.alert = Uri.parse("file:///missing.mp3");
        // The registered IOException makes the missing file fail to load, so a player that still
        // plays and loops must be playing the fallback tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, alarm.alert), new IOException());
        start(alarm);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }

    @Test
    public void stopLabelOnlyStopsThePlayer() {
        Alarm alarm = new Alarm();
        // An alarm labelled with the stop string sends only the stop key and leaves the volume
        // unchanged.
        alarm.label = app.getString(com.pribeza.simplemusicalarm.R.string.stop);
        int before = volume();
        start(alarm);
        assertEquals(Arrays.asList(MusicButtonReceiver.KEY_STOP), keys());
        assertEquals(before, volume());
    }
}
