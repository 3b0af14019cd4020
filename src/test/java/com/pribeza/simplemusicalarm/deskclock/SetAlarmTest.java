/*
 * Robolectric tests for the alarm editor SetAlarm and the pickers it starts: RepeatSelect for the
 * days, the SelectMusicAlert song list and the tone dialog of AlarmPreference. A test opens the
 * editor with an intent and feeds it a time. It then runs any picker the editor started for a
 * result through startedForResult and returnResult. Finally it saves or deletes and checks what
 * Alarms stored and what AlarmManager armed. In simple mode the tone and vibrate choice go to a
 * separate preferences file. FakeMedia is registered as the media provider so the song list has
 * two fixed rows to show and return.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeza.simplemusicalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SetAlarm open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its preferences and
        // buttons exist when the test touches them.
        return Robolectric.buildActivity(SetAlarm.class, intent).setup().get();
    }

    /** Runs the activity that screen started for a result and hands the result back. */
    private Activity startedForResult(Activity screen) {
        // Only peeks at the queued intent, so returnResult can later take the same intent off the
        // queue and answer it.
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The picker is built from the very intent the screen sent, so it sees whatever extras the
        // screen put in it.
        return Robolectric.buildActivity(shadowOf(started).getIntentClass().asSubclass(Activity.class), started)
                .setup().get();
    }

    private void returnResult(Activity screen, Activity picker) {
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Delivers the picker's result code and intent to the screen as if the picker had
        // finished.
        shadowOf(screen).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void newAlarmWithCustomDaysIsStoredAndArmed() {
        SetAlarm screen = open(new Intent(context, SetAlarm.class));
        // Calls the time callback directly with 7:30; the dialog view argument is passed as null.
        screen.onTimeSet(null, 7, 30);
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference("setRepeat"));
        RepeatSelect repeat = (RepeatSelect) startedForResult(screen);
        // The day boxes only count in custom mode, so custom is picked before Monday and Wednesday
        // are ticked.
        repeat.findViewById(R.id.RadioButtonCustom).performClick();
        repeat.mCB_mon.setChecked(true);
        repeat.mCB_wed.setChecked(true);
        repeat.findViewById(R.id.select).performClick();
        returnResult(screen, repeat);
        ((EditTextPreference) screen.findPreference("label")).setText("Gym");
        screen.findViewById(R.id.alarm_save).performClick();

        List<Alarm> alarms = Alarms.getAlarms(context);
        assertEquals(1, alarms.size());
        Alarm alarm = alarms.get(0);
        assertEquals(7, alarm.hour);
        assertEquals(30, alarm.minutes);
        // Days are coded one bit each from Monday: Monday 1 plus Wednesday 4 gives 5.
        assertEquals(5, alarm.daysOfWeek.getCoded());
        assertEquals("Gym", alarm.label);
        assertTrue(alarm.enabled);
        // No tone was picked, so alert stays null.
        assertNull(alarm.alert);
        assertTrue(screen.isFinishing());
        Calendar armed = Calendar.getInstance();
        // The armed trigger time is turned back into a local calendar to check that it falls at
        // 7:30.
        armed.setTimeInMillis(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, armed.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, armed.get(Calendar.MINUTE));
    }

    @Test
    public void repeatDaysCountOnlyWhileCustom() {
        // 96 is Saturday 32 plus Sunday 64, so the screen opens in custom mode with those two
        // boxes ticked.
        Intent intent = new Intent(context, RepeatSelect.class).putExtra(RepeatSelect.REPEAT, 96);
        RepeatSelect repeat = Robolectric.buildActivity(RepeatSelect.class, intent).setup().get();
        assertTrue(repeat.mCB_sat.isChecked() && repeat.mCB_sun.isChecked() && repeat.mRB_custom.isChecked());
        repeat.mCB_sun.setChecked(false);
        // After switching to daily, the ticked boxes no longer matter: the result is 127, every
        // day, even though Sunday was unticked and Monday ticked.
        repeat.findViewById(R.id.RadioButtonDaily).performClick();
        repeat.mCB_mon.setChecked(true);
        repeat.findViewById(R.id.select).performClick();
        assertEquals(127, shadowOf(repeat).getResultIntent().getIntExtra(RepeatSelect.REPEAT, -1));

        // A fresh screen from the same intent stays in custom mode, so unticking Sunday leaves 96
        // - 64 = 32, Saturday only.
        repeat = Robolectric.buildActivity(RepeatSelect.class, intent).setup().get();
        repeat.mCB_sun.setChecked(false);
        repeat.findViewById(R.id.select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(repeat).getResultCode());
        assertEquals(32, shadowOf(repeat).getResultIntent().getIntExtra(RepeatSelect.REPEAT, -1));
    }

    @Test
    public void editKeepsTheIdAndDeleteRemoves() {
        Alarm alarm = new Alarm();
        alarm.hour = 6;
        Alarms.addAlarm(context, alarm);
        // Passing the stored id makes SetAlarm edit that alarm instead of creating a new one.
        Intent intent = new Intent(context, SetAlarm.class).putExtra(Alarms.ALARM_ID, alarm.id);

        SetAlarm screen = open(intent);
        screen.onTimeSet(null, 8, 15);
        screen.findViewById(R.id.alarm_save).performClick();
        List<Alarm> alarms = Alarms.getAlarms(context);
        assertEquals(1, alarms.size());
        // Saving an edit updates the alarm in place: there is still one alarm, with the same id
        // and the new hour.
        assertEquals(alarm.id, alarms.get(0).id);
        assertEquals(8, alarms.get(0).hour);

        // A second editor opened on the same id deletes the alarm through its delete button.
        open(intent).findViewById(R.id.alarm_delete).performClick();
        assertNull(Alarms.getAlarm(context, alarm.id));
    }

    @Test
    public void simpleModeKeepsTheTimersAlertAndVibrate() {
        // The simple extra opens the editor for the music timer's settings, which has no time
        // preference.
        SetAlarm screen = open(new Intent(context, SetAlarm.class).putExtra("simple", true));
        assertNull(screen.findPreference("time"));
        AlarmPreference alert = (AlarmPreference) screen.findPreference("alarm");
        alert.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button leads to a picker started for a result, which is answered below with
        // a song URI once the looper has run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri song = Uri.parse("content://media/external/audio/media/7");
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().setData(song));
        CheckBoxPreference vibrate = (CheckBoxPreference) screen.findPreference("vibrate");
        // The change listener is called directly, as a tap on the checkbox would, to store the
        // vibrate choice.
        vibrate.getOnPreferenceChangeListener().onPreferenceChange(vibrate, true);

        android.content.SharedPreferences sp = context.getSharedPreferences("simeple_shortalarm", 0);
        assertEquals(song.toString(), sp.getString("simple_alarm", null));
        assertTrue(sp.getBoolean("simple_vibrate", false));

        // Reopening in simple mode checks that the editor reads both stored values back into its
        // preferences.
        screen = open(new Intent(context, SetAlarm.class).putExtra("simple", true));
        assertEquals(song, ((AlarmPreference) screen.findPreference("alarm")).getAlert());
        assertTrue(((CheckBoxPreference) screen.findPreference("vibrate")).isChecked());
        ((AlarmPreference) screen.findPreference("alarm")).performClick(screen.getPreferenceScreen());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the tone dialog's positive button, the stored tone is removed, so simple_alarm
        // reads back null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sp.getString("simple_alarm", null));
    }

    /** The media store, with two songs. */
    public static class FakeMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI, projection or selection, the provider answers with the same two
            // rows of _id and title; its other operations change nothing.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title"});
            cursor.addRow(new Object[]{3, "Morning Song"});
            cursor.addRow(new Object[]{9, "Evening Song"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void musicFilePickReturnsTheSongsUri() {
        // Registers FakeMedia under the media authority, so the picker's query lands on it.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        SelectMusicAlert pick = Robolectric.buildActivity(SelectMusicAlert.class).setup().get();
        ListView list = pick.getListView();
        // Idles the looper so the list's cursor is loaded before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second song, Evening Song, with _id 9.
        assertEquals("Evening Song", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(Uri.parse("content://media/external/audio/media/9"), shadowOf(pick).getResultIntent().getData());
    }
}
