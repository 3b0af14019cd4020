/*
 * Shows the ringing alarm over the lock screen with snooze and dismiss. The alarm comes parcelled
 * inside the intent's bundle or, when only an id is sent, is loaded from Alarms, and with neither
 * the screen closes. Snooze saves a snooze time through Alarms, posts a notification whose tap
 * sends cancel_snooze to AlarmReceiver, and stops AlarmKlaxon. Dismiss removes that notification,
 * stops AlarmKlaxon and, for the music timer's alarm, also deletes the alarm.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pribeza.simplemusicalarm.R;

/**
 * The ringing alarm's screen, shown over the lock screen: its label, snooze and dismiss.
 */
public class AlarmAlertFullScreen extends Activity {
    protected Alarm mAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(Alarms.ALARM_INTENT_EXTRA);
        if (bundle != null) {
            mAlarm = bundle.getParcelable(Alarms.ALARM_INTENT_EXTRA);
        } else {
            // Opened from the "silenced" notification, which carries only the id.
            mAlarm = Alarms.getAlarm(this, getIntent().getIntExtra(Alarms.ALARM_ID, -1));
        }
        // Closes when the bundle held no alarm or no stored row has the id, since snooze and
        // dismiss both read mAlarm.
        if (mAlarm == null) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.alarm_alert);
        ((TextView) findViewById(R.id.alertTitle)).setText(mAlarm.getLabelOrDefault(this));
        findViewById(R.id.snooze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze();
            }
        });
        findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Rings the alarm again after the snooze duration set in Settings; the notification's tap
     * cancels the snooze through AlarmReceiver.
     */
    private void snooze() {
        // The setting is a string of minutes and is 10 when unset, giving now plus 10 * 60 * 1000
        // = 600000 ms; the 1000L keeps the product in long.
        String minutes = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SettingsActivity.KEY_ALARM_SNOOZE, "10");
        long snoozeTime = System.currentTimeMillis() + Integer.parseInt(minutes) * 60 * 1000L;
        // saveSnoozeAlert records the id and time, then calls setNextAlert, which arms this snooze
        // when it comes before every enabled alarm.
        Alarms.saveSnoozeAlert(this, mAlarm.id, snoozeTime);

        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("com.pribeza.simplemusicalarm.deskclock.cancel_snooze");
        cancelSnooze.putExtra(Alarms.ALARM_ID, mAlarm.id);
        // The alarm id is the request code, so each snoozed alarm gets its own cancel broadcast
        // rather than sharing one PendingIntent.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, mAlarm.id, cancelSnooze, 0);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; its id is the package name, matching the
        // builder below, and re-creating that id updates the channel rather than adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(getPackageName(),
                    mAlarm.getLabelOrDefault(this), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification n = new NotificationCompat.Builder(this, getPackageName())
                .setContentTitle(mAlarm.getLabelOrDefault(this))
                .setContentText(getString(R.string.alarm_notify_snooze_text,
                        DateFormat.getTimeFormat(this).format(snoozeTime)))
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setAutoCancel(true)
                .setContentIntent(broadcast)
                .build();
        // Posted under the alarm id so that dismiss can cancel it with the same id.
        nm.notify(mAlarm.id, n);

        stopService(new Intent(this, AlarmKlaxon.class));
        finish();
    }

    /**
     * Stops the sound and closes; the music timer's alarm is deleted and its end time cleared.
     */
    private void dismiss() {
        SharedPreferences sp = getSharedPreferences(SettingsActivity.PREFS_NAME, MODE_PRIVATE);
        // Only the alarm stored as the music timer's is one-shot: its record is cleared, then
        // deleteAlarm removes the row, drops any snooze of it and re-arms the next alert.
        if (mAlarm.id == sp.getInt(SettingsActivity.KEY_SIMPLE_ALARM, -1)) {
            sp.edit().putInt(SettingsActivity.KEY_SIMPLE_ALARM, -1).commit();
            Alarms.deleteAlarm(this, mAlarm.id);
            // A zero end time makes Utils.isTimerPlayed report the timer as over.
            Utils.initEndTime(this);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mAlarm.id);
        stopService(new Intent(this, AlarmKlaxon.class));
        finish();
    }
}
