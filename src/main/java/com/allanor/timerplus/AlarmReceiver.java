package com.allanor.timerplus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.allanor.timerplus.activities.EditTimerActivity;
import com.allanor.timerplus.models.TimerModel;

/**
 * Receives timer alarms: starts or stops the AlarmService for the given timer
 * and posts the "done" notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmWakeLock";
    private static final String WAKE_LOCK_TAG = "com.allanor.timerplus.alarm_wake_lock";
    /**
     * Static, so one lock outlives each receiver instance. The system discards a receiver after
     * onReceive, so an instance field would lose the lock.
     */
    private static PowerManager.WakeLock cpuWakeLock;

	/**
	 * turn off alarm service
	 * 
	 * @param context
	 *            this context
	 * @param timerId
	 *            the timer id to stop
	 */
	public static void silenceAlarm(Context context, int timerId) {

		// Stop the AlarmService
		Intent alarmService = new Intent(AlarmService.ACTION).setPackage(context.getPackageName());
		alarmService.putExtra("timerId", timerId);
		context.stopService(alarmService);

	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing extra, and any negative id is treated the same way.
        int timerID = intent.getIntExtra("timerId", -1);
        String action = intent.getAction();

        if (timerID < 0) {
            Log.e("AlarmReciever", "Alarm fired but id was missing");
        } else if ("com.allanor.timerplus.ALARM_KILLED_ACTION".equals(action)) {
			// The alarm was killed, so just stop the AlarmService
			Intent stopAlarm = new Intent(AlarmService.ACTION).setPackage(context.getPackageName());
			// stopService matches only the service's component, so the timerId extra has no effect
			// on which service stops.
			stopAlarm.putExtra("timerId", timerID);

			context.stopService(stopAlarm);

		} else {
			DatabaseHelper db = new DatabaseHelper(context);
			// Null when the timer was deleted after it was scheduled; then nothing fires.
			TimerModel timer = db.getTimerById(timerID);
			if (timer != null) {
				fireAlarm(timer, context);
			}
		}
    }

    /**
     * fires the alarm and posts the "done" notification
     * 
     * @param timer
     *            the timer that fired
     * @param context
     *            this application context
     */
    private void fireAlarm(TimerModel timer, Context context ) {       
    	
        // Get a wake lock for the alarm
        acquireCpuWakeLock(context);
        
        // Closes open system dialogs, such as the notification shade, so the alarm screen is not
        // hidden behind them.
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogs);

        // Start the AlarmService
        Intent alarmService = new Intent(AlarmService.ACTION).setPackage(context.getPackageName());
        
        alarmService.putExtra("timerId", timer.ID);
        // If the service is already running, this delivers a new onStartCommand, which ends the
        // current alarm and plays this one.
        context.startService(alarmService);
        
        // A new activity is needed unless this timer is the one being edited
        boolean newActivityNeeded = (timer.ID != EditTimerActivity.staticTimerId);


        Intent notify = new Intent(context, EditTimerActivity.class);     
        		
        notify.putExtra("timerId", timer.ID);
        notify.putExtra("killAlarmSound", 1);
       
        
       // newActivityNeeded is true when this timer is not the one open in EditTimerActivity. Otherwise
       // SINGLE_TOP hands the intent to the open activity instead of stacking a second copy.
       if (newActivityNeeded == true) {
            notify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

       } else {
            notify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

       }

        notify.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The timer ID as request code gives each timer its own PendingIntent. With flags 0, an
        // existing one for the same ID is reused with its original extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, timer.ID, notify, 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String timerName = context.getResources().getString(R.string.timer);
        	  // Blank or whitespace-only names fall back to the generic timer label.
        	  if(timer.Name != null && timer.Name.trim().equalsIgnoreCase("") == false)
                  timerName = timer.Name;
        	
        String text =  timerName + " " + context.getString(R.string.done_notification);
        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification)
                .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(context.getString(R.string.app_name))
                .setContentText(text).setContentIntent(contentIntent).build();
        // The notification survives "clear all". Only NotificationManager cancel calls remove it,
        // such as AlarmService.clearNotifications.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        
        // The notification id is the timer ID, so a timer that fires again replaces its own
        // notification.
        nm.notify(timer.ID, notification);
    }

   
    /**
     * Acquires only when the wake-lock setting is on. A second call while a lock is held returns
     * early, so locks never stack. Synchronized so that two callers cannot each create a lock.
     */
    public static synchronized void acquireCpuWakeLock(Context context) {

    	Settings settings = new Settings(context);
    	if(settings.getWakeLock()) {
    		
    		if (cpuWakeLock != null) {
    			Log.d(TAG, "Already acquired");
    			return;
    		}

    		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    		// FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns it on, and
    		// ON_AFTER_RELEASE keeps it lit briefly after release.
    		cpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
    				| PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
    		cpuWakeLock.acquire();
    		Log.d(TAG, "wake lock acquired");
    		 if (context instanceof Activity) { //sometimes we get a application as the context...
		        	Window window = ((Activity) context).getWindow();
		        	if(window != null)
		        		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        }
    	}   
    }

    /**
     * Does nothing when no lock is held. Keep-screen-on is cleared only for an Activity context.
     */
    public static synchronized void releaseCpuLock(Context context) {
    	

		//context param only added to support removing keepscreen on
        if (cpuWakeLock != null) {
            cpuWakeLock.release();
            cpuWakeLock = null;
            Log.d(TAG, "wake lock released");
            
            if (context instanceof Activity) {  //sometimes we get a application as the context...
	        	Window window = ((Activity) context).getWindow();
	        	if(window != null)
	        		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
           
        }
    }
}
