/*
 * Models one countdown timer: its set duration, extra seconds added while it runs, and its state,
 * held as start, stop and pause timestamps in which null or epoch zero means unset. Elapsed time
 * runs from the start stamp to the pause stamp or to now. The remaining hours, minutes and
 * seconds, the percentage and expiry all come from TimeInSec plus TemporaryTimeInSec minus that
 * elapsed time. startTimer, pauseTimer and stopTimer only rewrite the stamps. The class also holds
 * the string keys for intent actions and extras.
 */
package com.allanor.timerplus.models;

import android.content.Context;
import android.util.Log;

import com.allanor.timerplus.R;

import java.util.Calendar;
import java.util.Date;

public class TimerModel {
	public int ID = -1;
	public String Name = "Alarm Name";
	public String AlarmSound;
	public String AlarmSoundUri;
	public int TimeInSec;
	public Date LastStarted;
	public Date LastStopped;
	public Date Paused;

	public int DisplayOrder;
	public boolean ContinueTickingUp = true;
    public boolean PlaySoundOnlyOnce = false;
    public int TemporaryTimeInSec; //added through addSecondsToTimer, cleared when the timer is restarted or stopped
    /**
     * Epoch zero is the "unset" marker; stopTimer and startTimer write it instead of null, and
     * each null check also tests for it.
     */
    static final Date minDate = new Date(0);
    static final int SECONDS_IN_HOUR = 3600;
    public static final String ALARM_ALERT_ACTION = "com.allanor.timerplus.ALARM_ALERT_ACTION";
    public static final String EXTRA_ALARM_TIMEOUT = "alarmTimeout";
    public static final String EXTRA_NEW_TIMER = "newTimer";
    public static final String EXTRA_EDIT_MODE = "edit";
    public static final String ALARM_KILLED_ACTION = "com.allanor.timerplus.ALARM_KILLED_ACTION";
    public static final String EXTRA_TIMER_ID = "timerId";
    public static final String EXTRA_SOUND_ALARM = "soundAlarm";
    public static final String EXTRA_KILL_ALARM_SOUND = "killAlarmSound";

	/**
	 * Joins fields with no separators, so ID 3, Name "Tea" and TimeInSec 120 begin "3Tea120".
	 */
	public String getString() {
		String toGo = "" + ID;
		toGo += Name;
		toGo += TimeInSec;
		toGo += DisplayOrder;
        toGo += PlaySoundOnlyOnce;
        toGo += AlarmSound;
        toGo += AlarmSoundUri;
		return toGo;
	}

	/**
	 * An unstarted timer reports its whole duration as elapsed, so the remaining parts read 0.
	 * Integer division truncates, so 90,500 ms gives 90.
	 */
	public int getDeltaInSeconds() {
        if(getStartIsNull()) return TimeInSec + TemporaryTimeInSec;
        return getPauseTimeIsAfterStartTime()
                ? (int) ((Paused.getTime() - LastStarted.getTime()) / 1000)
                :  (int) ((new Date().getTime() - LastStarted.getTime()) / 1000);
	}

	/**
	 * Same rule as getDeltaInSeconds but keeps the fraction, so 1,500 ms gives 1.5 for smooth
	 * progress.
	 */
	public float getDeltaInSecondsPrecise() {
        if(getStartIsNull()) return TimeInSec + TemporaryTimeInSec;
        long startMillis = LastStarted.getTime(), currentMillis;
        if(getPauseTimeIsAfterStartTime()) {
            currentMillis = Paused.getTime();
        } else {
            Date now = new Date();
            currentMillis = now.getTime();
        }
        long deltaMillis = currentMillis - startMillis;
        return ((float)deltaMillis)/1000;
    }
	
	/**
	 * Java's % keeps the dividend's sign, so an overrun of 75 s gives -15 unless ContinueTickingUp
	 * is false, which clamps it to 0.
	 */
	public int getSecondsComponentRemaining() {
        int toGo = ((TimeInSec + TemporaryTimeInSec) - getDeltaInSeconds()) % 60;
        if(toGo < 0 && !ContinueTickingUp) toGo = 0;
		return toGo;
	}

	/**
	 * Removes whole hours from total minutes: 3,725 s left gives 62 min, minus 60, which is 2. An
	 * overrun of 3,725 s gives -62 + 60 = -2.
	 */
	public int getMinutesComponentRemaining() {
        int delta = getDeltaInSeconds();
        int timeMinusDelta = (TimeInSec + TemporaryTimeInSec) - delta;
        int toGo = timeMinusDelta / 60;
		int numHours = toGo / 60;
		toGo -= (numHours * 60);
        if(toGo < 0  && !ContinueTickingUp) toGo = 0;
		return toGo;
	}

	/**
	 * Whole hours only: 3,725 s left gives 1.
	 */
	public int getHoursComponentRemaining() {
        int deltaSeconds = getDeltaInSeconds();
        int toGo = ((TimeInSec + TemporaryTimeInSec) - deltaSeconds) / SECONDS_IN_HOUR;
        if(toGo < 0 && !ContinueTickingUp) toGo = 0;
		return toGo;
	}

