/*
 * Robolectric tests of the timer editor. The editor is opened from the list, a menu or a plain
 * intent, and the tests edit the name, length, sound and play-once flag, answer the back and
 * delete dialogs, and run, pause, extend, end and expire a timer. Results are read back from
 * DatabaseHelper, the shadow AlarmManager and the editor's views. Each test gets a fresh
 * application with the three default timers, and setUp drops TimerManager's singleton so it does
 * not keep an earlier test's context.
 */
package com.allanor.timerplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allanor.timerplus.DatabaseHelper;
import com.allanor.timerplus.R;
import com.allanor.timerplus.Screens;
import com.allanor.timerplus.Settings;
import com.allanor.timerplus.models.TimerModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EditTimerActivityTest {
    private DatabaseHelper db;

    @Before
    public void setUp() {
        Screens.forgetTimerManager();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private EditTimerActivity open(Intent intent) {
        // setup runs the whole start-up through resume, and idling then lets posted fragment and
        // view work finish.
        EditTimerActivity activity = Robolectric.buildActivity(EditTimerActivity.class, intent).setup().get();
        Screens.idle();
        return activity;
    }

    /** Opens the editor of the list's first timer (Tea, 3 min) by tapping its row. */
    private EditTimerActivity openFirstTimerFromList() {
        MainActivity main = Screens.startApp();
        ListView list = (ListView) main.findViewById(R.id.listViewTimers);
        // The tap only records a started activity, so the editor is then built from that recorded
        // intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return open(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets posted view updates land before the assertions.
        Screens.idle();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void newTimerFromTheListMenuOpensTheEditorAndDiscardDeletesIt() {
        MainActivity main = Screens.startApp();
        Screens.selectMenuItem(main, R.id.menu_new_timer);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The new timer is stored as the fourth one, with a 600 s length, before the editor even
        // opens.
        assertTrue(intent.getBooleanExtra("newTimer", false));
        assertEquals(600, db.getTimerById(intent.getIntExtra("timerId", -1)).TimeInSec);
        assertEquals(4, db.getNumberOfTimersInDb());

        EditTimerActivity editor = open(intent);
        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this dialog the negative button discards, which deletes the unsaved new timer again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertEquals(3, db.getNumberOfTimersInDb());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editNameDurationAndPlayOnceThenDoneSaves() {
        EditTimerActivity editor = openFirstTimerFromList();
        click(editor, R.id.btnTimerName);
        ((EditText) editor.findViewById(R.id.txtTimerName)).setText("Green tea");
        click(editor, R.id.btnPlaySoundOnlyOnce);
        // Drag the minutes wheel up by one item: 3 min becomes 4 min.
        View mins = editor.findViewById(R.id.mins);
        // Distance h/3 over an item height of h/3 rounds to one item, so the minutes go up by one:
        // 4 × 60 = 240 s.
        Screens.drag(mins, 10, mins.getHeight() / 2f, mins.getHeight() / 2f - mins.getHeight() / 3f, 0);

        // Done saves every change at once; the name, length and play-once flag are checked below.
        Screens.selectMenuItem(editor, R.id.menu_done);
        TimerModel saved = db.getTimerById(1);
        assertEquals("Green tea", saved.Name);
        assertEquals(240, saved.TimeInSec);
        assertTrue(saved.PlaySoundOnlyOnce);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theRingtonePickersChoiceBecomesTheAlarmSound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        EditTimerActivity editor = openFirstTimerFromList();
        // The sound button is reached through the fragment tagged fragment_timer_list in the
        // editor's own fragment manager.
        editor.getSupportFragmentManager().findFragmentByTag("fragment_timer_list").getView()
                .findViewById(R.id.btnAlarmSound).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        // Returning the picker's result must store the URI, and store its last path segment, "7",
        // as the sound name.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals(chime.toString(), db.getTimerById(1).AlarmSoundUri);
        assertEquals("7", db.getTimerById(1).AlarmSound);
    }

    @Test
    public void aDirectTapOnPlayOnceSurvivesASoundPickAndTheStart() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        EditTimerActivity editor = openFirstTimerFromList();
        // The check box itself is tapped, not btnPlaySoundOnlyOnce, and the flag must survive the
        // later sound pick and the start.
        click(editor, R.id.checkBoxPlaySoundOnlyOnce);
        editor.findViewById(R.id.btnAlarmSound).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        click(editor, R.id.btnStartTimer);
        assertTrue(db.getTimerById(1).PlaySoundOnlyOnce);
    }

    @Test
    public void backAfterAnEditAsksAndSaveKeepsIt() {
        EditTimerActivity editor = openFirstTimerFromList();
        View secs = editor.findViewById(R.id.sec);
        // Dragging down a third of the height is -1 item, so the seconds go from 00 to 59 while
        // the minutes stay at 3, giving 180 + 59 = 239 s.
        Screens.drag(secs, 10, secs.getHeight() / 2f, secs.getHeight() / 2f + secs.getHeight() / 3f, 0);
        // Back after an edit asks first, and the positive button, pressed next, saves.
        editor.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The seconds wheel wraps from 00 back to 59.
        assertEquals(180 + 59, db.getTimerById(1).TimeInSec);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backWithoutChangesLeavesWithoutAsking() {
        EditTimerActivity editor = openFirstTimerFromList();
        editor.onBackPressed();
        // With no change there is no dialog at all, so getLatestDialog stays null.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anEditorForAMissingTimerClosesWithoutACrash() {
        // Only create runs here. Timer 99 is not in the database, so the editor must finish at
        // once, and destroy then checks that teardown copes with the half-built screen.
        ActivityController<EditTimerActivity> controller = Robolectric.buildActivity(EditTimerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditTimerActivity.class).putExtra("timerId", 99)).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void leavingTheEditorStopsItsTickerAndItsSound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // With the alarm stream at volume 5 and soundAlarm set, the editor is already playing once
        // set up.
        ActivityController<EditTimerActivity> controller = Robolectric.buildActivity(EditTimerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditTimerActivity.class)
                        .putExtra("timerId", 1).putExtra("soundAlarm", true)).setup();
        EditTimerActivity editor = controller.get();
        assertTrue(editor.mediaPlayer.isPlaying());
        editor.onBackPressed();
        controller.pause().stop().destroy();
        // After back and the full teardown, the player must be released (END state) and the
        // ticker, a java.util.Timer, cancelled.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(editor.mediaPlayer).getState());
        Screens.assertCancelled(editor.uiTimer);
    }

    @Test
    public void aRecreatedEditorHasOneClockAndOneEditor() {
        ActivityController<EditTimerActivity> controller = Robolectric.buildActivity(EditTimerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditTimerActivity.class).putExtra("timerId", 1)).setup();
        // Recreation restores the fragments. One child in each container shows they were not added
        // a second time, and the clock fragment's listener is the new editor.
        controller.recreate();
        Screens.idle();
        EditTimerActivity editor = controller.get();
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.fragment_clock)).getChildCount());
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(editor, editor.clockFragment.timeChangedListener);
    }

    @Test
    public void deleteAsksThenDeletes() {
        EditTimerActivity editor = openFirstTimerFromList();
        Screens.selectMenuItem(editor, R.id.menu_delete_timer);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        // The negative answer keeps both the timer and the screen.
        assertFalse(editor.isFinishing());
        Screens.selectMenuItem(editor, R.id.menu_delete_timer);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertNull(db.getTimerById(1));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void startFromTheEditorRunsTheTimerAndSchedulesItsAlarm() {
        EditTimerActivity editor = openFirstTimerFromList();
        long before = System.currentTimeMillis();
        click(editor, R.id.btnStartTimer);
        assertTrue(db.getTimerById(1).getIsRunning());
        long alarmAt = shadowOf(alarmManager()).getNextScheduledAlarm().getTriggerAtMs();
        // The alarm is 180 s after the click, within 2 s to allow for the test's run time.
        assertTrue(Math.abs(alarmAt - (before + 180_000)) < 2000);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btnPauseTimer).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.minLabel).getVisibility());
        // Either 03 or 02 passes, whatever part of the first second has gone by.
        assertTrue(((TextView) editor.findViewById(R.id.minLabel)).getText().toString().matches("0[23]"));
    }

    @Test
    public void startFromAListRowRunsTheTimer() {
        MainActivity main = Screens.startApp();
        ListView list = (ListView) main.findViewById(R.id.listViewTimers);
        // Row 1 is Eggs, timer 2. Its start button opens the editor for result with edit false,
        // and the timer is checked as running once that editor is up.
        list.getChildAt(1).findViewById(R.id.btnStartTimer).performClick();
        Screens.idle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertFalse(intent.getBooleanExtra("edit", true));
        open(intent);
        assertTrue(db.getTimerById(2).getIsRunning());
    }

    @Test
    public void pauseResumeAddTimeAndEnd() throws InterruptedException {
        EditTimerActivity editor = openFirstTimerFromList();
        click(editor, R.id.btnStartTimer);
        // The database keeps whole seconds: the pause must come a second after the start.
        Thread.sleep(1100);

        click(editor, R.id.btnPauseTimer);
        assertTrue(db.getTimerById(1).getIsPaused());
        // Pausing cancels the alarm, and the play button takes the pause button's place.
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btnPlayTimer).getVisibility());

        click(editor, R.id.btnPlayTimer);
        assertTrue(db.getTimerById(1).getIsRunning());

        click(editor, R.id.addMed);
        // The extra 60 s is kept in TemporaryTimeInSec.
        assertEquals(60, db.getTimerById(1).TemporaryTimeInSec);
        // About 2:58 left becomes 3:58: the minutes are highlighted, the seconds are not.
        Thread.sleep(150);
        Screens.idle();
        TextView minLabel = (TextView) editor.findViewById(R.id.minLabel);
        TextView secLabel = (TextView) editor.findViewById(R.id.secLabel);
        assertEquals("03", minLabel.getText().toString());
        int running = editor.getResources().getColor(R.color.timer_running);
        // The changed minutes field loses the running color, while the unchanged seconds keep it.
        assertEquals(running, secLabel.getCurrentTextColor());
        assertTrue(minLabel.getCurrentTextColor() != running);

        Screens.selectMenuItem(editor, R.id.menu_end_timer);
        TimerModel ended = db.getTimerById(1);
        assertFalse(ended.getIsRunning());
        // Ending clears the added time along with the run.
        assertEquals(0, ended.TemporaryTimeInSec);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theEditorKeepsTheScreenOnOnlyWhenTheWakeLockSettingSaysSo() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((openFirstTimerFromList().getWindow().getAttributes().flags & keepOn) != 0);
        new Settings(RuntimeEnvironment.getApplication()).setWakeLock(false);
        // The setting is read each time an editor opens, so the second editor lacks the flag.
        assertEquals(0, openFirstTimerFromList().getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void onceExpiredOnlyTheStopButtonIsLeftAndItEndsTheTimer() throws InterruptedException {
        long now = System.currentTimeMillis();
        // Tea's 180 s ran out 20 s ago, since the start is 200 s back.
        db.updateTimer(1, new java.util.Date(now - 200_000), null, null);
        EditTimerActivity editor = open(new Intent(RuntimeEnvironment.getApplication(), EditTimerActivity.class)
                .putExtra("timerId", 1).putExtra("edit", false));
        // Some ticks of the running screen, which must settle on the expired state.
        Thread.sleep(300);
        Screens.idle();
        // On an expired timer only the stop button and the expired image show. Pause is hidden but
        // keeps its space (INVISIBLE).
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btnStopTimer).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.btnPauseTimer).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.expiredImage).getVisibility());

        click(editor, R.id.btnStopTimer);
        // Stopping ends the run in the database and closes the editor.
        assertFalse(db.getTimerById(1).getIsRunning());
        assertTrue(editor.isFinishing());
    }
}
