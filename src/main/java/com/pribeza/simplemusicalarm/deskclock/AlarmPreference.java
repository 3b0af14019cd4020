/*
 * An alarm-sound preference that replaces the ringtone picker with a two-button dialog. One button
 * clears the alert so the alarm uses music; the other opens SelectMusicAlert for a result in
 * SetAlarm. setAlert() keeps the chosen URI and updates the summary from the ringtone title or the
 * saved "title" preference. In simple mode it also stores the choice in its own preferences file.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.pribeza.simplemusicalarm.R;

public class AlarmPreference extends RingtonePreference {
    private Uri mAlert;
    private Context mContext;
    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected void onSaveRingtone(Uri alertUri) {
        setAlert(alertUri);
    }

    @Override
    protected Uri onRestoreRingtone() {
        // A default-alarm URI is resolved to the ringtone it currently points at.
        if (RingtoneManager.isDefault(mAlert)) {
            return RingtoneManager.getActualDefaultRingtoneUri(
                    getContext(), RingtoneManager.TYPE_ALARM);
        }
        return mAlert;
    }

    public void setAlert(Uri alert) {
        mAlert = alert;
        // Update the summary
        if (alert != null) {
            final Ringtone ringtone = RingtoneManager.getRingtone(getContext(), alert);
            // A URI that RingtoneManager cannot open falls back to the saved "title", whose
            // default is "music".
            if (ringtone == null) {
            	SharedPreferences sp = mContext.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
            	String str = sp.getString("title", "music");
	            setSummary(str);
            } else {
                setSummary(ringtone.getTitle(getContext()));
            }
        } else {
        	SharedPreferences sp = mContext.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
        	String str = sp.getString("title", "music");
            setSummary(str);
        }
        // In simple mode the choice is also kept under "simple_alarm". A null value makes the
        // SharedPreferences editor remove the key, and commit() writes synchronously.
        if(SetAlarm.isSimple){
        	SharedPreferences.Editor editor = mContext.getSharedPreferences("simeple_shortalarm", Context.MODE_PRIVATE).edit();
        	if(alert!=null)
        		editor.putString("simple_alarm", alert.toString());
        	else
        		editor.putString("simple_alarm", null);
        	editor.commit();
        }
    }

    public Uri getAlert() {
        return mAlert;
    }

    @Override
    protected void onClick() {
    	// super.onClick is never called, so the ringtone picker never opens; both buttons act
    	// through SetAlarm's static fields.
    	new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.music_alert))
    	.setPositiveButton(R.string.music_app_run,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setAlert(null);
        		// Clears both this preference and SetAlarm's copy, selecting music mode.
        		SetAlarm.alert = null;
			}
		}).setNegativeButton(R.string.music_select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(SetAlarm.setAlarmActivity,SelectMusicAlert.class);
				// The result returns to SetAlarm.setAlarmActivity under request code SELECT_MUSIC.
				SetAlarm.setAlarmActivity.startActivityForResult(i, SetAlarm.SELECT_MUSIC);
			}
		}).show();
    }
    
}
