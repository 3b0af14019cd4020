/*
 * Builds the alarm settings screen from an XML preference layout and reads and writes selected
 * values in a private preferences file named PREFS_NAME. Taps are routed by preference identity in
 * onPreferenceTreeClick to open the music picker, open web or store pages, save the fade-in flag,
 * or open a volume dialog. That dialog loops the default alarm tone on the music stream while a
 * slider changes that stream's volume live, and stores the chosen level only on Done. The
 * preference fields used for routing are looked up again in refresh() on every resume.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.pribeza.simplemusicalarm.R;

import java.io.IOException;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Name of the shared preferences file; the KEY_ constants below are keys inside it or keys of
     * preferences in the XML layout.
     */
    public static final String PREFS_NAME = "musicalarm";
    public static final String KEY_TIME = "time";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MUSIC = "music";
    public static final String KEY_NO_AD = "no_ad";
    public static final String KEY_POLICY = "policy";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_ACTIVITY_NAME = "activityName";
    public static final String KEY_BLUETOOTH = "bluetooth";
    public static final String KEY_STOP = "stop";
    public static final String KEY_STOP_ALARM = "stopAlarm";
    public static final String KEY_SIMPLE_ALARM = "simpleAlarm";
    public static final String KEY_SELECT_MUSIC = "isSelectMusic";
    public static final String KEY_WIFI = "wifi";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_VOLUME_FADE_IN = "volume_fade_in";
    /**
     * Preview player for the volume dialog; it is non-null only between DataDialog() and
     * releasePreview().
     */
    private MediaPlayer mMediaPlayer;

    // Key for snooze duration preference
    static final String KEY_ALARM_SNOOZE = "snooze_duration";

    /**
     * Mask with only the bit at position STREAM_ALARM set.
     */
    private static final int ALARM_STREAM_TYPE_BIT =
            1 << AudioManager.STREAM_ALARM;

    static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
    private Preference mMusicPref;
    private Preference mVolumePref;
    private Preference mNoAdePref;
    private Preference mPolicy;
    private CheckBoxPreference mVolumeFadeInPref;

    private LayoutInflater inflater;
    private View viewInDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        mVolumePref = findPreference(KEY_VOLUME);
        // The checkbox is initialised from the PREFS_NAME file, falling back to false when nothing
        // is stored there.
        mVolumeFadeInPref = (CheckBoxPreference) findPreference(KEY_VOLUME_FADE_IN);
        SharedPreferences pref = SettingsActivity.this.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        boolean isFadeIn = pref.getBoolean(KEY_VOLUME_FADE_IN, false);
        if (isFadeIn) {
            mVolumeFadeInPref.setChecked(true);
        } else {
            mVolumeFadeInPref.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving or rotating with the volume dialog open ends its preview as well.
        releasePreview();
    }

    /**
     * Stops and frees the volume preview player, if one is playing.
     */
    private void releasePreview() {
        // Stopping before releasing ends playback first; clearing the field lets the next dialog
        // build a new player.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {

        // Preferences are matched by reference, so the fields set in refresh() must be current
        // before a tap arrives.
        if (preference == mMusicPref) {
            startActivity(new Intent(this, MusicAppListActivity.class));
        }

        if (preference == mPolicy) {
            Uri uri = Uri.parse("http://blog.example/user/privacy-policy");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        if (preference == mNoAdePref) {
            String applicationPackageName = "com.pribeza.simplemusicalarmp";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + applicationPackageName));
            startActivity(intent);
        }

        if (preference == mVolumePref) {
            DataDialog();
        }

        if (preference == mVolumeFadeInPref) {
            // By the time this runs the checkbox has already toggled, so isChecked() is the new
            // state written to the PREFS_NAME file.
            if (mVolumeFadeInPref.isChecked()) {
                SharedPreferences.Editor editor = SettingsActivity.this.getSharedPreferences(
                        PREFS_NAME, Activity.MODE_PRIVATE).edit();
                editor.putBoolean(KEY_VOLUME_FADE_IN, true);
                editor.commit();
            } else {
                SharedPreferences.Editor editor = SettingsActivity.this.getSharedPreferences(
                        PREFS_NAME, Activity.MODE_PRIVATE).edit();
                editor.putBoolean(KEY_VOLUME_FADE_IN, false);
                editor.commit();
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Shared by DataDialog(), the slider listener and the Done handler: the last slider value,
     * saved only on Done.
     */
    private int mProgress = 0;
    private AlertDialog alertDialog;
    private AudioManager audioManager;
    private SeekBar seekBar;

    /**
     * Shows the volume dialog and starts a looping preview; audioManager is assigned here before
     * the slider listener can use it.
     */
    private void DataDialog() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 음악 스트림의 최대 볼륨
        int ringtoneMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 현재 음악 스트림의 볼륨
        int ringtoneSavedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SharedPreferences sp = SettingsActivity.this.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Uses 10 when no level was saved; the music stream is set to this level before the
        // preview starts, so the tone plays at the stored level.
        mProgress = sp.getInt(KEY_VOLUME, 10);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mProgress, 0);
        try {
            // The player is set to null in the cancel and Done handlers and in onDestroy(), so one
            // left from an earlier dialog is reused.
            if (mMediaPlayer == null)
                mMediaPlayer = new MediaPlayer();
            // The default alarm tone is routed to STREAM_MUSIC, the same stream the slider
            // controls, so the user hears each change.
            mMediaPlayer.setDataSource(SettingsActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            // Loop the default alarm tone while the volume is being adjusted
            mMediaPlayer.start();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        viewInDialog = inflater.inflate(R.layout.seekbar, null);
        seekBar = (SeekBar) viewInDialog.findViewById(R.id.SeekBar01);

        // The slider spans 0 to the stream maximum; for example, with a maximum of 15 and a saved
        // level of 10, the thumb starts at 10 of 15.
        seekBar.setMax(ringtoneMaxVolume);
        seekBar.setProgress(mProgress);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(viewInDialog);
        builder.setTitle(this.getString(R.string.alarm_volume_title));
        // Back or an outside tap ends the preview without saving; the music stream stays at the
        // last slider value.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        releasePreview();
                    }
                });

        // Saves the last slider value, then stops the preview; for example, dragging from 10 to 7
        // and pressing Done stores 7 under KEY_VOLUME.
        builder.setPositiveButton(this.getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = SettingsActivity.this.getSharedPreferences(
                                PREFS_NAME, Activity.MODE_PRIVATE).edit();
                        editor.putInt(KEY_VOLUME, mProgress);
                        editor.commit();
                        dialog.dismiss();
                        releasePreview();
                    }
                }).create();

        builder.show();
    }

    /**
     * Each slider change is applied to the music stream at once, with no flags, so no system
     * volume UI is shown.
     */
    public SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mProgress = progress;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mProgress, 0);
        }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Registered in refresh() only on the snooze list, so the cast holds for every call.
        ListPreference listPref = (ListPreference) preference;
        int idx = listPref.findIndexOfValue((String) newValue);
        // Looks up the label that belongs to the chosen value so the summary shows that label
        // rather than the raw value.
        listPref.setSummary(listPref.getEntries()[idx]);

        // Returning true accepts the change, so the framework persists the new value.
        return true;
    }

    /**
     * Called from onResume() so the music summary shows a title picked in another screen on
     * return.
     */
    private void refresh() {
        SharedPreferences pref = SettingsActivity.this.getSharedPreferences(PREFS_NAME,
                Activity.MODE_PRIVATE);
        // Falls back to the literal "music" when no title has been stored yet.
        String title = pref.getString(KEY_TITLE, KEY_MUSIC);
        mNoAdePref = findPreference(KEY_NO_AD);
        mMusicPref = findPreference(KEY_MUSIC);
        mMusicPref.setSummary(title);
        mPolicy = findPreference(KEY_POLICY);

        // The summary shows the label of the currently stored snooze entry.
        ListPreference snoozePref = (ListPreference) findPreference(KEY_ALARM_SNOOZE);
        // Set the summary based on current preference value
        snoozePref.setSummary(snoozePref.getEntry());
        // Set the OnPreferenceChangeListener so the summary can be updated when a preference changes.
        snoozePref.setOnPreferenceChangeListener(SettingsActivity.this);
    }

}
