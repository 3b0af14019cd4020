package com.pribeza.simplemusicalarm.deskclock;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;

import com.pribeza.simplemusicalarm.R;

/**
 * Receives alarm broadcasts and starts the alarm alert.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * If the alarm is older than STALE_WINDOW milliseconds, ignore.
     */
    private final static int STALE_WINDOW = 30 * 60 * 1000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Runs for every action, before the action is even checked.
        Alarms.setNextAlert(context);
    	
        // Sent by AlarmKlaxon's killer with the minutes it rang, or -1 if absent.
        if ("com.pribeza.simplemusicalarm.deskclock.alarm_killed".equals(intent.getAction())) {
            // The alarm has been killed, update the notification
            updateNotification(context, intent.getBundleExtra("intent.extra.alarm").getParcelable("intent.extra.alarm"),
                    intent.getIntExtra("alarm_killed_timeout", -1));
            return;
        } else if ("com.pribeza.simplemusicalarm.deskclock.cancel_snooze".equals(intent.getAction())) {
        	// Resets the stored simple alarm and deletes it when the ids match, then clears the
        	// snooze with -1 values.
        	deleteSimpleAlarm(context, intent.getIntExtra("alarm_id", -1));
            Alarms.saveSnoozeAlert(context, -1, -1);
            return;
        } else if (!"com.pribeza.simplemusicalarm.deskclock.ALARM_ALERT".equals(intent.getAction())) {
            // Unknown intent, bail.
            Alarms.setNextAlert(context);
            return;
        }

        // Parse out the alarm from the intent
        Alarm alarm = null;
        // This alarm arrives as marshalled Parcel bytes rather than a Parcelable extra. The read
        // position must be rewound to 0 after unmarshall before createFromParcel reads it.
        byte[] data = intent.getByteArrayExtra(
                "intent.extra.alarm_raw");
        if (data != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(data, 0, data.length);
            in.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(in);
            in.recycle();
        }

        if (alarm == null) {
            Log.wtf("Failed to parse the alarm from the intent");
            // Make sure we set the next alert if needed.
            Alarms.setNextAlert(context);
            return;
        }
        
        IntroActivity.mAlarm = alarm;

        // Disable the snooze alert if this alarm is the snooze.
        Alarms.disableSnoozeAlert(context, alarm.id);

        // Disable this alarm if it does not repeat.
        if (!alarm.daysOfWeek.isRepeatSet()) {
        	Alarms.enableAlarm(context, alarm.id, false);
        } else {
            // Enable the next alert if there is one.
        	Alarms.setNextAlert(context);
        }

        long now = System.currentTimeMillis();
        Log.v("Recevied alarm set for " + Log.formatTime(alarm.time));

        // With a 30-minute window, an alarm set for 7:00 that is received after 7:30 is dropped.
        if (now > alarm.time + STALE_WINDOW) {
            Log.v("Ignoring stale alarm");
            return;
        }

        // Keeps the CPU awake until the alert shows; AlarmKlaxon releases the CPU lock in its
        // onDestroy().
        AlarmAlertWakeLock.acquireCpuWakeLock(context);

        /* Close dialogs and window shade  */
        Utils.sendImplicitBroadcast(context, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Decide which activity to start based on the state of the keyguard.
        Class c = AlarmAlert.class;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            // Use the full screen activity.
            c = AlarmAlertFullScreen.class;
        }

        // Start the alarm sound service right away.
        Intent alarmSound = new Intent("com.pribeza.simplemusicalarm.deskclock.ALARM_ALERT");
        alarmSound.setPackage(context.getPackageName());
        Bundle soundBundle = new Bundle();
        soundBundle.putParcelable("intent.extra.alarm", alarm);
        alarmSound.putExtra("intent.extra.alarm", soundBundle);
        // Keyed by alarm.hashCode(), and FLAG_CANCEL_CURRENT replaces any earlier sound intent for
        // the same alarm.
        PendingIntent sender = PendingIntent.getService(context, alarm.hashCode(),alarmSound, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A trigger time of 0 lies in the past, so AlarmManager fires it immediately.
        am.set(AlarmManager.RTC_WAKEUP, 0, sender);

        Intent alarmAlert = new Intent(context, AlarmAlert.class);
        Bundle alertBundle = new Bundle();
        alertBundle.putParcelable("intent.extra.alarm", alarm);
        alarmAlert.putExtra("intent.extra.alarm", alertBundle);
        PendingIntent.getActivity(context, alarm.hashCode(), alarmAlert, PendingIntent.FLAG_CANCEL_CURRENT);

        // Show the alert activity.
        Intent fullscreenIntent = new Intent(context, c);
        Bundle fullscreenBundle = new Bundle();
        fullscreenBundle.putParcelable("intent.extra.alarm", alarm);
        fullscreenIntent.putExtra("intent.extra.alarm", fullscreenBundle);
        // NEW_TASK is required to start an activity from a receiver's context.
        fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(fullscreenIntent);
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Updates the notification display to show that the alarm alert has been
    // killed.
    private void updateNotification(
            Context context, Alarm alarm, int timeout) {

        NotificationManager nm = getNotificationManager(context);

        // Notification channel for Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && alarm != null) {
            CharSequence name = alarm.getLabelOrDefault(context);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(context.getPackageName(),
                    name, importance);
            nm.createNotificationChannel(channel);
        }

        if (alarm == null) {
            Log.v("Cannot update notification for killer callback");
            return;
        }

        int id = alarm.id;

        // The intent to show the alarm dialog.
        Intent intent = new Intent(context, AlarmAlertFullScreen.class);
        intent.putExtra("alarm_id", id);

        // Using the alarm id as the request code gives each alarm its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, alarm.id, intent, 0);
        String label = alarm.getLabelOrDefault(context);

        // Update the notification.
        Notification n = new NotificationCompat.Builder(context, context.getPackageName())
                .setContentTitle(label)
                .setContentText(context.getString(R.string.alarm_alert_alert_silenced))
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setWhen(alarm.time)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // The notification id is the alarm id, so a newer kill notice replaces the older one.
        nm.cancel(id);
        nm.notify(id, n);
    }

	private void deleteSimpleAlarm(Context context, int alarmId) {
		SharedPreferences sp = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
        int mSimpleAlarm = sp.getInt("simpleAlarm", -1);
    	SharedPreferences.Editor editor = sp.edit();
    	
    	if(alarmId == mSimpleAlarm){
    		// Reset only for the timer's own alarm, so another alarm's snooze leaves it be.
    		editor.putInt("simpleAlarm", -1);
    		editor.commit();
    		Alarms.deleteAlarm(context, mSimpleAlarm);
    		Utils.initEndTime(context);
    	}
	}
}
