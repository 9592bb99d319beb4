/*
 * Tests TimerModel's time arithmetic with no screen involved: remaining time split into hours,
 * minutes and seconds, expiry and counting past the end, start, pause and resume, and the display
 * text for the length. Most timers come from pausedAfter, which backdates LastStarted by ten
 * minutes and sets Paused the given seconds later, so elapsed time is fixed whenever the test
 * runs. Robolectric is needed only for the Context that the display text reads.
 */
package com.allanor.timerplus.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimerModelTest {

    /** A timer of the given length, paused the given seconds into its run, so its clock stands still. */
    private TimerModel pausedAfter(int lengthSec, int elapsedSec) {
        TimerModel timer = new TimerModel();
        timer.TimeInSec = lengthSec;
        // Ten minutes back keeps Paused in the past for any elapsed time up to 600 s.
        long start = System.currentTimeMillis() - 600_000;
        timer.LastStarted = new Date(start);
        timer.Paused = new Date(start + elapsedSec * 1000L);
        return timer;
    }

    @Test
    public void remainingTimeSplitsIntoHoursMinutesAndSeconds() {
        // 3725 - 1 = 3724 s left: 3724 - 3600 = 124 gives 1 h, then 124 = 2 * 60 + 4 gives 2 min
        // and 4 s.
        TimerModel timer = pausedAfter(3725, 1);
        assertEquals(1, timer.getHoursComponentRemaining());
        assertEquals(2, timer.getMinutesComponentRemaining());
        assertEquals(4, timer.getSecondsComponentRemaining());
        assertFalse(timer.getIsExpired());
        // 1 s out of 3725 is 100 / 3725 percent, about 0.027.
        assertEquals(100f / 3725, timer.getPercentageComplete(), 0.001f);
    }

    @Test
    public void pastItsEndATimerIsExpiredAndCountsOnOnlyWhenSet() {
        // 135 s into a 60 s run is 75 s over, so the parts go negative: -1 min and -15 s.
        TimerModel timer = pausedAfter(60, 135);
        assertTrue(timer.getIsExpired());
        assertEquals(-15, timer.getSecondsComponentRemaining());
        assertEquals(-1, timer.getMinutesComponentRemaining());
        assertEquals(100f, timer.getPercentageComplete(), 0f);

        // With ContinueTickingUp off, an expired timer's parts hold at 0 instead of counting on.
        timer.ContinueTickingUp = false;
        assertEquals(0, timer.getSecondsComponentRemaining());
        assertEquals(0, timer.getMinutesComponentRemaining());
    }

    @Test
    public void aTimerNeverStartedIsNeitherRunningNorExpired() {
        // LastStarted and Paused are left unset, so running, paused and expired all read false.
        TimerModel timer = new TimerModel();
        timer.TimeInSec = 60;
        assertFalse(timer.getIsRunning());
        assertFalse(timer.getIsPaused());
        assertFalse(timer.getIsExpired());
    }

    @Test
    public void resumingCarriesOnFromThePauseAndKeepsAddedTime() {
        TimerModel timer = pausedAfter(600, 60);
        // The added 30 s go into TemporaryTimeInSec and survive the resume below.
        timer.addSecondsToTimer(30);
        assertTrue(timer.getIsPaused());

        // startTimer(false) resumes: the delta is still about the 60 s run before the pause,
        // within 1 s.
        timer.startTimer(false);
        assertTrue(timer.getIsRunning());
        assertEquals(60, timer.getDeltaInSeconds(), 1);
        assertEquals(30, timer.TemporaryTimeInSec);

        timer.pauseTimer();
        // startTimer(true) restarts from zero and drops the added time.
        timer.startTimer(true);
        assertEquals(0, timer.getDeltaInSeconds(), 1);
        assertEquals(0, timer.TemporaryTimeInSec);

        timer.stopTimer();
        assertFalse(timer.getIsRunning());
    }

    @Test
    public void startingWithoutAPauseToResumeBeginsNow() {
        TimerModel fresh = new TimerModel();
        fresh.TimeInSec = 600;
        fresh.startTimer(false);
        assertTrue(fresh.getIsRunning());
        assertEquals(0, fresh.getDeltaInSeconds());

        TimerModel running = new TimerModel();
        running.TimeInSec = 600;
        running.startTimer(true);
        // LastStarted is backdated 60 s on a running timer that was never paused, so
        // startTimer(false) has nothing to resume and starts again now: delta 0.
        running.LastStarted = new Date(System.currentTimeMillis() - 60_000);
        running.startTimer(false);
        assertFalse(running.getIsExpired());
        assertEquals(0, running.getDeltaInSeconds());
    }

    @Test
    public void theLengthReadsInHoursMinutesAndSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        TimerModel timer = new TimerModel();
        timer.TimeInSec = 3725;
        // 3725 s reads 1 hr 2 min 5 sec; 7200 s has no minutes or seconds, so only "2 hrs " with
        // its trailing space remains; 0 reads N/A.
        assertEquals("1 hr 2 min 5 sec", timer.getTimerTimeDisplayString(context));
        timer.TimeInSec = 7200;
        assertEquals("2 hrs ", timer.getTimerTimeDisplayString(context));
        timer.TimeInSec = 0;
        assertEquals("N/A", timer.getTimerTimeDisplayString(context));
    }
}
