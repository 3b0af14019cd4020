/*
 * Turns its own action strings into media-button presses or an app launch for the music player
 * stored in the "musicalarm" preferences. onReceive matches the action by prefix. Toggle,
 * previous, next and stop go through sendMediaKey to pressKey, which broadcasts a key-down and a
 * key-up ACTION_MEDIA_BUTTON addressed to the stored package and activity names. The music action
 * starts the stored app, or falls back to MusicAppListActivity if launching throws. The preference
 * keys are the ones MusicAppsAdapter writes.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;

public class MusicButtonReceiver extends BroadcastReceiver {
    public static String KEY_TOGGLE = "com.pribeza.simplemusicalarm.deskclock.key_toggle";
    public static String KEY_PRE = "com.pribeza.simplemusicalarm.deskclock.key_pre";
    public static String KEY_NEXT = "com.pribeza.simplemusicalarm.deskclock.key_next";
    public static String KEY_STOP = "com.pribeza.simplemusicalarm.deskclock.key_stop";
    public static String KEY_MUSIC = "com.pribeza.simplemusicalarm.deskclock.key_music";

    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        // sendMediaKey reads this field, so it must be assigned before any branch below runs.
        mContext = context;
        String action = intent.getAction();
        Log.e("ICAN onReceive action : "+action);
        // startsWith rather than equals, so an action that adds a suffix to one of these constants
        // still matches; the checks run in order and the first match wins.
        if( action.startsWith(KEY_TOGGLE)){
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if( action.startsWith(KEY_PRE)){
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if( action.startsWith(KEY_NEXT)){
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else if( action.startsWith(KEY_STOP)){
            SharedPreferences mPrefs = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
            String packageName = mPrefs.getString("packageName","android.intent.action.MUSIC_PLAYER");
            // These players get play/pause instead of stop
            if( packageName.startsWith("com.mnet.app") || packageName.startsWith("com.evonit.mymusicon")){
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
            }
        } else if( action.startsWith(KEY_MUSIC)){
            SharedPreferences mPrefs = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
            String packageName = mPrefs.getString("packageName", "android.intent.action.MUSIC_PLAYER");
            try {
                // When no packageName has been saved, getString returns this default and the
                // generic music player intent is started instead of a package.
                if ("android.intent.action.MUSIC_PLAYER".equals(packageName)) {
                    Intent startAppIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                    startAppIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startAppIntent);
                } else {
                    Intent startAppIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    context.startActivity(startAppIntent);
                }
            } catch (Exception e) {
                // Any exception while launching, such as no activity able to handle the intent,
                // opens the app picker so the user can choose a player.
                Intent pickerIntent = new Intent(context, MusicAppListActivity.class);
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(pickerIntent);
            }
        }
    }

    private void sendMediaKey(int keyCode) {
        pressKey(mContext,keyCode);
    }

    public void pressKey(Context context,int keyEvent){
        Log.e("pressKey : "+keyEvent);
        SharedPreferences mPrefs = context.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
        // Same keys and defaults as onReceive, so with nothing saved both names fall back to the
        // music player action string.
        String packageName = mPrefs.getString("packageName", "android.intent.action.MUSIC_PLAYER");
        String activityName = mPrefs.getString("activityName", "android.intent.action.MUSIC_PLAYER");
        // An empty stored package name means no key events are sent at all.
        if( packageName.length() != 0 ) {
            // Send a down and an up event directly to the selected component
            ComponentName service = new ComponentName(packageName, activityName);

            long eventtime = SystemClock.uptimeMillis();

            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keyEvent, 0);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            downIntent.setComponent(service);
            // Each event is its own ordered broadcast with an explicit component, so it goes only
            // to the stored component; the up event takes a fresh uptime timestamp.
            context.sendOrderedBroadcast(downIntent, null);

            long upEventtime = SystemClock.uptimeMillis();

            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent upEvent = new KeyEvent(upEventtime, upEventtime, KeyEvent.ACTION_UP, keyEvent, 0);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            upIntent.setComponent(service);
            context.sendOrderedBroadcast(upIntent, null);
        }
    }
}
