/*
 * Sends every log call through android.util.Log under the fixed tag SimpleMusicAlarm, so one
 * logcat filter catches all of the app's messages.
 */
package com.pribeza.simplemusicalarm.deskclock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's logger: android.util.Log under one tag.
 */
public class Log {
    public final static String LOGTAG = "SimpleMusicAlarm";

    public static void v(String logMe) {
        android.util.Log.v(LOGTAG, logMe);
    }

    public static void i(String logMe) {
        android.util.Log.i(LOGTAG, logMe);
    }

    public static void e(String logMe) {
        android.util.Log.e(LOGTAG, logMe);
    }

    public static void e(String logMe, Throwable ex) {
        android.util.Log.e(LOGTAG, logMe, ex);
    }

    public static void wtf(String logMe) {
        android.util.Log.wtf(LOGTAG, logMe);
    }

    /**
     * Formats in the default time zone and locale, down to milliseconds, as Alarms.setNextAlert
     * uses when it logs the armed alert.
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
