package com.pribeza.simplemusicalarm.deskclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pribeza.simplemusicalarm.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One stored alarm. A null alert means "start the chosen music player".
 */
public final class Alarm implements Parcelable {
    /** The key handed to the ad stand-in. */
    public static final String ADMIX_KEY = "simplemusicalarm";

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    /** Milliseconds of its next alert. */
    public long time;
    public boolean vibrate;
    public String label;
    public Uri alert;
    public boolean silent;

    /** A new alarm at the current time, not yet stored. */
    public Alarm() {
        Calendar c = Calendar.getInstance();
        id = -1;
        enabled = true;
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        daysOfWeek = new DaysOfWeek(0);
        vibrate = true;
        label = "";
    }

    /** Reads a row of Alarms' table, its columns in Alarms.COLUMNS order. */
    Alarm(Cursor c) {
        id = c.getInt(0);
        enabled = c.getInt(1) == 1;
        hour = c.getInt(2);
        minutes = c.getInt(3);
        daysOfWeek = new DaysOfWeek(c.getInt(4));
        vibrate = c.getInt(5) == 1;
        label = c.getString(6);
        alert = c.isNull(7) ? null : Uri.parse(c.getString(7));
    }

    private Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        alert = p.readParcelable(null);
        silent = p.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeParcelable(alert, flags);
        p.writeInt(silent ? 1 : 0);
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    /**
     * The repeat days as a mask: bit 0 is Monday through bit 6 for Sunday.
     */
    public static final class DaysOfWeek {
        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public void set(DaysOfWeek dow) {
            mDays = dow.mDays;
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * Days from c's day to the next set day (0 when c's day is set), or -1 when none is set.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar counts Sunday as 1 and Monday as 2; the mask starts at Monday.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayCount = 0;
            while (dayCount < 7 && (mDays & (1 << ((today + dayCount) % 7))) == 0) {
                dayCount++;
            }
            return dayCount;
        }

        public String toString(Context context) {
            if (mDays == 0) {
                return context.getString(R.string.never);
            }
            if (mDays == 0x7f) {
                return context.getString(R.string.every_day);
            }
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    // Bit i is Calendar day i + 2, Sunday wrapping round to 1.
                    sb.append(names[(i + 1) % 7 + 1]);
                }
            }
            return sb.toString();
        }
    }
}
