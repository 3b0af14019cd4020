/*
 * Robolectric tests for the main screen's pager tabs: the music timer at position 0, the alarm
 * list at 1 and the stop timer at 2. open() builds a fresh MainActivity each time and returns the
 * tab's view, so a second open sees what the first one stored. startAndDelete drives a timer tab
 * end to end: it picks a duration, starts the timer, checks the stored end time, alarm and
 * AlarmManager entry, then deletes through the same tab. The list test adds alarms directly and
 * checks the rows, the enable checkbox and the intents that open the editor.
 */
package com.pribeza.simplemusicalarm.deskclock.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pribeza.simplemusicalarm.R;
import com.pribeza.simplemusicalarm.deskclock.*;

import java.util.function.ToLongFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's tabs: the music timer, the stop timer and the alarm clock list. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and used to check whether the screen is finishing or what it started.
     */
    private MainActivity main;

    /** Opens the main screen on a tab and returns the tab's view. */
    private View open(int position) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // false skips the scroll animation, and the looper idle lets the pager attach the tab's
        // fragment.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private ScheduledAlarm armed() {
        // The earliest scheduled alarm, or null when nothing is armed.
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Picks 45 minutes, starts the timer and checks what Start stores and arms, then deletes the
     * running timer's alarm through the Delete button.
     */
    private Alarm startAndDelete(int position, ToLongFunction<Context> end, int label, String key) {
        View v = open(position);
        // Start stays disabled until a duration is picked.
        assertFalse(v.findViewById(R.id.main_manner_start).isEnabled());
        // The expected end is taken before the clicks: 5 + 10 + 30 gives 45 minutes.
        long before = System.currentTimeMillis() + 45 * 60000L;
        v.findViewById(R.id.five_minutes).performClick();
        v.findViewById(R.id.ten_minutes).performClick();
        v.findViewById(R.id.thirty_minutes).performClick();
        assertEquals("45 minutes", text(v, R.id.main_manner_during));
        v.findViewById(R.id.main_manner_start).performClick();
        // Starting the timer finishes the main screen.
        assertTrue(main.isFinishing());
        long time = end.applyAsLong(ctx);
        // A one-second tolerance covers the time the clicks take.
        assertEquals(before, time, 1000.0);
        assertEquals("Ends at " + DateFormat.format("HH : mm", time), text(v, R.id.main_manner_stoptime));
        // The timer's alarm id is kept in the musicalarm preferences under the tab's key.
        int id = ctx.getSharedPreferences("musicalarm", 0).getInt(key, -1);
        Alarm alarm = Alarms.getAlarm(ctx, id);
        assertEquals(ctx.getString(label), alarm.label);
        assertFalse(alarm.daysOfWeek.isRepeatSet());
        // The armed time is only checked to within a minute of the stored end time.
        assertEquals(time, armed().triggerAtTime, 60000.0);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(armed().operation).getSavedIntent().getComponent().getClassName());

        // A new screen on the same tab finds the timer running, so its init button reads Delete.
        v = open(position);
        assertEquals("Delete", text(v, R.id.main_manner_init));
        v.findViewById(R.id.main_manner_init).performClick();
        // Confirming the dialog removes the alarm and its AlarmManager entry, and the button then
        // reads Revert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Alarms.getAlarm(ctx, id));
        assertNull(armed());
        assertEquals("Revert", text(v, R.id.main_manner_init));
        // Returned so a caller can check more fields, such as the tone.
        return alarm;
    }

    @Test
    public void simpleTimerStartsWithItsToneAndDeletes() {
        // A stored simple_alarm tone is copied into the timer's alarm, as the check below shows.
        ctx.getSharedPreferences("simeple_shortalarm", 0).edit()
                .putString("simple_alarm", "content://media/tone").commit();
        assertEquals("content://media/tone",
                startAndDelete(0, Utils::getEndTime, R.string.simple, "simpleAlarm").alert.toString());
    }

    @Test
    public void stopTimerStartsAndDeletes() {
        startAndDelete(2, Utils::getStopTime, R.string.stop, "stopAlarm");
    }

    /**
     * A picker time plus minutes carries into the hour; a timer of 23:59 rings at a clock time
     * past midnight; with no tone set the player rings.
     */
    @Test
    public void addedMinutesCarryAndNoToneMeansPlayer() {
        View v = open(0);
        TimePicker picker = v.findViewById(R.id.timepicker);
        // 1:45 on the picker is 105 minutes; the 30-minute button brings the total to 135.
        picker.setHour(1);
        picker.setMinute(45);
        v.findViewById(R.id.thirty_minutes).performClick();
        assertEquals("135 minutes", text(v, R.id.main_manner_during));
        picker.setHour(23);
        picker.setMinute(59);
        // 23:59 on the picker is 23 * 60 + 59 = 1439 minutes from now, almost a full day ahead.
        long time = System.currentTimeMillis() + 1439 * 60000L;
        v.findViewById(R.id.main_manner_start).performClick();
        assertEquals(time, Utils.getEndTime(ctx), 1000.0);
        int id = ctx.getSharedPreferences("musicalarm", 0).getInt("simpleAlarm", -1);
        Alarm alarm = Alarms.getAlarm(ctx, id);
        // No simple_alarm tone is stored in this test, so the alarm has no alert.
        assertNull(alarm.alert);
        // The alarm's hour and minute equal the clock time of the stored end time, not the
        // picker's 23:59.
        assertEquals(DateFormat.format("HH:mm", Utils.getEndTime(ctx)),
                String.format("%02d:%02d", alarm.hour, alarm.minutes));
    }

    private Alarm add(int hour, int minutes, String label) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.label = label;
        Alarms.addAlarm(ctx, alarm);
        return alarm;
    }

    @Test
    public void listsAlarmsTurnsOneOffAndOpensEditor() {
        Alarm wake = add(7, 5, "Wake");
        Alarm late = add(21, 30, "");
        View tab = open(1);
        ListView list = tab.findViewById(R.id.alarms_list);
        // getChildCount counts the laid-out rows, one per stored alarm here.
        assertEquals("rows shown", 2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("07:05", text(row, R.id.alarm_time));
        assertEquals("Wake", text(row, R.id.alarm_label));
        assertEquals("21:30", text(list.getChildAt(1), R.id.alarm_time));
        // An empty label shows the default label string.
        assertEquals(ctx.getString(R.string.default_label), text(list.getChildAt(1), R.id.alarm_label));

        // Unticking the first row disables Wake and leaves the 21:30 alarm as the next one armed.
        row.findViewById(R.id.alarm_enabled).performClick();
        assertFalse(Alarms.getAlarm(ctx, wake.id).enabled);
        assertEquals(late.time, armed().triggerAtTime);
        list.getChildAt(1).findViewById(R.id.alarm_enabled).performClick();
        // With both alarms off, nothing is armed.
        assertNull(armed());

        list.performItemClick(row, 0, 0);
        // Tapping a row opens the editor with that alarm's id.
        assertEquals(wake.id, shadowOf(main).getNextStartedActivity().getIntExtra("alarm_id", 0));
        tab.findViewById(R.id.add_alarm).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
        // The add button opens SetAlarm with id -1 rather than the id of a stored alarm.
        assertEquals(-1, edit.getIntExtra("alarm_id", 0));
    }
}
