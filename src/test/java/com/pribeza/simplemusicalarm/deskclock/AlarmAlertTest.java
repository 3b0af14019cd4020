/*
 * Drives the alarm alert screens under Robolectric. Each test stores an alarm through the
 * ReceiversTest helpers, opens a screen with that alarm in its intent, presses a button, and
 * checks the effects on the sound service, the alarm store, AlarmManager and notifications.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.pribeza.simplemusicalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {
    Application app = RuntimeEnvironment.getApplication();

    AlarmAlertFullScreen open(Class<? extends AlarmAlertFullScreen> c, Alarm alarm) {
        return Robolectric.buildActivity(c, new Intent(app, c)
                .putExtra("intent.extra.alarm", ReceiversTest.wrap(alarm))).setup().get();
    }

    /**
     * The next stop request recorded by the shadow application must be for AlarmKlaxon, the
     * service that plays the sound.
     */
    void assertKlaxonStopped() {
        assertEquals(AlarmKlaxon.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dismissStopsSoundAndDeletesTheTimersAlarm() {
        Alarm a = ReceiversTest.add(60, 0);
        // Marks this alarm as the timer's alarm and stores its end time, so dismissing it must
        // delete the alarm and clear the end time to 0.
        app.getSharedPreferences("musicalarm", 0).edit().putInt("simpleAlarm", a.id).commit();
        Utils.setEndTime(app, a.time);
        AlarmAlertFullScreen screen = open(AlarmAlertFullScreen.class, a);
        assertEquals("Wake", ((TextView) screen.findViewById(R.id.alertTitle)).getText().toString());
        screen.findViewById(R.id.dismiss).performClick();
        assertKlaxonStopped();
        assertNull(Alarms.getAlarm(app, a.id));
        assertEquals(0, Utils.getEndTime(app));
    }

    @Test
    public void openedByIdShowsAndKeepsStoredAlarmUnknownIdCloses() {
        Alarm a = ReceiversTest.add(60, 0);
        // When opened by id only, AlarmAlert loads the alarm itself. Dismissing keeps that alarm
        // stored, unlike the timer's alarm, and an id with no stored alarm makes the screen finish
        // at once.
        AlarmAlert screen = Robolectric.buildActivity(AlarmAlert.class,
                new Intent(app, AlarmAlert.class).putExtra("alarm_id", a.id)).setup().get();
        assertEquals("Wake", ((TextView) screen.findViewById(R.id.alertTitle)).getText().toString());
        screen.findViewById(R.id.dismiss).performClick();
        assertNotNull(Alarms.getAlarm(app, a.id));
        assertTrue(Robolectric.buildActivity(AlarmAlert.class,
                new Intent(app, AlarmAlert.class).putExtra("alarm_id", 999)).setup().get().isFinishing());
    }

    @Test
    public void snoozeRingsAgainAfterSnoozeDuration() throws Exception {
        Alarm a = ReceiversTest.add(60, 0);
        AlarmAlertFullScreen screen = open(AlarmAlert.class, a);
        long now = System.currentTimeMillis();
        screen.findViewById(R.id.snooze).performClick();
        assertKlaxonStopped();
        // Snooze schedules the next ring 600000 ms, that is ten minutes, after the press; the 1000
        // ms tolerance absorbs the time between reading now and the click.
        assertEquals(now + 600000, shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().triggerAtTime, 1000);
        // Sending the snooze notification's intent must broadcast cancel_snooze to AlarmReceiver
        // with the alarm id.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(a.id)
                .contentIntent.send();
        Intent cancel = ReceiversTest.lastBroadcast();
        assertEquals(AlarmReceiver.class.getName(), cancel.getComponent().getClassName());
        assertEquals(ReceiversTest.PKG + "cancel_snooze", cancel.getAction());
        assertEquals(a.id, cancel.getIntExtra("alarm_id", -1));
    }
}
