/*
 * Robolectric tests of the alarm path. Starting a timer schedules an RTC_WAKEUP alarm, and firing
 * it starts AlarmService under a wake lock and posts a notification keyed by the timer id. The
 * service then plays, loops and vibrates as the timer and Settings say. The tests also cover a
 * second alarm, a phone call, the wake lock setting, pausing and ending, rescheduling at app start
 * and a deleted timer.
 */
package com.allanor.timerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.allanor.timerplus.activities.EditTimerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Application app;
    private DatabaseHelper db;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Undoes process-wide state an earlier test left behind: the TimerManager singleton, and
        // AlarmReceiver's static field cpuWakeLock, which is cleared by reflection.
        Screens.forgetTimerManager();
        ReflectionHelpers.setStaticField(AlarmReceiver.class, "cpuWakeLock", null);
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Any sound the player is given opens, as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    private void start(int timerId) {
        // Wraps the stored timer in an AtomicReference, as startTimer takes one.
        TimerManager.get(app).startTimer(new AtomicReference<>(db.getTimerById(timerId)), true);
    }

    private MediaPlayer player(AlarmService service) {
        // Reflection reads the service's private field named player.
        return ReflectionHelpers.getField(service, "player");
    }

    private ServiceController<AlarmService> ring(int timerId) {
        Intent intent = new Intent(AlarmService.ACTION).putExtra("timerId", timerId);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aStartedTimerRunToItsEndRingsNotifiesAndItsNotificationSilencesIt() throws Exception {
        start(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        alarms.fireAlarm(alarm);
        // Idling runs whatever the fired alarm posted to the main looper, before the checks below.
        Screens.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.ACTION, started.getAction());
        assertEquals(1, started.getIntExtra("timerId", -1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 matches timer 1's id. FLAG_NO_CLEAR, checked below, keeps a swipe from
        // dismissing it.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Tea is done", shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EditTimerActivity.class.getName(), open.getComponent().getClassName());
        // Opening the editor from the notification's intent must stop the ringing service.
        Robolectric.buildActivity(EditTimerActivity.class, open).setup();
        assertEquals(AlarmService.ACTION, shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void theServicePlaysTheBuzzerLoudAsSetLoopsVibratesAndStopsAfterTwoMinutes() {
        db.updateTimer(1, "", "");
        new Settings(app).setWakeVolume(50);
        AlarmService service = ring(1).get();
        MediaPlayer player = player(service);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // A volume of 50 out of 100 becomes a player volume of 0.5.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Moving the main looper's clock on two minutes runs the service's delayed stop.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theTimersOwnSoundPlaysOnceWithoutVibrationWhenSoSet() {
        // Timer 2 gets its own sound URI. With vibration off in Settings, the test expects that
        // URI to play once, without looping and without a buzz.
        db.updateTimer(2, "Eggs", 600, "Chime", "content://media/internal/audio/media/7", true, true);
        new Settings(app).setVibrate(false);
        MediaPlayer player = player(ring(2).get());
        assertEquals(DataSource.toDataSource("content://media/internal/audio/media/7"), shadowOf(player).getDataSource());
        assertFalse(player.isLooping());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aSecondTimersAlarmReplacesTheFirstAndKeepsItsNotification() {
        start(1);
        start(2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service built for the first alarm then gets the second alarm's intent with start id
        // 2, just as a running service is reused.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Screens.idle();
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Screens.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Screens.idle();

        // No stop and a playing player show the service carried on for the second timer. The first
        // timer's notification is gone and the second's remains.
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(player(service.get()).isPlaying());
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals("Eggs is done", shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString());
    }

    @Test
    public void aCallStopsTheAlarm() {
        AlarmService service = ring(1).get();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Setting the call state to ringing is enough to make the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withTheWakeLockSettingOffTheAlarmTakesNoWakeLock() {
        new Settings(app).setWakeLock(false);
        start(1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Screens.idle();
        // Null means no wake lock was created at all in this test.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void pausingOrEndingATimerCancelsItsAlarmAndSilencesIt() {
        start(1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Screens.idle();
        // PauseTimer after the alarm has fired must cancel the alarm, stop the service and release
        // the wake lock.
        TimerManager.get(app).PauseTimer(new AtomicReference<>(db.getTimerById(1)));
        Screens.idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(AlarmService.ACTION, shadowOf(app).getNextStoppedService().getAction());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        start(2);
        // StopTimer before the alarm fires must still cancel it and stop the service.
        TimerManager.get(app).StopTimer(new AtomicReference<>(db.getTimerById(2)));
        Screens.idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(AlarmService.ACTION, shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void theAppStartReschedulesOnlyTimersThatAreCountingDown() {
        long now = System.currentTimeMillis();
        // Timer 1 started a minute ago and is counting down. Timer 2 also has a second date, 30 s
        // ago. Timer 3 started an hour ago, longer than any default length (the longest is 20
        // min).
        db.updateTimer(1, new Date(now - 60_000), null, null);
        db.updateTimer(2, new Date(now - 60_000), null, new Date(now - 30_000));
        db.updateTimer(3, new Date(now - 3_600_000), null, null);

        Screens.startApp();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Tea runs 180 s and 60 s have passed, so its alarm is 120 s from now. The 2 s tolerance
        // covers the test's own run time.
        long expected = now + (180 - 60) * 1000;
        assertTrue(Math.abs(alarms.getNextScheduledAlarm().getTriggerAtMs() - expected) < 2000);
    }

    @Test
    public void anAlarmForADeletedTimerNeitherRingsNorNotifies() {
        start(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        db.deleteTimer(1);
        // The alarm was scheduled before the delete, so it still fires for a timer the database no
        // longer holds.
        alarms.fireAlarm(alarm);
        Screens.idle();
        assertNull(shadowOf(app).getNextStartedService());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // A service started directly for the missing id stops itself.
        assertTrue(shadowOf(ring(1).get()).isStoppedBySelf());
    }
}
