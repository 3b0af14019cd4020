package com.pribeza.simplemusicalarm.deskclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.pribeza.simplemusicalarm.R;

/**
 * Broadcast, timer and formatting helpers shared by the screens and receivers.
 */
public class Utils {

    /**
     * Sends an explicit copy of the intent to each receiver the manifests declare for it, since
     * implicit broadcasts no longer reach manifest receivers from API 26.
     */
    public static void sendImplicitBroadcast(Context context, Intent intent) {
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name));
            context.sendBroadcast(explicit);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putTime(Context context, String key, long time) {
        prefs(context).edit().putLong(key, time).commit();
    }

    /** The music timer's end time, in ms. */
    public static void setEndTime(Context context, long time) {
        putTime(context, SettingsActivity.KEY_TIME, time);
    }

    public static long getEndTime(Context context) {
        return prefs(context).getLong(SettingsActivity.KEY_TIME, 0);
    }

    public static void initEndTime(Context context) {
        putTime(context, SettingsActivity.KEY_TIME, 0);
    }

    /** Whether the music timer's end time is still ahead. */
    public static boolean isTimerPlayed(Context context) {
        return getEndTime(context) > System.currentTimeMillis();
    }

    /** The stop timer's stop time, in ms. */
    public static void setStopTime(Context context, long time) {
        putTime(context, SettingsActivity.KEY_STOP, time);
    }

    public static long getStopTime(Context context) {
        return prefs(context).getLong(SettingsActivity.KEY_STOP, 0);
    }

    public static void initStopTime(Context context) {
        putTime(context, SettingsActivity.KEY_STOP, 0);
    }

    public static boolean isStopPlayed(Context context) {
        return getStopTime(context) > System.currentTimeMillis();
    }

    /** Two digits: 7 gives "07". */
    public static String transferTime(int time) {
        return time < 10 ? "0" + time : String.valueOf(time);
    }

    /** Tells the user the timer has ended, one toast at a time. */
    public static void showEndPopup(Context context) {
        Toast toast = Toast.makeText(context, R.string.timer_end, Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }
}
