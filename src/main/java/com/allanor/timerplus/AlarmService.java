package com.allanor.timerplus;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.allanor.timerplus.models.TimerModel;

import java.io.IOException;

/**
 * Manages playing alarm sound & vibration & keeping Alarm state
 */
public class AlarmService extends Service {
    private static final String TAG = "AlarmService";
    /**
     * Shared by the start and stop intents in AlarmReceiver.
     */
    static final String ACTION = "com.allanor.timerplus.ALARM_ALERT_ACTION";

    // Default time to silence alarm after.
    private static final int ALARM_TIMEOUT_SECONDS = 60 * 2;

    /**
     * Message code for the timeout; disableKiller removes every pending message with this code.
     */
    private static final int KILLER = 1000;
    /**
     * 500 ms off, 500 ms on. Repeat index 0 loops the pattern, and -1 plays it once.
     */
    private static final long[] vibratePattern = new long[] { 500, 500 };

    private boolean playing;
    private Vibrator vibrator;
    private MediaPlayer player;
    private TelephonyManager telephonyManager;
    /**
     * Set after playback starts; sendKillBroadcast reports the minutes elapsed since then.
     */
    private long startTime;

    // Internal messages
    // Alarm killer
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case KILLER:

                Log.d(TAG, "Killer initiatied");
                // Send time out broadcast
                sendKillBroadcast((TimerModel) msg.obj);

