/*
 * Runs the timer list inside MainActivity under Robolectric and checks row dragging, edit-mode
 * selection and deletion, the per-row countdown text and the fragment's ticker. A DatabaseHelper
 * on the same application context both seeds timer state and shows what was saved. The assertions
 * take the app to open with three timers in the order Tea, Eggs and a third one: moving row 0 to
 * row 2 gives Eggs first and Tea last, and deleting rows 0 and 2 leaves Eggs.
 */
package com.allanor.timerplus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.allanor.timerplus.DatabaseHelper;
import com.allanor.timerplus.R;
import com.allanor.timerplus.Screens;
import com.allanor.timerplus.activities.MainActivity;
import com.allanor.timerplus.models.TimerModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerListFragmentTest {
    private DatabaseHelper db;

    @Before
    public void setUp() {
        Screens.forgetTimerManager();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.listViewTimers);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressAndDragMovesARowAndTheOrderIsKept() {
        MainActivity main = Screens.startApp();
        ListView list = list(main);
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        // Presses at x 20 in the middle of the first row, holds 100 ms past the long-press timeout
        // so a long-press drag can start, and lets go over the middle of the third row; x 20 has
        // to land on the row's drag handle, since only a press there picks a row up.
        Screens.drag(list, 20, first.getTop() + first.getHeight() / 2f, last.getTop() + last.getHeight() / 2f,
                ViewConfiguration.getLongPressTimeout() + 100);

        // Read from the database rather than the view, so this shows the new order was saved and
        // not only drawn.
        List<TimerModel> saved = db.getTimersSortedByDisplayOrder();
        assertEquals("Eggs", saved.get(0).Name);
        assertEquals("Tea", saved.get(2).Name);
        // The list made after the drop still reports selections in edit mode.
        Screens.selectMenuItem(main, R.id.menu_edit);
        list.getChildAt(0).performClick();
        assertEquals("1 selected", ((TextView) main.findViewById(R.id.lblNumberSelected)).getText().toString());

        // A second startApp builds a new activity, which has only the stored order to show.
        ListView reopened = list(Screens.startApp());
        assertEquals("Eggs", text(reopened.getChildAt(0), R.id.textViewTimerName));
        assertEquals("Tea", text(reopened.getChildAt(2), R.id.textViewTimerName));
    }

    @Test
    public void aClosedListStopsItsTicker() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Found by the tag MainActivity adds it under; uiTimer is read directly from this package.
        TimerListFragment fragment = (TimerListFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_timer_list");
        // Pause, stop and destroy run in the order the system uses, and only once destroy is done
        // must the fragment's ticker be cancelled.
        controller.pause().stop().destroy();
        Screens.assertCancelled(fragment.uiTimer);
    }

    @Test
    public void editModeSelectsByRowCheckboxAndSelectAllThenDeletes() {
        MainActivity main = Screens.startApp();
        Screens.selectMenuItem(main, R.id.menu_edit);
        View bar = main.findViewById(R.id.fakeActionBar);
        TextView count = (TextView) main.findViewById(R.id.lblNumberSelected);
        assertEquals(View.VISIBLE, bar.getVisibility());

        ListView list = list(main);
        list.getChildAt(0).performClick();
        Screens.idle();
        // Row 0 is picked by a tap on the row and row 2 by its own checkbox, so both ways of
        // selecting are counted: 2 selected.
        list.getChildAt(2).findViewById(R.id.checkBox).performClick();
        Screens.idle();
        assertEquals("2 selected", count.getText().toString());

        main.findViewById(R.id.btnCheckAll).performClick();
        // With some rows selected, Select all selects all three; pressed again with all selected,
        // it clears to none.
        assertEquals("3 selected", count.getText().toString());
        main.findViewById(R.id.btnCheckAll).performClick();
        assertEquals("0 selected", count.getText().toString());

        list.getChildAt(0).performClick();
        Screens.idle();
        list.getChildAt(2).performClick();
        Screens.idle();
        // Rows 0 and 2 are Tea and the third timer, so Eggs alone is left; the fake action bar
        // hides as edit mode ends and the list shrinks to one row.
        main.findViewById(R.id.btnDelete).performClick();
        Screens.idle();
        List<TimerModel> left = db.getTimersSortedByDisplayOrder();
        assertEquals(1, left.size());
        assertEquals("Eggs", left.get(0).Name);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void runningRowsCountDownPausedRowsArePausedColouredExpiredRowsAreMarked() throws InterruptedException {
        long now = System.currentTimeMillis();
        // The second argument acts as the start time and the fourth as the pause time: timer 1
        // started 50 s ago, timer 2 ran 30 s before it was paused, and timer 3 started an hour
        // ago.
        db.updateTimer(1, new Date(now - 50_000), null, null);
        db.updateTimer(2, new Date(now - 60_000), null, new Date(now - 30_000));
        db.updateTimer(3, new Date(now - 3_600_000), null, null);
        MainActivity main = Screens.startApp();
        ListView list = list(main);

        String running = text(list.getChildAt(0), R.id.timerLabel);
        // Only the first six characters are compared, because the seconds shift with how long
        // startup took.
        assertEquals("00:02:", running.substring(0, 6));
        // Real time has to pass, since the start dates come from System.currentTimeMillis; after
        // the wait the row's label must have been redrawn with a new value.
        Thread.sleep(2100);
        Screens.idle();
        assertNotEquals(running, text(list.getChildAt(0), R.id.timerLabel));

        TextView paused = (TextView) list.getChildAt(1).findViewById(R.id.timerLabel);
        // Paused 30 s into a 10-minute run: 600 - 30 = 570 s, shown as 00:09:30, and it stays put
        // because a paused clock stands still.
        assertEquals("00:09:30", paused.getText().toString());
        assertEquals(main.getResources().getColor(R.color.timer_paused), paused.getCurrentTextColor());

        View expired = list.getChildAt(2);
        // An hour into a 20-minute run gives 1200 - 3600 = -2400 s, shown as -00:40:0 plus a last
        // seconds digit that may drift.
        assertEquals("-00:40:0", text(expired, R.id.timerLabel).substring(0, 8));
        assertEquals(View.VISIBLE, expired.findViewById(R.id.expiredIndicator).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.expiredIndicator).getVisibility());
    }
}
