/*
 * Lists the stored alarms, building each row on demand with its time, label and an on/off
 * checkbox. onResume reloads the list from Alarms each time the tab comes back, so changes made in
 * SetAlarm appear afterwards. Row taps and the add button both go through editAlarm, which passes
 * the alarm id, or -1 for a new alarm. The checkbox listener writes the new state into the row's
 * Alarm and then through Alarms.enableAlarm.
 */
package com.pribeza.simplemusicalarm.deskclock.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeza.simplemusicalarm.R;
import com.pribeza.simplemusicalarm.deskclock.Alarm;
import com.pribeza.simplemusicalarm.deskclock.Alarms;
import com.pribeza.simplemusicalarm.deskclock.SetAlarm;
import com.pribeza.simplemusicalarm.deskclock.Utils;

/**
 * The alarm clock tab: the stored alarms, each with a checkbox that turns it on or off. A tap
 * edits an alarm in SetAlarm, the add button makes a new one there.
 */
public class AlarmClockFragment extends Fragment {
    /**
     * Created in onCreateView and refilled in onResume, so it relies on the view being created
     * before resume, as the fragment lifecycle orders it.
     */
    private ArrayAdapter<Alarm> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.alarm_clock, container, false);
        ListView list = (ListView) mView.findViewById(R.id.alarms_list);
        // Resource id 0 is enough because getView inflates alarm_row itself and never uses the
        // adapter's default text view.
        mAdapter = new ArrayAdapter<Alarm>(getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // A recycled row is reused as it is, and every field is rewritten below so nothing
                // from the previous alarm remains.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.alarm_row, parent, false);
                }
                Alarm alarm = getItem(position);
                ((TextView) row.findViewById(R.id.alarm_time)).setText(
                        Utils.transferTime(alarm.hour) + ":" + Utils.transferTime(alarm.minutes));
                ((TextView) row.findViewById(R.id.alarm_label)).setText(alarm.getLabelOrDefault(getContext()));
                CheckBox enabled = (CheckBox) row.findViewById(R.id.alarm_enabled);
                enabled.setChecked(alarm.enabled);
                // The tag ties the checkbox to this row's alarm, because a recycled checkbox
                // serves other positions later; the shared listener reads the tag back.
                enabled.setTag(alarm);
                enabled.setOnClickListener(mOnEnableClickListener);
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editAlarm(mAdapter.getItem(position).id);
            }
        });
        mView.findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAlarm(-1);
            }
        });
        return mView;
    }

    private View.OnClickListener mOnEnableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A checkbox has already toggled when its click listener runs, so isChecked is the
            // state the user now sees, and both the adapter's Alarm and the store get it.
            Alarm alarm = (Alarm) v.getTag();
            alarm.enabled = ((CheckBox) v).isChecked();
            Alarms.enableAlarm(getContext(), alarm.id, alarm.enabled);
        }
    };

    /** Opens SetAlarm for the stored alarm with this id, or for a new one with -1. */
    private void editAlarm(int id) {
        Intent intent = new Intent(getContext(), SetAlarm.class);
        intent.putExtra(Alarms.ALARM_ID, id);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.clear();
        mAdapter.addAll(Alarms.getAlarms(getContext()));
    }
}
