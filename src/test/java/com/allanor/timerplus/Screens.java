/*
 * Test helpers that drive screens the way the framework would: starting the launcher activity,
 * building and picking from the options menu, and dispatching a synthetic drag. They also idle the
 * main looper, and most helpers end with idle so posted work has finished before the caller
 * asserts.
 */
package com.allanor.timerplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.allanor.timerplus.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests do as a user does: open the options menu and pick an item, drag a finger.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Starts the app as its launcher does, with the timer list on screen.
     */
    public static MainActivity startApp() {
        // setupActivity runs create, start and resume and makes the window visible. Idling then
        // runs posted work such as the list fragment's commit.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        return main;
    }

    /**
     * Builds the options menu as the window does, through the activity and its fragments.
     */
    public static Menu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepare runs after create, as on a device, so items shown or hidden at prepare time come
        // out right.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    public static void selectMenuItem(Activity activity, int id) {
        // A fresh menu is built for each selection, so the chosen item reflects the activity's
        // current state.
        Menu menu = optionsMenu(activity);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    /**
     * Presses at (x, fromY), moves to toY in steps, lifts. With holdMillis the press is held
     * still that long first, as a long press.
     */
    public static void drag(View view, float x, float fromY, float toY, long holdMillis) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        if (holdMillis > 0) {
            // Idling the clock for the hold runs delayed callbacks, such as a long-press check,
            // before the first move.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        }
        for (int step = 1; step <= 4; step++) {
            // The moves are four equal steps: from 150 to 50 they land at 125, 100, 75 and 50.
            float y = fromY + (toY - fromY) * step / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** A cancelled java.util.Timer refuses new tasks. */
    public static void assertCancelled(java.util.Timer timer) {
        org.junit.Assert.assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    public static void idle() {
        // Runs the tasks that are now due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * TimerManager keeps the first context it is given for the whole process; each test has an
     * application of its own.
     */
    public static void forgetTimerManager() {
        // Clearing the static field by reflection means no test starts with a manager from an
        // earlier application.
        ReflectionHelpers.setStaticField(TimerManager.class, "timerManager", null);
    }
}
