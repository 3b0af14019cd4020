/*
 * Plays an alarm when started with an alarm wrapped in a bundle extra. An alarm with no alert URI
 * drives music playback through MusicButtonReceiver broadcasts. An alarm with an alert plays it
 * looped on the music stream through a MediaPlayer, falling back to a bundled ringtone. Both paths
 * take the music volume from the saved "volume" preference, either at once or by a stepwise
 * fade-in through volumeHandler, and first record the prior volume so stop() can put it back. A
 * delayed KILLER message ends an alarm after ALARM_TIMEOUT_SECONDS, broadcasting how long it rang
 * before the service stops itself.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pribeza.simplemusicalarm.R;

import java.io.IOException;

/**
 * Manages playing the alarm sound.
 */
public class AlarmKlaxon extends Service {

    private static final String DEFAULT_ALARM_TIMEOUT = "10";

    /**
     * Static so isPlayingAlarm() can answer without an instance. play() sets it and only stop()
     * clears it, which makes stop() do its restore-and-release work once.
     */
    private static boolean mPlaying = false;
    private MediaPlayer mMediaPlayer;
    private int mInitialCallState;

    // Internal messages
    private static final int KILLER = 1000;
    private Context mContext;
    private static final int ALARM_TIMEOUT_SECONDS = 10 * 60;
    /**
     * Created when the service is built, so its messages arrive on the same thread as
     * onStartCommand and stop().
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KILLER:
                    Log.v("*********** Alarm killer triggered ***********");
                    // msg.obj is the alarm handed to enableKiller, so the broadcast names the
                    // alarm that timed out.
                    sendKillBroadcast((Alarm) msg.obj);
                    // stopSelf leads to onDestroy, whose stop() call restores the volume and
                    // releases the player.
                    stopSelf();
                    break;
            }
        }
    };
    private Alarm mCurrentAlarm;
    private long mStartTime;
    private AudioManager mAudioManager;
    public static int VOLUME_STOP = 0;
    public static int VOLUME_PLAING = 1;
    /**
     * Static; play() sets it to VOLUME_PLAING and onDestroy() to VOLUME_STOP, and volumeHandler
     * keeps stepping only while it holds VOLUME_PLAING.
     */
    public static int mMusicStatus = VOLUME_STOP;
    private int mSetVolume;
    /**
     * Target volume read from preferences in play(). mSetVolume is the step a fade-in has reached
     * and is reset to 0 on each play().
     */
    private int mProgress;
	// Raises the music volume step by step until the saved volume is reached.
	private Handler volumeHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
				if(mMusicStatus == VOLUME_PLAING){
					// One step per message, rescheduled 5 s later until the target is reached.
					// With a target of 3 the volume goes 1, 2, 3 at 0 s, 5 s and 10 s, so the
					// default 10 arrives after 45 s. With a target of 0 the first step sets 1 and
					// the else branch drops it back to 0.
					mSetVolume += 1;
					
					mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSetVolume, 0);
					if(mSetVolume < mProgress){
						volumeHandler.sendEmptyMessageDelayed(0, 5000);
					}else{
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgress, 0);
					}
				}
		}
		
	};

    @Override
    public void onCreate() {
    	Log.v("ICAN *********** onCreate ***********");

    	mContext = this.getBaseContext();
        // Paired with releaseCpuLock in onDestroy, so the CPU stays awake for the service's whole
        // life.
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
    	
    }

    @Override
    public void onDestroy() {
    	Log.v("ICAN *********** onDestroy ***********");
        // Stop audio playing
        stop();
        // End a fade-in that is still stepping the volume up.
        mMusicStatus = VOLUME_STOP;
        volumeHandler.removeMessages(0);
        // Release wakelock.
        AlarmAlertWakeLock.releaseCpuLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v("ICAN *********** onStartCommand ***********");
        // No intent, tell the system not to restart us.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // The alarm arrives in a Bundle under the same key that AlarmReceiver uses when it builds
        // the start intent.
        Alarm alarm = intent.getBundleExtra("intent.extra.alarm").getParcelable("intent.extra.alarm");
        if (alarm == null) {
            Log.v("ICAN AlarmKlaxon failed to parse the alarm from the intent");
            stopSelf();
            return START_NOT_STICKY;
        }
        if(alarm.label != null){
	        // A label equal to the localized "stop" string asks for the music to stop. Only
	        // KEY_STOP is broadcast; nothing plays and no killer is scheduled.
	        if(alarm.label.compareTo(getString(R.string.stop))==0){
	        	stop(alarm);
	        }else{
	        	play(alarm);
	        }
        }else{
        	play(alarm);
        }

        mCurrentAlarm = alarm;
        IntroActivity.mAlarm = alarm;

        // Reschedules the next pending alarm after every start, whichever branch ran.
        Alarms.setNextAlert(getApplicationContext());
        // Lets the system restart the service after killing it. A restart with a null intent is
        // caught above and stops at once.
        return START_STICKY;
    }

    private void sendKillBroadcast(Alarm alarm) {
    	long millis = System.currentTimeMillis() - mStartTime;
        // Rounded to the nearest minute: 600000 ms reports 10, and 89000 ms reports 1.
        int minutes = (int) Math.round(millis / 60000.0);
        // AlarmReceiver handles this action, reading the bundled alarm and "alarm_killed_timeout"
        // to replace the notification.
        Intent alarmKilled = new Intent("com.pribeza.simplemusicalarm.deskclock.alarm_killed");
        Bundle alarmBundle = new Bundle();
        alarmBundle.putParcelable("intent.extra.alarm", alarm);
        alarmKilled.putExtra("intent.extra.alarm", alarmBundle);
        alarmKilled.putExtra("alarm_killed_timeout", minutes);
        Utils.sendImplicitBroadcast(this, alarmKilled);
    }
    private void stop(Alarm alarm) {
        // Only broadcasts KEY_STOP. mPlaying, the volume and any pending killer stay as they are.
        Utils.sendImplicitBroadcast(this, new Intent(MusicButtonReceiver.KEY_STOP));
    }
    // Do the common stuff when starting the alarm.
    private void play(Alarm alarm) {
        Log.v("ican AlarmKlaxon.play() ");
        // Each fade-in starts from 0. The current music volume is captured before any change so
        // stop() can restore it.
        mSetVolume = 0;
        mMusicStatus = VOLUME_PLAING;
    	
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	
        // No alert URI selects music mode: KEY_STOP is broadcast, the volume is set or fading in,
        // then KEY_TOGGLE is broadcast.
        if (alarm.alert == null) {
    		SharedPreferences sp = getSharedPreferences("musicalarm", MODE_PRIVATE);
    		// Defaults to 10 when no volume has been saved; both branches read it the same way.
    		mProgress = sp.getInt("volume", 10);
    		boolean isFadeIn = sp.getBoolean("volume_fade_in", false);
    				
        	Utils.sendImplicitBroadcast(this, new Intent(MusicButtonReceiver.KEY_STOP));
        	
        	if(isFadeIn){
    			// The first step runs after this call returns to the looper, not inside play().
    			volumeHandler.sendEmptyMessage(0);
        	}else{
        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgress, 0);
        	}
        	
        	Utils.sendImplicitBroadcast(this, new Intent(MusicButtonReceiver.KEY_TOGGLE));
        } else {
        	// Releases any player and pending killer from an earlier play() before a new
        	// MediaPlayer is made.
        	stop();
        	
    		SharedPreferences sp = getSharedPreferences("musicalarm", MODE_PRIVATE);
    		mProgress = sp.getInt("volume", 10);
    		boolean isFadeIn = sp.getBoolean("volume_fade_in", false);
  				
        	if(isFadeIn){
    			volumeHandler.sendEmptyMessage(0);
        	}else{
        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgress, 0);
        	}
        	
        	Utils.sendImplicitBroadcast(this, new Intent("com.pribeza.simplemusicalarm.deskclock.ALARM_ALERT"));
        	// A silent alarm still gets the volume change, the ALARM_ALERT broadcast and the
        	// killer, but no MediaPlayer.
        	if(!alarm.silent){
	            Uri alert = alarm.alert;
	            // Fall back on the default alarm if the database does not have an
	            // alarm stored.
	            if (alert == null) {
	                alert = RingtoneManager.getDefaultUri(
	                        RingtoneManager.TYPE_ALARM);
	                Log.v("Using default alarm: " + alert.toString());
	            }
        	
	            mMediaPlayer = new MediaPlayer();
	            // On a playback error the player is released and the field cleared, so stop()
	            // won't touch it again. Returning true marks the error as handled.
	            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	                @Override
	                public boolean onError(MediaPlayer mp, int what, int extra) {
	                    Log.e("Error occurred while playing audio.");
	                    mp.stop();
	                    mp.release();
	                    mMediaPlayer = null;
	                    return true;
	                }
	            });
	            try {
	                mMediaPlayer.setDataSource(this, alert);
	                startAlarm(mMediaPlayer);
	            } catch (Exception ex) {
	                Log.v("Using the fallback ringtone");
	            try {
	                // If the alert URI cannot be set or prepared, the same player is reset and
	                // loaded with the bundled fallbackring. A failure there too is only logged,
	                // and the killer is still scheduled below.
	                mMediaPlayer.reset();
	                setDataSourceFromResource(getResources(), mMediaPlayer,
	                        R.raw.fallbackring);
	                startAlarm(mMediaPlayer);
	            } catch (Exception ex2) {
	                // Even the fallback ringtone could not be played.
	                Log.e("Failed to play fallback ringtone", ex2);
	                }
	            }
        	}
        }

        // Set even when no sound started, so stop() still restores the volume and sends
        // ALARM_DONE.
        mPlaying = true;
        mStartTime = System.currentTimeMillis();
        // The timeout is measured from this start, matching the mStartTime used in
        // sendKillBroadcast.
        enableKiller(alarm);
    }

    // Do the common stuff when starting the alarm.
    private void startAlarm(MediaPlayer player)
            throws IOException, IllegalArgumentException,
                   IllegalStateException {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // do not play alarms if stream volume is 0
        // (typically because ringer mode is silent).
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            // Looping keeps the sound going until stop() or the killer ends it.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(true);
            player.prepare();
            player.start();
        }
    }

    private void setDataSourceFromResource(Resources resources,
            MediaPlayer player, int res) throws IOException {
        // Raw resources sit inside the package file, so the descriptor's offset and length pick
        // out just this resource. It is closed once the player has taken the data source.
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
        }
    }

    /**
     * Music volume found by play(), written back by stop().
     */
    private int mCurrentVolume;
    /**
     * Stops alarm audio.
     */
    public void stop() {
        Log.v("AlarmKlaxon.stop()");
        // Runs even when nothing plays, so a stop from onDestroy leaves no timeout pending.
        disableKiller();

        if (mPlaying) {
            // Cleared first so a second stop(), as from play() then onDestroy, skips the restore,
            // the broadcast and the release.
            mPlaying = false;
            // Back to the music volume that play() found.
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
                    AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
            Intent alarmDone = new Intent("com.pribeza.simplemusicalarm.deskclock.ALARM_DONE");
            Utils.sendImplicitBroadcast(this, alarmDone);

            // Stop audio playing
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Kills alarm audio after ALARM_TIMEOUT_SECONDS, so the alarm
     * won't run all day.
     */
    private void enableKiller(Alarm alarm) {
        // 1000 × 600 = 600000 ms, ten minutes after play().
        mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER, alarm),
                1000 * ALARM_TIMEOUT_SECONDS);
    }

    private void disableKiller() {
        mHandler.removeMessages(KILLER);
    }

    /**
     * True from play() until stop(), shared across instances because the field is static.
     */
    public static boolean isPlayingAlarm() {
    	return mPlaying;
    }
}
