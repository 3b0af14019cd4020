package com.pribeza.simplemusicalarm.deskclock;

import android.graphics.Bitmap;

/**
 * One music player in the player list: its label, the component that takes its media keys and
 * its icon.
 */
public class AppInfo {
    public CharSequence title;
    public String packageName;
    public String activityName;
    public Bitmap iconBitmap;
}
