/*
 * Checks how Alarms turns hour, minute and repeat days into a ring time, and which alarm it arms
 * in AlarmManager. armed reads the alarm back from the saved intent of the scheduled
 * PendingIntent, where it travels as parcel bytes, and rebuilds it with Alarm.CREATOR. The last
 * test adds, snoozes, disables and deletes in sequence, and each step changes which alarm is
 * armed.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmManager =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    private static Alarm alarm(int hour, int minutes, int days) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        return alarm;
    }

    private static Calendar at(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /** The alarm in the armed broadcast, as AlarmReceiver reads it. */
    private Alarm armed() {
        // The bytes must be unmarshalled and the position reset to 0 before createFromParcel, or
        // reading would start at the end of the data.
        byte[] raw = shadowOf(alarmManager.peekNextScheduledAlarm().operation).getSavedIntent()
                .getByteArrayExtra("intent.extra.alarm_raw");
        Parcel in = Parcel.obtain();
        in.unmarshall(raw, 0, raw.length);
        in.setDataPosition(0);
        return Alarm.CREATOR.createFromParcel(in);
    }

    @Test
    public void hoursAndMinutesPastTheClockRollOver() {
        long now = System.currentTimeMillis();
        // 80 minutes past 23:00 rolls over to 00:20 of the next day, and the stored alarm is
        // normalised to hour 0 and minute 20 as well.
        Alarm alarm = alarm(23, 80, 0);
        long time = Alarms.addAlarm(context, alarm);
        assertEquals(0, at(time).get(Calendar.HOUR_OF_DAY));
        assertEquals(20, at(time).get(Calendar.MINUTE));
        assertTrue(time > now && time <= now + 24 * 3600 * 1000L);
        assertEquals(0, Alarms.getAlarm(context, alarm.id).hour);
        assertEquals(20, Alarms.getAlarm(context, alarm.id).minutes);
    }

    @Test
    public void aPassedTimeRingsTomorrowAndARepeatOnItsNextSetDay() {
        Calendar then = Calendar.getInstance();
        then.add(Calendar.MINUTE, -1);
        then.set(Calendar.SECOND, 0);
        then.set(Calendar.MILLISECOND, 0);
        int hour = then.get(Calendar.HOUR_OF_DAY);
        int minute = then.get(Calendar.MINUTE);
        long day = 24 * 3600 * 1000L;

        // A time one minute in the past with no repeat days rings at the same time tomorrow,
        // within a tolerance of one hour.
        assertEquals(then.getTimeInMillis() + day, Alarms.addAlarm(context, alarm(hour, minute, 0)), 3600 * 1000L);
        // Only the day after tomorrow is set: bit 0 is Monday, and Calendar counts Monday as 2.
        int inTwoDays = (then.get(Calendar.DAY_OF_WEEK) + 5 + 2) % 7;
        // Example: on a Wednesday DAY_OF_WEEK is 4, so (4 + 7) % 7 = 4, and bit 4, Friday, two
        // days ahead, is the only set day.
        assertEquals(then.getTimeInMillis() + 2 * day,
                Alarms.addAlarm(context, alarm(hour, minute, 1 << inTwoDays)), 3600 * 1000L);
    }

    @Test
    public void theEarliestAlarmOrASoonerSnoozeIsArmed() {
        long now = System.currentTimeMillis();
        // An hour past 23 is allowed here, since the first test shows it rolls over into the next
        // day, and the two alarms keep their order.
        Alarm later = alarm(at(now).get(Calendar.HOUR_OF_DAY) + 3, at(now).get(Calendar.MINUTE), 0);
        Alarm sooner = alarm(at(now).get(Calendar.HOUR_OF_DAY) + 2, at(now).get(Calendar.MINUTE), 0);
        Alarms.addAlarm(context, later);
        long soonerTime = Alarms.addAlarm(context, sooner);
        assertEquals(soonerTime, alarmManager.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(sooner.id, armed().id);

        // A snooze one minute out comes before both alarms and takes the armed slot. Clearing the
        // other alarm's snooze leaves it armed; only clearing its own snooze returns the sooner
        // alarm.
        Alarms.saveSnoozeAlert(context, later.id, now + 60000);
        assertEquals(now + 60000, alarmManager.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(later.id, armed().id);
        Alarms.disableSnoozeAlert(context, sooner.id);
        assertEquals(later.id, armed().id);
        Alarms.disableSnoozeAlert(context, later.id);
        assertEquals(sooner.id, armed().id);

        // Once sooner is disabled, later is deleted and deleteAlarm is called with -1, nothing
        // remains scheduled.
        Alarms.enableAlarm(context, sooner.id, false);
        assertEquals(later.id, armed().id);
        Alarms.deleteAlarm(context, later.id);
        Alarms.deleteAlarm(context, -1);
        assertNull(alarmManager.peekNextScheduledAlarm());
    }
}
