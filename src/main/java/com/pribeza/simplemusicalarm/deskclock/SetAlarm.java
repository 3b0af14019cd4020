/*
 * Edits an alarm through preferences, a time picker and the RepeatSelect and music pickers, whose
 * results come back through onActivityResult. In normal mode the alarm is loaded by id into
 * fields. Each change only updates those fields and their summaries, and Save builds a new Alarm
 * from them, hands it to Alarms to add or update, then toasts how long is left. Delete removes the
 * alarm by id. The public static fields expose the mode, the current alert and the instance.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pribeza.simplemusicalarm.R;

/**
 * Edits one alarm: time, repeat days, alert, vibrate and label, then saves or deletes it. In
 * simple mode (the "simple" extra) it edits only the music timer's alert and vibrate, which are
 * kept in "simeple_shortalarm" as soon as they change.
 */
public class SetAlarm extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener {
    /** Read by AlarmPreference while this screen is open. */
    public static boolean isSimple;
    /**
     * Set in onCreate and again whenever a track is picked; being static, it is shared rather than
     * tied to one instance.
     */
    public static Uri alert;
    /**
     * The latest instance created, set in onCreate and not cleared here.
     */
    public static Activity setAlarmActivity;

    /** AlarmPreference opens SelectMusicAlert with this request code. */
    static final int SELECT_MUSIC = 10;
    /**
     * The request code for RepeatSelect, whose result carries the new day mask under
     * RepeatSelect.REPEAT.
     */
    private static final int SELECT_REPEAT = 11;

    private Preference mTimePref;
    private Preference mRepeatPref;
    private AlarmPreference mAlarmPref;
    private CheckBoxPreference mVibratePref;
    private EditTextPreference mLabel;

    /**
     * -1 while editing an alarm not yet stored, which makes saveAlarm add it rather than update
     * it.
     */
    private int mId;
    private int mHour;
    private int mMinutes;
    /**
     * Stays null in simple mode, where the repeat preference is removed so its click handler can't
     * reach it.
     */
    private Alarm.DaysOfWeek mDaysOfWeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlarmActivity = this;
        isSimple = getIntent().getBooleanExtra("simple", false);

        setContentView(R.layout.set_alarm);
        addPreferencesFromResource(R.xml.alarm_prefs);
        mTimePref = findPreference("time");
        mRepeatPref = findPreference("setRepeat");
        mAlarmPref = (AlarmPreference) findPreference("alarm");
        mVibratePref = (CheckBoxPreference) findPreference("vibrate");
        mVibratePref.setOnPreferenceChangeListener(this);
        mLabel = (EditTextPreference) findPreference("label");
        mLabel.setOnPreferenceChangeListener(this);

        if (isSimple) {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(mTimePref);
            screen.removePreference(mRepeatPref);
            screen.removePreference(mLabel);
            findViewById(R.id.alarm_buttons).setVisibility(View.GONE);

            SharedPreferences sp = getSharedPreferences("simeple_shortalarm", MODE_PRIVATE);
            String saved = sp.getString("simple_alarm", null);
            alert = saved == null ? null : Uri.parse(saved);
            mVibratePref.setChecked(sp.getBoolean("simple_vibrate", false));
        } else {
            // With no id, or an id that has no stored row, a fresh Alarm at the current time with
            // id -1 is edited, and saving adds it.
            Alarm alarm = Alarms.getAlarm(this, getIntent().getIntExtra(Alarms.ALARM_ID, -1));
            if (alarm == null) {
                alarm = new Alarm();
            }
            mId = alarm.id;
            mHour = alarm.hour;
            mMinutes = alarm.minutes;
            mDaysOfWeek = alarm.daysOfWeek;
            alert = alarm.alert;
            mVibratePref.setChecked(alarm.vibrate);
            mLabel.setText(alarm.label);
            mLabel.setSummary(alarm.label);
            updateTime();
            updateRepeat();

            findViewById(R.id.alarm_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAlarm();
                    finish();
                }
            });
            findViewById(R.id.alarm_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alarms.deleteAlarm(SetAlarm.this, mId);
                    finish();
                }
            });
        }
        // Runs in both modes, so the alarm preference shows whichever alert was loaded.
        mAlarmPref.setAlert(alert);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mTimePref) {
            new TimePickerDialog(this, this, mHour, mMinutes, DateFormat.is24HourFormat(this)).show();
        } else if (preference == mRepeatPref) {
            Intent intent = new Intent(this, RepeatSelect.class);
            intent.putExtra(RepeatSelect.REPEAT, mDaysOfWeek.getCoded());
            startActivityForResult(intent, SELECT_REPEAT);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Simple mode has no save button, so vibrate is written as soon as it changes; in normal
        // mode saveAlarm reads it from the checkbox.
        if (preference == mVibratePref && isSimple) {
            getSharedPreferences("simeple_shortalarm", MODE_PRIVATE).edit()
                    .putBoolean("simple_vibrate", (Boolean) newValue).commit();
        } else if (preference == mLabel) {
            mLabel.setSummary((String) newValue);
        }
        // Returning true lets the preference keep the new value.
        return true;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinutes = minute;
        updateTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one with no data, leaves the alert and the days unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == SELECT_MUSIC) {
            alert = data.getData();
            mAlarmPref.setAlert(alert);
        } else if (requestCode == SELECT_REPEAT) {
            mDaysOfWeek = new Alarm.DaysOfWeek(data.getIntExtra(RepeatSelect.REPEAT, 0));
            updateRepeat();
        }
    }

    private void updateTime() {
        // Always shown as two-digit 24-hour fields, so 7 and 5 give 07:05 even when the picker
        // uses 12-hour format.
        mTimePref.setSummary(Utils.transferTime(mHour) + ":" + Utils.transferTime(mMinutes));
    }

    private void updateRepeat() {
        mRepeatPref.setSummary(mDaysOfWeek.toString(this));
    }

    /** Stores the alarm, a new one when mId is -1, and tells when it will ring. */
    private void saveAlarm() {
        // Built fresh from new Alarm(), so the saved alarm is always enabled.
        Alarm alarm = new Alarm();
        alarm.id = mId;
        alarm.hour = mHour;
        alarm.minutes = mMinutes;
        alarm.daysOfWeek = mDaysOfWeek;
        alarm.vibrate = mVibratePref.isChecked();
        alarm.label = mLabel.getText();
        alarm.alert = mAlarmPref.getAlert();
        long time = mId == -1 ? Alarms.addAlarm(this, alarm) : Alarms.setAlarm(this, alarm);

        // Adding 59999 rounds up to whole minutes: 90 seconds ahead gives 149999 / 60000 = 2, and
        // 125 minutes shows as 2 hours and 5 minutes.
        long minutes = (time - System.currentTimeMillis() + 59999) / 60000;
        Toast toast = Toast.makeText(this, getString(R.string.alarm_set, minutes / 60, minutes % 60),
                Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }
}
