/*
 * Lets the user pick a countdown length as hours and minutes on a 24-hour TimePicker, add to it
 * with +5, +10 and +30 minute buttons, and start it. Starting does several things in turn: it
 * stores an end time through Utils, adds a one-off Alarm through Alarms set at the current clock
 * time plus that length, saves the alarm's id in the "musicalarm" preferences, and closes the
 * activity. While Utils reports the timer as running, the screen shows the stored end time and the
 * reset button becomes a delete button. A Handler loop also refreshes the labels when the
 * remaining minute changes. Deleting reads the saved id back, clears it and the end time, and
 * removes the alarm.
 */
package com.pribeza.simplemusicalarm.deskclock.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pribeza.simplemusicalarm.R;
import com.pribeza.simplemusicalarm.deskclock.Alarm;
import com.pribeza.simplemusicalarm.deskclock.Alarms;
import com.pribeza.simplemusicalarm.deskclock.SetAlarm;
import com.pribeza.simplemusicalarm.deskclock.Utils;

import java.util.Calendar;

public class MusicTimerStandardFragment extends Fragment
        implements TimePicker.OnTimeChangedListener {

    public final static int INFORMATION = 0;
    /**
     * Picked duration, copied from the picker by onTimeChanged and set directly by setAddMinutes
     * and initScreen; the hour stays within 0 to 23 and the minute within 0 to 59.
     */
    private int mSettingHour;
    private int mSettingMinute;
    /**
     * Last remaining-minute value seen by updateIngScreen, where -1 means none seen yet; being
     * static, it is shared by every instance of this class and outlives a recreated fragment.
     */
    private static int mIngMinutes = -1;
    private TimePicker timePicker;
    private Button mInit;
    private Button mStart;
    private Button mPause;
    private Button mRestart;
    private Button mSetting;
    private Button mFiveMinutes;
    private Button mTenMinutes;
    private Button mThirtyMinutes;
    private TextView mMainDuring;
    private TextView mMainStopTime;
    /**
     * Made in onCreate and used only to post and cancel mUpdateIngScreen.
     */
    private Handler mHandler;
    /**
     * Id the alarm holds after Alarms.addAlarm; it is also written to preferences so deleteAlarm
     * can find it after this fragment is gone.
     */
    private int mId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    /**
     * Builds the view, wires every button and resets the picked duration to 0:00 each time the
     * view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.standard_mode_activity, container, false);
        timePicker = (TimePicker) mView.findViewById(R.id.timepicker);
        mSetting = (Button) mView.findViewById(R.id.main_manner_setting);
        mStart = (Button) mView.findViewById(R.id.main_manner_start);
        mPause = (Button) mView.findViewById(R.id.main_manner_pause);
        mRestart = (Button) mView.findViewById(R.id.main_manner_restart);
        mInit = (Button) mView.findViewById(R.id.main_manner_init);
        mFiveMinutes = (Button) mView.findViewById(R.id.five_minutes);
        mTenMinutes = (Button) mView.findViewById(R.id.ten_minutes);
        mThirtyMinutes = (Button) mView.findViewById(R.id.thirty_minutes);
        mMainDuring = (TextView) mView.findViewById(R.id.main_manner_during);
        mMainStopTime = (TextView) mView.findViewById(R.id.main_manner_stoptime);
        // In 24-hour mode the hour spinner runs 0 to 23, so it reads directly as whole hours of
        // duration.
        timePicker.setIs24HourView(true);
        // The picker is left out when the parent hierarchy saves and restores state; the reset
        // below sets it to 0:00 either way.
        timePicker.setSaveFromParentEnabled(false);
        timePicker.setSaveEnabled(true);
        // From here on, picker changes reach onTimeChanged, which copies them into the duration
        // fields and refreshes the screen.
        timePicker.setOnTimeChangedListener(this);
        setClickEvent();

        // setHour and setMinute are used from Android O up and the deprecated setCurrentHour and
        // setCurrentMinute below it; the same split recurs wherever the picker is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mSettingHour = 0;
            timePicker.setHour(mSettingHour);
            mSettingMinute = 0;
            timePicker.setMinute(mSettingMinute);
        }else {
            mSettingHour = 0;
            timePicker.setCurrentHour(mSettingHour);
            mSettingMinute = 0;
            timePicker.setCurrentMinute(mSettingMinute);

        }
        // Alarms.setNextAlert runs on every view creation, before this screen adds any alarm.
        Alarms.setNextAlert(getContext());

        mSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SetAlarm.class);
                intent.putExtra("simple", true);
                startActivity(intent);
            }
        });
        // Each shortcut adds to the duration already picked rather than replacing it.
        mFiveMinutes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAddMinutes(5);
            }
        });
        mTenMinutes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAddMinutes(10);
            }
        });
        mThirtyMinutes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAddMinutes(30);
            }
        });
        return mView;
    }
    /**
     * Adds i minutes to the picked duration, carrying into the hour. The minute is at most 59 and
     * the shown callers pass at most 30, so the sum stays below 120 and one carry is enough.
     * Example: 0:50 plus 30 gives 80, then minute 20 and hour 1, so 1:20. At 23:50 plus 30 the cap
     * is 59, so the result stays 23:59. The cap only drops below 60 when the hour is 23.
     */
    protected void setAddMinutes(int i) {
        // The picker ends at 23:59, so a sum past it stops there.
        mSettingMinute = Math.min(mSettingMinute + i, (23 - mSettingHour) * 60 + 59);
        if(mSettingMinute >= 60){
            mSettingMinute -= 60;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                timePicker.setMinute(mSettingMinute);
            }else {
                timePicker.setCurrentMinute(mSettingMinute);
            }
            mSettingHour += 1;
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                timePicker.setMinute(mSettingMinute);
            }else {
                timePicker.setCurrentMinute(mSettingMinute);
            }
        }
        // Runs in both branches, so the picker's hour is reset from mSettingHour even when no
        // carry happened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            timePicker.setHour(mSettingHour);
        }else {
            timePicker.setCurrentHour(mSettingHour);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setClickEvent() {

        mStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // End time in epoch milliseconds; the 1000L moves the product into long
                // arithmetic. Example: a 1:30 pick is 90 minutes, 5,400,000 ms after now.
                long endTime = System.currentTimeMillis() + getDuringMinute() * 60 * 1000L;
                Utils.setEndTime(getContext(),endTime);
                Toast.makeText(getContext(), R.string.start_timer, Toast.LENGTH_SHORT).show();
                // The end time is stored before the alarm is added, and finishing the activity
                // closes this screen right after.
                saveAlarm();
                getActivity().finish();
            }
        });

        mInit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While a timer runs, this button deletes it after confirmation; otherwise it only
                // resets the picker to 0:00. setInitButtonText labels it to match.
                if(Utils.isTimerPlayed(getContext())){
                    deleteAlarm();
                }else{
                    initScreen();
                }

            }
        });
    }

    /**
     * Picked duration in minutes, e.g. 2:15 gives 135.
     */
    private int getDuringMinute() {
        return mSettingHour * 60 + mSettingMinute;
    }

    /**
     * Fills the duration and stop-time labels. While the timer runs, the stop time comes from the
     * stored end time and the duration label keeps its last text; otherwise the stop time is now
     * plus the picked duration.
     */
    private void setTimeText() {
        long timeView = 0;
        int tempDuringMinute = 0;
        //タイマーが今、起動しているかどうか。
        if (Utils.isTimerPlayed(getContext())) {
            timeView = Utils.getEndTime(getContext());
            // Any positive value here only keeps the stop-time label visible in the check at the
            // end; it is not a duration.
            tempDuringMinute = 100;
        } else {
            timeView = System.currentTimeMillis();
            // Held in seconds here and turned back into minutes below, e.g. 0:45 gives 2700
            // seconds, then 45 minutes.
            tempDuringMinute = getDuringMinute() * 60;
            timeView += tempDuringMinute * 1000L;
        }
        //時間
        Calendar endTimeViewCal = Calendar.getInstance();
        endTimeViewCal.setTimeInMillis(timeView);
        int endTimeViewHour = endTimeViewCal.get(Calendar.HOUR_OF_DAY);
        int endTimeViewMinute = endTimeViewCal.get(Calendar.MINUTE);

        if (!Utils.isTimerPlayed(getContext())) {
            tempDuringMinute = tempDuringMinute / 60;
            // Counts of 0 and 1 take the singular string; larger counts take the plural one.
            if (tempDuringMinute <= 1) {
                mMainDuring.setText(tempDuringMinute + " " + getResources().getText(R.string.during_time_manner_singular));
            } else {
                mMainDuring.setText(tempDuringMinute + " " + getResources().getText(R.string.during_time_manner));
            }
        }

        mMainStopTime.setText(getResources().getText(R.string.stop_time) + " " + Utils.transferTime(endTimeViewHour) + " : " + Utils.transferTime(endTimeViewMinute));
        // When idle with a 0:00 pick, the stop time is hidden, since it would only show the
        // current clock time.
        if (tempDuringMinute <= 0) {
            mMainStopTime.setVisibility(View.INVISIBLE);
        } else {
            mMainStopTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the whole screen and, if a timer is running, starts the update loop after a short
     * delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateScreen();
        if (Utils.isTimerPlayed(getActivity())) {
            mHandler.postDelayed(mUpdateIngScreen, 10);
        }
    }

    /**
     * Cancels any pending update so the loop does not run while paused; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateIngScreen);
    }

    /**
     * Refreshes the remaining-time text and posts itself again every second while the timer runs;
     * once it stops, no new post is made.
     */
    private Runnable mUpdateIngScreen = new Runnable() {
        @Override
        public void run() {
            updateIngScreen();
            if (Utils.isTimerPlayed(getContext())) {
                mHandler.postDelayed(mUpdateIngScreen, 1000);
            } else {
                mHandler.removeCallbacks(mUpdateIngScreen);
            }
        }
    };

    /**
     * Redraws only when the remaining whole minutes, taken modulo 60, differ from the last value.
     * Example: 3,725 seconds left gives 62 minutes, and 62 modulo 60 is 2, so the labels change
     * only when that 2 changes. The first call after mIngMinutes is -1 always redraws.
     */
    private void updateIngScreen() {
        int nokori = (int) ((Utils.getEndTime(getContext()) - System.currentTimeMillis()) / 1000);
        int nokoriMinutes = nokori / 60;
        int ingMinutes = nokoriMinutes % 60;
        //時間表示を変える動作
        if (mIngMinutes != ingMinutes) {
            setTimeText();
        }
        mIngMinutes = ingMinutes;
    }

    /**
     * Brings the labels and both buttons in line with the fields and the timer state; called on
     * resume, after each picker change and after a reset.
     */
    private void updateScreen() {
        setTimeText();
        setStartButton();
        setInitButtonText();
    }

    /**
     * Pause and Restart are always hidden here. Start is disabled for a 0:00 pick and enabled only
     * when no timer runs, so with a timer running and a nonzero pick its enabled state stays as it
     * was.
     */
    private void setStartButton() {
        mRestart.setVisibility(View.INVISIBLE);
        mStart.setVisibility(View.VISIBLE);
        mPause.setVisibility(View.INVISIBLE);
        if (mSettingHour <= 0 && mSettingMinute <= 0) {
            mStart.setEnabled(false);
        } else if (!Utils.isTimerPlayed(getContext())) {
            mStart.setEnabled(true);
        }
    }

    private void setInitButtonText() {
        if (Utils.isTimerPlayed(getContext())) {
            mInit.setText(R.string.delete);
        } else {
            mInit.setText(R.string.revert);
        }
    }

    /**
     * Keeps the duration fields equal to what the picker shows, so Start and the labels always use
     * the latest pick.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        mSettingHour = hourOfDay;
        mSettingMinute = minute;
        updateScreen();
    }
    /**
     * Builds a one-off alarm with no repeat days, set to the current clock hour and minute plus
     * the picked duration, with vibrate and sound taken from the "simeple_shortalarm" preferences.
     * The id -1 marks it as new, so Alarms.addAlarm is called, and the alarm's id afterwards is
     * stored under "simpleAlarm" for deleteAlarm. Returns the value addAlarm gives back.
     */
    private long saveAlarm() {
        final Alarm alarm = new Alarm();
        long time;
        alarm.id = -1;
        alarm.enabled = true;
        Calendar now = Calendar.getInstance();
        alarm.hour = mSettingHour + now.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = mSettingMinute + now.get(Calendar.MINUTE);
        alarm.daysOfWeek = new Alarm.DaysOfWeek(0);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE);
        alarm.vibrate = sharedPreferences.getBoolean("simple_vibrate", false);
        if(sharedPreferences.getString("simple_alarm",null) == null ){
            alarm.alert = null;
        }else{
            alarm.alert = Uri.parse(sharedPreferences.getString("simple_alarm",null));
        }
        alarm.label = getString(R.string.simple);
        if (alarm.id == -1) {
            time = Alarms.addAlarm(getContext(), alarm);
            mId = alarm.id;
            // apply writes in the background; deleteAlarm reads the same file and key.
            SharedPreferences mSimplePreferences = getContext().getSharedPreferences("musicalarm",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSimplePreferences.edit();
            editor.putInt("simpleAlarm",mId);
            editor.apply();
        } else {
            time = Alarms.setAlarm(getContext(), alarm);
        }
        return time;
    }

    /**
     * Asks for confirmation first; Cancel closes the dialog with nothing changed.
     */
    private void deleteAlarm() {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_alarm))
                .setMessage(getString(R.string.delete_alarm_confirm))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //保存されたアラームのidを使う。そのためのメソッド。
                        SharedPreferences mSimplePreferences = getContext().getSharedPreferences("musicalarm",Context.MODE_PRIVATE);
                        // Gives -1 when no id was stored, and -1 is also what the key is reset to
                        // just below.
                        int intId = mSimplePreferences.getInt("simpleAlarm",-1);
                        SharedPreferences.Editor editor = mSimplePreferences.edit();
                        editor.putInt("simpleAlarm",-1);
                        editor.apply();
                        // The screen is reset, including the Utils.initEndTime call, before the
                        // alarm is removed by the id just read.
                        initScreen();
                        Alarms.deleteAlarm(getContext(), intId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
    /**
     * Clears the stored end time and sets both the fields and the picker back to 0:00. It then
     * refreshes the screen, which disables Start for the zero duration.
     */
    private void initScreen() {
        Utils.initEndTime(getContext());
        mSettingHour = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            timePicker.setHour(mSettingHour);
        }else {
            timePicker.setCurrentHour(mSettingHour);
        }
        mSettingMinute = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            timePicker.setMinute(mSettingMinute);
        }else {
            timePicker.setCurrentMinute(mSettingMinute);
        }
        updateScreen();
    }
}
