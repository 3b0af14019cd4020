/*
 * Lets the user choose how an alarm repeats (never, daily, weekdays or a custom set of days) and
 * returns the choice as a coded day value. The caller passes the current mask in the REPEAT extra.
 * initRepeatState maps it to one of four states, and setRepeatState rebuilds mNewDaysOfWeek and
 * the radio UI from that state. The day checkboxes edit the mask only while the custom state is
 * shown. The select button returns mNewDaysOfWeek.getCoded() under the same REPEAT key, and cancel
 * finishes without setting a result.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.pribeza.simplemusicalarm.R;

public class RepeatSelect extends Activity {
    static public String REPEAT = "REPEAT";
    CheckedTextView mRB_never;
    CheckedTextView mRB_daily;
    CheckedTextView mRB_weekdays;
    CheckedTextView mRB_custom;

    private final int REPEAT_VALUE_NEVER = 0;
    /**
     * With bit 0 as Monday, 127 sets all seven bits and 31 sets bits 0 to 4, Monday through
     * Friday.
     */
    private final int REPEAT_VALUE_DAILY = 127;
    private final int REPEAT_VALUE_WEEKLYDAYS = 31;

    private final int REPEAT_STATE_NEVER = 0;
    private final int REPEAT_STATE_DAILY = 1;
    private final int REPEAT_STATE_WEEKLYDAYS = 2;
    /**
     * nRepeatState holds one of these four values; any incoming mask other than 0, 127 or 31 maps
     * to custom.
     */
    private final int REPEAT_STATE_CUSTOM = 3;

    private int nRepeatState;

    /**
     * Visible in every state but custom, where it is GONE; mDayChangeListener tests that
     * visibility to decide whether custom is active.
     */
    View mCB_Dimming;
    CheckBox mCB_mon;
    CheckBox mCB_tue;
    CheckBox mCB_wed;
    CheckBox mCB_thu;
    CheckBox mCB_fri;
    CheckBox mCB_sat;
    CheckBox mCB_sun;
    Button mB_select;
    Button mB_cancle;

    private Alarm.DaysOfWeek mNewDaysOfWeek = new Alarm.DaysOfWeek(0);
    /**
     * Last custom mask; it is kept when another option is picked, so choosing custom again
     * restores the earlier custom days.
     */
    private int nCustomRepeatDay = 0;
    ScrollView mScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeat_select);

        mScrollView = (ScrollView)findViewById(R.id.ScrollView);
        mRB_never = (CheckedTextView)findViewById(R.id.RadioButtonNever);
        mRB_daily = (CheckedTextView)findViewById(R.id.RadioButtonDaily);
        mRB_weekdays = (CheckedTextView)findViewById(R.id.RadioButtonWeekdays);
        mRB_custom = (CheckedTextView)findViewById(R.id.RadioButtonCustom);
        mCB_Dimming = findViewById(R.id.DimmingCheckBox);
        mCB_mon = (CheckBox)findViewById(R.id.CheckBoxMon);
        mCB_tue = (CheckBox)findViewById(R.id.CheckBoxTue);
        mCB_wed = (CheckBox)findViewById(R.id.CheckBoxWed);
        mCB_thu = (CheckBox)findViewById(R.id.CheckBoxThu);
        mCB_fri = (CheckBox)findViewById(R.id.CheckBoxFri);
        mCB_sat = (CheckBox)findViewById(R.id.CheckBoxSat);
        mCB_sun = (CheckBox)findViewById(R.id.CheckBoxSun);

        mB_select = (Button)findViewById(R.id.select);
        mB_cancle = (Button)findViewById(R.id.cancle);

        Intent i = getIntent();
        // A missing extra gives 0, so the screen opens in the never state.
        int value = i.getIntExtra(REPEAT,0);
        initRepeatState(value);
        setRepeatState(nRepeatState);

        // Listeners are attached only after the initial checkbox states are set, so that setup
        // does not trigger mDayChangeListener.
        setClickListener();

        if( nRepeatState == REPEAT_STATE_CUSTOM)
            scrollToLast();


    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
        if( orientation ==  Configuration.ORIENTATION_LANDSCAPE ){
            if( nRepeatState == REPEAT_STATE_CUSTOM) {
                scrollToLast();
            }
        }
    }
    private void initDaysOfWeek(int value){
        mNewDaysOfWeek.set(new Alarm.DaysOfWeek(value));
    }
    /**
     * Example: value 5 is not 0, 127 or 31, so the state becomes custom, nCustomRepeatDay becomes
     * 5 and the Monday and Wednesday boxes are checked (bits 0 and 2).
     */
    private void initRepeatState(int value){
        if( value == REPEAT_VALUE_NEVER ){
            nRepeatState = REPEAT_STATE_NEVER;
        } else if( value == REPEAT_VALUE_DAILY) {
            nRepeatState = REPEAT_STATE_DAILY;
        } else if( value == REPEAT_VALUE_WEEKLYDAYS) {
            nRepeatState = REPEAT_STATE_WEEKLYDAYS;
        } else {
            nRepeatState = REPEAT_STATE_CUSTOM;
            nCustomRepeatDay = value;
            setDayofWeekUI(nCustomRepeatDay);
        }
    }

    /**
     * In the custom branch the checkboxes are set before setRadioButtonUI hides mCB_Dimming, so
     * when coming from another state the listener still sees it visible and ignores these
     * programmatic changes.
     */
    private void setRepeatState(int state){
        if( state == REPEAT_STATE_NEVER){
            initDaysOfWeek(REPEAT_VALUE_NEVER);
        } else if( state == REPEAT_STATE_DAILY){
            initDaysOfWeek(REPEAT_VALUE_DAILY);
        } else if( state == REPEAT_STATE_WEEKLYDAYS){
            initDaysOfWeek(REPEAT_VALUE_WEEKLYDAYS);
        } else if( state == REPEAT_STATE_CUSTOM){
            initDaysOfWeek(nCustomRepeatDay);
            setDayofWeekUI(nCustomRepeatDay);
        }

        // Assigned after the branches because setRadioButtonUI reads it.
        nRepeatState =  state;
        setRadioButtonUI();
    }

    private void setDaysOfWeek(int dayofWeek,boolean checked){
        mNewDaysOfWeek.set(dayofWeek,checked);
    }
    private void setRadioButtonUI(){
        if( nRepeatState == REPEAT_STATE_NEVER){
            mRB_never.setChecked(true);
            mRB_daily.setChecked(false);
            mRB_weekdays.setChecked(false);
            mRB_custom.setChecked(false);
            mCB_Dimming.setVisibility(View.VISIBLE);
        } else if( nRepeatState == REPEAT_STATE_DAILY){
            mRB_never.setChecked(false);
            mRB_daily.setChecked(true);
            mRB_weekdays.setChecked(false);
            mRB_custom.setChecked(false);
            mCB_Dimming.setVisibility(View.VISIBLE);
        } else if( nRepeatState == REPEAT_STATE_WEEKLYDAYS){
            mRB_never.setChecked(false);
            mRB_daily.setChecked(false);
            mRB_weekdays.setChecked(true);
            mRB_custom.setChecked(false);
            mCB_Dimming.setVisibility(View.VISIBLE);
        } else {
            mRB_never.setChecked(false);
            mRB_daily.setChecked(false);
            mRB_weekdays.setChecked(false);
            mRB_custom.setChecked(true);
            // Hiding this view is what lets mDayChangeListener apply checkbox changes.
            mCB_Dimming.setVisibility(View.GONE);
        }
    }

    // Bit 0 is Monday through bit 6 for Sunday
    private void setDayofWeekUI(int nCustomDay){
        // Example: 96 has only bits 5 and 6 set, so only Saturday and Sunday end up checked; bits
        // above 6 are not read.
        boolean checked = false;

        if(( nCustomDay & (1 << 0) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_mon.setChecked(checked);

        if( ( nCustomDay & (1 << 1) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_tue.setChecked(checked);

        if(( nCustomDay & (1 << 2) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_wed.setChecked(checked);

        if( ( nCustomDay & (1 << 3) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_thu.setChecked(checked);

        if( ( nCustomDay & (1 << 4) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_fri.setChecked(checked);

        if( ( nCustomDay & (1 << 5) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_sat.setChecked(checked);

        if( ( nCustomDay & (1 << 6) ) != 0)
            checked = true;
        else
            checked = false;
        mCB_sun.setChecked(checked);
    }

    private void setClickListener(){
        mRB_never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepeatState(REPEAT_STATE_NEVER);
            }
        });
        mRB_daily.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepeatState(REPEAT_STATE_DAILY);
            }
        });
        mRB_weekdays.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepeatState(REPEAT_STATE_WEEKLYDAYS);
            }
        });
        mRB_custom.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepeatState(REPEAT_STATE_CUSTOM);
            }
        });

        mCB_mon.setOnCheckedChangeListener(mDayChangeListener);
        mCB_tue.setOnCheckedChangeListener(mDayChangeListener);
        mCB_wed.setOnCheckedChangeListener(mDayChangeListener);
        mCB_thu.setOnCheckedChangeListener(mDayChangeListener);
        mCB_fri.setOnCheckedChangeListener(mDayChangeListener);
        mCB_sat.setOnCheckedChangeListener(mDayChangeListener);
        mCB_sun.setOnCheckedChangeListener(mDayChangeListener);

        mB_select.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Sends whatever mNewDaysOfWeek holds now; for never, daily and weekdays
                // setRepeatState last reset it from the fixed mask, whatever the checkboxes show.
                i.putExtra(REPEAT,mNewDaysOfWeek.getCoded());
                setResult(RESULT_OK,i);
                finish();
            }
        });

        mB_cancle.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult call, so the caller receives RESULT_CANCELED and no REPEAT extra.
                finish();
            }
        });
    }


    CompoundButton.OnCheckedChangeListener mDayChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
            // If the box matches none of the seven fields, day 0 (Monday) is used.
            int dayofWeek = 0;
            if( checkBox == mCB_mon)
                dayofWeek =  0;
            if( checkBox == mCB_tue)
                dayofWeek =  1;
            if( checkBox == mCB_wed)
                dayofWeek =  2;
            if( checkBox == mCB_thu)
                dayofWeek =  3;
            if( checkBox == mCB_fri)
                dayofWeek =  4;
            if( checkBox == mCB_sat)
                dayofWeek =  5;
            if( checkBox == mCB_sun)
                dayofWeek =  6;

            // Day changes only count while the custom option is active
            if(mCB_Dimming.getVisibility() ==  View.GONE) {
                // nCustomRepeatDay is refreshed from mNewDaysOfWeek after every change, so leaving
                // custom and coming back restores the edited days.
                setDaysOfWeek(dayofWeek, checked);
                nCustomRepeatDay = mNewDaysOfWeek.getCoded();
            }
        }
    };

    private void scrollToLast(){
        // Posted with a 100 ms delay rather than run at once, so the 800-pixel smooth scroll runs
        // after the current call has returned.
        mScrollView.postDelayed(new Runnable() {
            public void run() {
                mScrollView.smoothScrollBy(0,800);
            }
        }, 100L);
    }
}
