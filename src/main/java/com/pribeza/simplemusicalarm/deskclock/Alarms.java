package com.pribeza.simplemusicalarm.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alarms kept in SQLite, and the one AlarmManager broadcast that rings the next of them.
 */
public class Alarms {
    public static final String ALARM_ALERT_ACTION = "com.pribeza.simplemusicalarm.deskclock.ALARM_ALERT";
    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
    public static final String ALARM_RAW_DATA = "intent.extra.alarm_raw";
    public static final String ALARM_ID = "alarm_id";

    private static final String PREFS_SNOOZE = "AlarmClock";
    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    private static final String TABLE = "alarms";
    /** The columns in the order Alarm(Cursor) reads them. */
    private static final String[] COLUMNS = {"_id", "enabled", "hour", "minutes", "daysofweek",
            "vibrate", "message", "alert"};

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, enabled INTEGER, "
                    + "hour INTEGER, minutes INTEGER, daysofweek INTEGER, vibrate INTEGER, "
                    + "message TEXT, alert TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static SQLiteDatabase open(Context context) {
        return new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Stores a new alarm, writes its new id into alarm.id and returns the time it rings at.
     */
    public static long addAlarm(Context context, Alarm alarm) {
        long time = calculateAlarm(alarm);
        SQLiteDatabase db = open(context);
        try {
            alarm.id = (int) db.insert(TABLE, null, createContentValues(alarm));
        } finally {
            db.close();
        }
        setNextAlert(context);
        return time;
    }

    /**
     * Stores the changes to a stored alarm and returns the time it rings at.
     */
    public static long setAlarm(Context context, Alarm alarm) {
        long time = calculateAlarm(alarm);
        update(context, alarm.id, createContentValues(alarm));
        setNextAlert(context);
        return time;
    }

    public static void deleteAlarm(Context context, int alarmId) {
        if (alarmId == -1) {
            return;
        }
        disableSnoozeAlert(context, alarmId);
        SQLiteDatabase db = open(context);
        try {
            db.delete(TABLE, "_id = ?", new String[]{String.valueOf(alarmId)});
        } finally {
            db.close();
        }
        setNextAlert(context);
    }

    public static void enableAlarm(Context context, int id, boolean enabled) {
        ContentValues values = new ContentValues(1);
        values.put("enabled", enabled ? 1 : 0);
        update(context, id, values);
        setNextAlert(context);
    }

    private static void update(Context context, int id, ContentValues values) {
        SQLiteDatabase db = open(context);
        try {
            db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues(7);
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minutes);
        values.put("daysofweek", alarm.daysOfWeek.getCoded());
        values.put("vibrate", alarm.vibrate ? 1 : 0);
        values.put("message", alarm.label);
        values.put("alert", alarm.alert == null ? null : alarm.alert.toString());
        return values;
    }

    /** The stored alarm with this id, or null. */
    public static Alarm getAlarm(Context context, int alarmId) {
        List<Alarm> alarms = query(context, "_id = ?", new String[]{String.valueOf(alarmId)});
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    /** Every stored alarm, earliest clock time first. */
    public static List<Alarm> getAlarms(Context context) {
        return query(context, null, null);
    }

    private static List<Alarm> query(Context context, String selection, String[] args) {
        List<Alarm> alarms = new ArrayList<Alarm>();
        SQLiteDatabase db = open(context);
        try {
            Cursor cursor = db.query(TABLE, COLUMNS, selection, args, null, null, "hour, minutes");
            while (cursor.moveToNext()) {
                alarms.add(new Alarm(cursor));
            }
            cursor.close();
        } finally {
            db.close();
        }
        return alarms;
    }

    /**
     * Sets alarm.time to its next alert and returns it. The hour and minutes may pass 23 and 59
     * (a timer adds its duration to now's clock time); they roll over on the lenient Calendar and
     * are kept as the clock time the alarm rings at, so 23:80 becomes 00:20 of the next day.
     */
    static long calculateAlarm(Alarm alarm) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        int addDays = alarm.daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_YEAR, addDays);
        }
        alarm.hour = c.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = c.get(Calendar.MINUTE);
        alarm.time = c.getTimeInMillis();
        return alarm.time;
    }

    /**
     * Arms AlarmReceiver for the earliest enabled alarm, or for the snoozed one when that is
     * sooner, or cancels the broadcast when nothing is due.
     */
    public static void setNextAlert(Context context) {
        Alarm next = null;
        for (Alarm alarm : getAlarms(context)) {
            if (alarm.enabled) {
                calculateAlarm(alarm);
                if (next == null || alarm.time < next.time) {
                    next = alarm;
                }
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_SNOOZE, Context.MODE_PRIVATE);
        int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
        long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, -1);
        if (snoozeId != -1 && snoozeTime > System.currentTimeMillis()
                && (next == null || snoozeTime < next.time)) {
            Alarm snoozed = getAlarm(context, snoozeId);
            if (snoozed != null) {
                snoozed.time = snoozeTime;
                next = snoozed;
            }
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ALERT_ACTION);
        intent.setClass(context, AlarmReceiver.class);
        if (next == null) {
            am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            return;
        }
        // Marshalled bytes rather than a Parcelable extra, as AlarmReceiver reads it.
        Parcel out = Parcel.obtain();
        next.writeToParcel(out, 0);
        intent.putExtra(ALARM_RAW_DATA, out.marshall());
        out.recycle();
        am.set(AlarmManager.RTC_WAKEUP, next.time,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Log.v("Next alert " + next.id + " at " + Log.formatTime(next.time));
    }

    /**
     * Snoozes alarm id until time; an id of -1 clears the snooze.
     */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_SNOOZE, Context.MODE_PRIVATE).edit();
        if (id == -1) {
            editor.remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME);
        } else {
            editor.putInt(PREF_SNOOZE_ID, id).putLong(PREF_SNOOZE_TIME, time);
        }
        editor.commit();
        setNextAlert(context);
    }

    /** Clears the snooze when it is alarm id's. */
    public static void disableSnoozeAlert(Context context, int id) {
        if (context.getSharedPreferences(PREFS_SNOOZE, Context.MODE_PRIVATE).getInt(PREF_SNOOZE_ID, -1) == id) {
            saveSnoozeAlert(context, -1, -1);
        }
    }
}
