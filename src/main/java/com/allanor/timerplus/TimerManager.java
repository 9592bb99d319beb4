/*
 * Carries out timer actions and their system alarms. Each public action takes the timer from an
 * AtomicReference and lets the model change its own state. It then writes the new times through
 * DatabaseHelper, puts the model back in the reference, and schedules or cancels an AlarmManager
 * broadcast to AlarmReceiver. The timer ID is the PendingIntent request code, so each timer has at
 * most one pending alarm.
 */
package com.allanor.timerplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allanor.timerplus.models.TimerModel;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public class TimerManager {
    private static TimerManager timerManager;

    private Context context;

    public static TimerManager get(Context context) {
        // The first context passed creates the shared instance and is kept for good; later
        // contexts are ignored. Creation is not synchronized.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (timerManager == null) {
            timerManager = new TimerManager(context);
        }

        return timerManager;
    }

    public TimerManager(Context context) {
        this.context = context;
    }

    public void startTimer(AtomicReference<TimerModel> reference, boolean restart) {

        TimerModel timer = reference.get();
        timer.startTimer(restart);

        // Three separate updates, each in its own transaction. Besides the run times, the name,
        // length and sound settings are saved here, so edits made before starting are stored.
        DatabaseHelper dh = new DatabaseHelper(this.context);
        dh.updateTimer(timer.ID, timer.LastStarted, timer.LastStopped, timer.Paused, timer.TemporaryTimeInSec);
        dh.updateTimer(timer.ID, timer.AlarmSound, timer.AlarmSoundUri);
        dh.updateTimer(timer.ID, timer.Name, timer.TimeInSec, timer.AlarmSound, timer.AlarmSoundUri, timer.PlaySoundOnlyOnce, timer.ContinueTickingUp);
        reference.set(timer);
        // Runs after the database write. scheduleSystemAlarm dereferences LastStarted, so
        // timer.startTimer must have set it.
        scheduleSystemAlarm(timer);
    }

    public void StopTimer(AtomicReference<TimerModel> reference){
        TimerModel timer = reference.get();
        timer.stopTimer();

        DatabaseHelper dh = new DatabaseHelper(this.context);
        dh.updateTimer(timer.ID, timer.LastStarted, timer.LastStopped, timer.Paused, timer.TemporaryTimeInSec);
        reference.set(timer);
        killAlarm(timer);
    }

    public void PauseTimer(AtomicReference<TimerModel> reference){
        TimerModel timer = reference.get();
        timer.pauseTimer();

        DatabaseHelper dh = new DatabaseHelper(this.context);
        dh.updateTimer(timer.ID, timer.LastStarted, timer.LastStopped, timer.Paused, timer.TemporaryTimeInSec);
        reference.set(timer);
        killAlarm(timer);
    }

    public void AddSecondsToTimer(AtomicReference<TimerModel> reference, int secondsToAdd){
        TimerModel timer = reference.get();
        timer.addSecondsToTimer(secondsToAdd);

        DatabaseHelper dh = new DatabaseHelper(this.context);
        dh.updateTimer(timer.ID, timer.LastStarted, timer.LastStopped, timer.Paused, timer.TemporaryTimeInSec);
        reference.set(timer);

        // Only a timer that is counting down gets a new alarm. The old one is cancelled first so
        // the trigger time reflects the added seconds.
        if (timer.getIsRunning() && !timer.getIsPaused() && !timer.getIsExpired()) {
            killAlarm(timer);
            scheduleSystemAlarm(timer);
        }
    }

    private void killAlarm(TimerModel timerModel) {
        if (timerModel != null) {
            // Notify the receivers that the alarm has been killed.
            long alarmTimeoutMilliSec = 1000; // 1 second.
            // 1000 / 60000.0 is about 0.0167, which rounds to 0, so the broadcast carries an
            // alarmTimeout of 0.
            int alarmTimeoutMin = (int) Math.round(alarmTimeoutMilliSec / 60000.0);
            Intent intentAlarmOff = new Intent("com.allanor.timerplus.ALARM_KILLED_ACTION");
            intentAlarmOff.putExtra("timerId", timerModel.ID);
            intentAlarmOff.putExtra("alarmTimeout", alarmTimeoutMin);
            this.context.sendBroadcast(intentAlarmOff);

            Intent intent = new Intent(this.context, AlarmReceiver.class);
            intent.putExtra("alarm_id", timerModel.ID + "");
            // Cancel matches on intent equality plus request code, and extras are ignored in that
            // comparison. So this matches the alarm scheduled with a "timerId" extra even though
            // this intent carries "alarm_id".
            PendingIntent pi = PendingIntent.getBroadcast(this.context, timerModel.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            // Release the CPU lock in case the alarm is currently going off.
            AlarmReceiver.releaseCpuLock(this.context);

        }
    }

    private void scheduleSystemAlarm(TimerModel timerModel) {
        Calendar cal = Calendar.getInstance();
        // Time to wait = (length in seconds, including extra time) - (length of time since last started)
        int secondsRemaining = (timerModel.TimeInSec + timerModel.TemporaryTimeInSec) - (int) (cal
                .getTimeInMillis() - timerModel.LastStarted.getTime()) / 1000;
        // Elapsed milliseconds are cast to int and then divided by 1000, which truncates. Example:
        // TimeInSec 60, TemporaryTimeInSec 30, started 20,900 ms ago gives 90 - 20 = 70, so the
        // alarm is set 70 seconds from now. A negative result puts the trigger in the past, and
        // AlarmManager fires it at once.
        cal.add(Calendar.SECOND, secondsRemaining);

        Intent intent = new Intent(this.context, AlarmReceiver.class);
        intent.putExtra("timerId", timerModel.ID);
        // FLAG_UPDATE_CURRENT reuses the pending intent with this timer's request code and
        // replaces its extras, so rescheduling replaces the earlier alarm rather than adding one.
        PendingIntent pi = PendingIntent.getBroadcast(this.context, timerModel.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /**
     * Schedules again the alarm of every timer that is counting down, by the same rule as
     * AddSecondsToTimer.
     */
    public void rescheduleAllTimers(){
        // Only schedules; timers that aren't counting down get no cancel from here.
        DatabaseHelper dh = new DatabaseHelper(this.context);
        for (TimerModel timer : dh.getTimersSortedByDisplayOrder()) {
            if (timer.getIsRunning() && !timer.getIsPaused() && !timer.getIsExpired()) {
                scheduleSystemAlarm(timer);
            }
        }
    }
}