    /**
     * With a total of 200 s and 50 s elapsed this gives 25. A negative elapsed time or one past
     * the total reads as 100.
     */
    public float getPercentageComplete() {
        int totalTimeInSeconds;
        float delta = getDeltaInSecondsPrecise();
        totalTimeInSeconds = TimeInSec + TemporaryTimeInSec;
        if(delta < 0) return 100;
        if(delta > totalTimeInSeconds) return 100;
        return 100 * delta / totalTimeInSeconds;
    }
	/**
	 * Strictly below zero, so a timer with exactly 0 s left is not yet expired.
	 */
	public boolean getIsExpired() {
		if((TimeInSec + TemporaryTimeInSec) - getDeltaInSeconds() < 0) return true;
		return false;
	}

    /**
     * Uses only TimeInSec, not added seconds. 3,725 gives "1 hr 2 min 5 sec"; zero parts are left
     * out, and more than one hour takes the plural string.
     */
    public String getTimerTimeDisplayString(Context context){
        String toGo = "";
        if(TimeInSec < 1) {
            toGo = context.getString(R.string.not_applicable);
        } else {
            int hrs = TimeInSec / SECONDS_IN_HOUR;
            int timeInSecAfterHours = TimeInSec - (hrs * SECONDS_IN_HOUR);
            int mins = (timeInSecAfterHours / 60);
            int secs = TimeInSec - (hrs * SECONDS_IN_HOUR) - (mins * 60);
            StringBuilder sb = new StringBuilder();
            if(hrs > 1) sb.append(hrs + " " +
                    context.getString(R.string.hrs) +
                    " ");
            else if(hrs == 1) sb.append("1 " +
                    context.getString(R.string.hr) +
                    " ");
            if(mins > 0) sb.append(mins + " " +
                    context.getString(R.string.min) +
                    " ");
            if(secs > 0) sb.append(secs + " " +
                    context.getString(R.string.sec));
            toGo = sb.toString();
        }
        return toGo;
    }

	private boolean getStartIsNull() {
		return LastStarted == null || LastStarted.equals(minDate);

	}

	private boolean getStopIsNull() {
		return LastStopped == null || LastStarted.equals(minDate);
	}

	private boolean getPauseIsNull() {
		return Paused == null || Paused.equals(minDate);
	}

	private boolean getStopTimeIsAfterStartTime() {
		if (getStopIsNull()) return false;
		if (getStartIsNull()) return false;
		return LastStarted.before(LastStopped);
	}

    /**
     * Needs a strict "before", so a pause stamp older than the current start is ignored.
     */
    private boolean getPauseTimeIsAfterStartTime() {
        if (getPauseIsNull()) return false;
        if (getStartIsNull()) return false;
        return LastStarted.before(Paused);
    }

	/**
	 * Running means started, with neither a stop nor a pause after the start.
	 */
	public boolean getIsRunning() {
		if (getStartIsNull()) return false;
		if (getStopTimeIsAfterStartTime()) return false;
        if(getPauseTimeIsAfterStartTime()) return false;
        return true;
	}

    public boolean getIsPaused() {
        if (getStartIsNull()) return false;
        return getPauseTimeIsAfterStartTime();
    }

	/**
	 * Resetting every stamp to the marker makes getIsRunning and getIsPaused both false.
	 */
	public void stopTimer() {
		LastStarted = minDate;
		LastStopped = minDate;
        Paused = minDate;
        TemporaryTimeInSec = 0;
	}
	
	public void startTimer(boolean justFromStopped){
        if(justFromStopped) {
            LastStarted = new Date();
            LastStopped = minDate;
            Paused = minDate;
            TemporaryTimeInSec = 0;
        } else {
            // Added seconds survive only a resume from pause; a timer that is not paused drops
            // them.
            if(!getIsPaused()) TemporaryTimeInSec = 0;

            // Resuming shifts LastStarted back by the run time before the pause, so the elapsed
            // time carries on from where it stopped. For example, a pause 90,000 ms after start
            // gives a new start of now minus 90 s. A timer that is not paused starts now.
            int deltaMillis = getIsPaused() ? (int)(Paused.getTime() - LastStarted.getTime()) : 0;
            Log.v("TimerModel", deltaMillis + " delta in ms");
            Calendar c = Calendar.getInstance(); // current date
            c.add(Calendar.MILLISECOND, deltaMillis * -1);
            // Paused is cleared only after the delta above is read from it; clearing it first
            // would give a zero delta and restart the count.
            LastStopped = minDate;
            Paused = minDate;
            LastStarted = c.getTime();
        }
	}

    /**
     * LastStarted stays as it is, so elapsed time freezes at Paused minus LastStarted until
     * startTimer(false) backdates the start.
     */
    public void pauseTimer() {
        LastStopped = minDate;
        Paused = new Date();
    }

    /**
     * Extends the current run only; stopTimer and startTimer(true) set it back to zero.
     */
    public void addSecondsToTimer(int sec){
        TemporaryTimeInSec += sec;
    }
}