                // Stop playing sound/vibration and dismiss notification
                stopSelf();
                break;
            }
        }
    };

    private TimerModel currentTimer; //alarm that will fire
	private Settings preferences;
	private float currentVolume;
	private float endVolume;
    
    
    private void sendKillBroadcast(TimerModel timer) {
    	if(timer != null) {
    		Log.d(TAG, "send kill broadcast for alarm: " + timer.Name);
    		long millis = System.currentTimeMillis() - startTime;
	        // Rounds to the nearest minute: 150000 ms is 2.5, giving 3; 89000 ms is about 1.48,
	        // giving 1.
	        int minutes = (int) Math.round(millis / 1000.0 / 60.0);
	
	        // AlarmReceiver handles this action by stopping this service.
	        Intent alarmKilled = new Intent("com.allanor.timerplus.ALARM_KILLED_ACTION");
			alarmKilled.putExtra("timerId", timer.ID);
	        alarmKilled.putExtra("alarmTimeout", minutes);
	        sendBroadcast(alarmKilled);
    	}
    }

    // Kills the alarm when the call state leaves idle
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {

            // Both ringing and off-hook count as leaving idle and end the alarm.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
            	sendKillBroadcast(currentTimer);
                stopSelf();
            }
        }        
    };

  	
    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "no binding!!!");
		return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating alarm service");
        
        preferences = new Settings(this);
        
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // Listen for incoming calls to kill the alarm.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(
                phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying alarm service");
        // Stops the sound, vibration and timeout before the call listener is removed.
        stop();
        // Stop listening for incoming calls.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retStartCode = START_NOT_STICKY;

        // No intent, tell the system not to restart us.
        if (intent == null) {
            Log.d(TAG, "starting alarm service, but no intent :(");
            stopSelf();
            return retStartCode;
        }

        // Retrieve the timerId from the intent
        int timerId = intent.getIntExtra("timerId", -1);

        // No alarm/timer id, there no point to continue.
        if (timerId == -1) {
            Log.d(TAG, "Starting alarm service, but no alarm ID");
            stopSelf();
            return retStartCode;
        }

        DatabaseHelper db = new DatabaseHelper(this);
        final TimerModel timer =  db.getTimerById(timerId); 
        if (timer == null) {
            Log.d(TAG, "Starting alarm service, but timer was null");
            stopSelf();
            return retStartCode;
        } else if (currentTimer != null) {
        	// Stopped here, not through the kill broadcast, whose receiver would stop this service
        	// and so the new alarm as well.
        	Log.d(TAG, "Killing the current alarm: " + currentTimer.Name);
        	stop();
        	currentTimer = null;
        }

        // A sticky restart delivers a null intent, which the null-intent branch above answers by
        // stopping again.
        retStartCode = START_STICKY; //by this point we have done error checking so its safe to assume we are running
        
        currentTimer = timer;

        Log.d(TAG, "Starting Current Alarm: " + currentTimer.Name);
        
        // start playing the alarm sound
       play(timer);

        return retStartCode;
    }  

    // Do the common stuff when starting the alarm.
    private void play(TimerModel timer) {
        Log.d(TAG, "Playing alarm: " + timer.Name);
        // Make sure we are stop before starting
        stop();       
       
        Log.d(timer.Name + "  ALARM SOUND: " + timer.AlarmSound + "   URI:" + timer.AlarmSoundUri , "AlarmService");
        
        Uri alarmNoise = Uri.parse(timer.AlarmSoundUri);
        
        player = new MediaPlayer();
        
        // The player is released and nulled here, so stop() later skips it.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                player.stop();
                player.release();

                clearNotifications();
                player = null;
                return true;
            }
        });
        
    
        try {
            // Check if we are in a call. If we are, use the buzzer resource
            // at zero volume to not disrupt the call.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // During a call the buzzer plays at zero volume so the call is not disturbed.
                player.setVolume(0f,0f);
                
                setDataSourceFromResource(getResources(), player, R.raw.buzzer);
            } else {
            	// The wake volume is a percentage; 75 becomes 0.75. currentVolume starts equal to
            	// endVolume, so there is no ramp.
            	endVolume = preferences.getWakeVolume() / 100;
            	currentVolume = endVolume;
            	
            	player.setVolume(currentVolume, currentVolume);
            	
            	if(alarmNoise == null || alarmNoise.toString().equalsIgnoreCase("")) {
            		setDataSourceFromResource(getResources(), player, R.raw.buzzer);
            		Log.d("buzzer", "buzzer");
            	}
            	else { 
            		 player.setDataSource(this, alarmNoise);
            		 Log.d("ringtone", alarmNoise.toString());
            	}
            }
            
            // Loops unless the timer is set to play its sound only once.
            startAlarm(player, !timer.PlaySoundOnlyOnce);
            
        } catch (Exception ex) {
            Log.e(TAG, "exception playing alarm", ex);

            // Fall back to the built-in buzzer.
            player.reset();
            try {
                setDataSourceFromResource(getResources(), player, R.raw.buzzer);
               startAlarm(player, !timer.PlaySoundOnlyOnce);
            } catch (Exception ex2) {
                // At this point we just don't play anything.
            	Log.e(TAG, "failed to load any sound", ex2);
            }
        } 

        if (vibrator != null) {
        	// Vibration loops or plays once following the same PlaySoundOnlyOnce rule as the
        	// sound.
        	if(preferences.getVibrate())
        		vibrator.vibrate(vibratePattern, timer.PlaySoundOnlyOnce ? -1 : 0);
        	else
        		vibrator.cancel();
       }
            
       
        // Start the timeout timer
        enableKiller(timer);
        startTime = System.currentTimeMillis();
    }
    
    // Playing should not exceed two minutes
    private void enableKiller(TimerModel timer) {
        // 1000 * 120 = 120000 ms until the timeout fires.
        handler.sendMessageDelayed(handler.obtainMessage(KILLER, timer), 1000 * ALARM_TIMEOUT_SECONDS);
    }

    private void disableKiller() {
        handler.removeMessages(KILLER);
    }

    // Make sure we are stop playing the sound
    private void stop() {
        Log.d(TAG, "stopping the alarm player");

        // playing becomes true only once startAlarm has started the player.
        if (playing) {
            playing = false;
            Log.d(TAG, "stopping the vibrator");
            vibrator.cancel();

            if (player != null) {
                Log.d(TAG, "stopping the media player");
                player.stop();
                player.release();
                player = null;
                // Only the ringing timer's notification goes; other timers' stay.
                clearNotifications();
            }
        }
        disableKiller();
    }
    

    private void startAlarm(MediaPlayer aPlayer, boolean loopSound)
    throws java.lang.IllegalStateException, IOException {
    	
    	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	int alarmStream = Settings.getAlarmStream();
        int volume = am.getStreamVolume(alarmStream);
        am.setStreamVolume(alarmStream, volume, 0);
        
	       // The stream type must be set before prepare() to take effect.
	       aPlayer.setAudioStreamType(alarmStream);
	       aPlayer.setLooping(loopSound);
	       aPlayer.prepare();
	       aPlayer.start();
	    playing = true;
    }

    private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res)
            throws IOException {
        Log.d(TAG, "setting the media player data source to resource id: " + res);

        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns.
            afd.close();
        }
    }
    
    // Clear the notification of the timer whose alarm this is.
    private void clearNotifications() {
        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(currentTimer.ID);        
    }
}
