/*
 * Robolectric tests for the broadcast receivers that ring, drop, silence and cancel alarms. An
 * alarm is stored through Alarms.addAlarm, which arms it in the shadow AlarmManager, and the test
 * then fires it by hand to check what the receiver disables, re-arms, starts and posts. ring() is
 * the shared path: it clears the CPU wake lock, fires the earliest scheduled alarm and drains the
 * main looper so the receiver's work runs before the assertions. Other tests send the app's
 * broadcasts directly and check the resulting notification, preferences, scheduled alarms or
 * toast.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Prefix for the app's broadcast action names; the tests append an action such as alarm_killed
     * or cancel_snooze.
     */
    static final String PKG = "com.pribeza.simplemusicalarm.deskclock.";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager, used both to read what the receivers arm and to
     * fire it by hand.
     */
    ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));

    /** A stored alarm "Wake" ringing in the given minutes. */
    static Alarm add(int minutes, int days) {
        Alarm a = new Alarm();
        // Adds the offset to the minute the new Alarm starts with; the id and time the tests read
        // later come from the alarm that addAlarm stores.
        a.minutes += minutes;
        a.daysOfWeek = new Alarm.DaysOfWeek(days);
        a.label = "Wake";
        Alarms.addAlarm(RuntimeEnvironment.getApplication(), a);
        return a;
    }

    /** The alarm in a Bundle, as the app passes it. */
    static Bundle wrap(Alarm alarm) {
        Bundle b = new Bundle();
        b.putParcelable("intent.extra.alarm", alarm);
        return b;
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; idle(0) only runs
        // work already queued, such as a receiver's onReceive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the armed alarm go off, as AlarmManager would. */
    void ring() {
        // Releases any CPU lock still held, so the receiver has to take its own, and that is the
        // lock the wake-lock assertions see.
        AlarmAlertWakeLock.releaseCpuLock();
        // Fires whichever scheduled alarm comes first, the way AlarmManager would deliver it.
        am.fireAlarm(am.peekNextScheduledAlarm());
        idle(0);
    }

    @Test
    public void oneShotAlarmGoesOff() {
        Alarm a = add(1, 0);
        // A snooze an hour out that ringing must clear: afterwards nothing but the sound entry is
        // left armed.
        Alarms.saveSnoozeAlert(app, a.id, System.currentTimeMillis() + 3600000);
        ring();
        assertFalse(Alarms.getAlarm(app, a.id).enabled);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Only the sound remains armed: no snooze, no next alert.
        List<ScheduledAlarm> armed = am.getScheduledAlarms();
        assertEquals(1, armed.size());
        // A trigger time of 0 lies in the past, so this entry goes off at once.
        assertEquals(0, armed.get(0).triggerAtTime);
        am.fireAlarm(armed.get(0));
        Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(),
                app.getPackageManager().resolveService(sound, 0).serviceInfo.name);
        assertEquals(a.id, ((Alarm) sound.getBundleExtra("intent.extra.alarm")
                .getParcelable("intent.extra.alarm")).id);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), screen.getComponent().getClassName());
        assertEquals(a.id, ((Alarm) screen.getBundleExtra("intent.extra.alarm")
                .getParcelable("intent.extra.alarm")).id);
    }

    @Test
    public void repeatingAlarmOnLockedPhoneKeepsNextAlertAndShowsFullScreen() {
        // 0x7f sets all seven day bits (127, the code the daily choice yields in SetAlarmTest), so
        // the alarm repeats and stays enabled after it rings.
        Alarm a = add(1, 0x7f);
        // Restricted input mode makes the keyguard report the phone as locked, which selects the
        // full-screen alert instead of AlarmAlert.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        ring();
        assertTrue(Alarms.getAlarm(app, a.id).enabled);
        // The ring is forced before the real time, so the next occurrence worked out from now is
        // still a.time.
        assertEquals(a.time, am.getScheduledAlarms().get(1).triggerAtTime);
        assertEquals(AlarmAlertFullScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staleAlarmIsDropped() {
        AlarmAlertWakeLock.releaseCpuLock();
        Alarm a = add(1, 0);
        // 31 minutes in the past is old enough for the receiver to discard the alarm instead of
        // ringing it.
        a.time = System.currentTimeMillis() - 31 * 60000;
        Parcel p = Parcel.obtain();
        // The receiver reads the alarm as raw parcel bytes under ALARM_RAW_DATA, so the alarm is
        // written and marshalled that way here.
        a.writeToParcel(p, 0);
        app.sendBroadcast(new Intent(Alarms.ALARM_ALERT_ACTION).setClass(app, AlarmReceiver.class)
                .putExtra(Alarms.ALARM_RAW_DATA, p.marshall()));
        idle(0);
        // A dropped alarm takes no wake lock, arms nothing and starts no alert screen.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void killedAlarmPostsSilencedNotification() {
        Alarm a = add(1, 0);
        Utils.sendImplicitBroadcast(app, new Intent(PKG + "alarm_killed")
                .putExtra("intent.extra.alarm", wrap(a)).putExtra("alarm_killed_timeout", 10));
        idle(0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted under the alarm's id, so the lookup uses a.id.
        Notification n = shadowOf(nm).getNotification(a.id);
        assertEquals("Wake", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The alarm was silenced.", n.extras.getString(Notification.EXTRA_TEXT));
        // On API 26+ a notification without an existing channel is not shown.
        assertNotNull(n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }

    @Test
    public void cancelSnoozeDeletesOnlyTheTimersAlarm() {
        Alarm timer = add(60, 0), other = add(60, 0);
        // Marks timer as the running music timer: its id goes under simpleAlarm and its time is
        // saved as the end time.
        app.getSharedPreferences("musicalarm", 0).edit().putInt("simpleAlarm", timer.id).commit();
        Utils.setEndTime(app, timer.time);
        long snooze = System.currentTimeMillis() + 300000;
        Alarms.saveSnoozeAlert(app, other.id, snooze);
        cancelSnooze(other.id);
        assertNotNull(Alarms.getAlarm(app, other.id));
        // Cancelling the other alarm's snooze keeps that alarm stored and leaves the timer's time
        // as the next one armed.
        assertEquals(timer.time, am.peekNextScheduledAlarm().triggerAtTime);
        Alarms.saveSnoozeAlert(app, timer.id, snooze);
        cancelSnooze(timer.id);
        // Cancelling the timer's own snooze deletes its alarm and resets the stored end time to 0.
        assertNull(Alarms.getAlarm(app, timer.id));
        assertEquals(0, Utils.getEndTime(app));
    }

    void cancelSnooze(int id) {
        // Sends the app's cancel_snooze action for the given id, then lets the receiver run.
        Utils.sendImplicitBroadcast(app, new Intent(PKG + "cancel_snooze").putExtra("alarm_id", id));
        idle(0);
    }

    @Test
    public void timerEndShowsToast() {
        // An explicit broadcast to TimerReceiver with no extras is enough to raise the
        // end-of-timer toast.
        app.sendBroadcast(new Intent(app, TimerReceiver.class));
        idle(0);
        assertEquals("The timer has ended.", ShadowToast.getTextOfLatestToast());
    }
}
