/*
 * Prints the app name with the list's row count, then one line per row with name and length. With
 * the default timers, the first row prints as "  Tea - 3 min ".
 */
package com.allanor.timerplus;

import android.widget.ListView;
import android.widget.TextView;

import com.allanor.timerplus.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its launcher does, under Robolectric, and prints what the timer list
 * shows. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Screens.startApp();
        ListView list = (ListView) activity.findViewById(R.id.listViewTimers);
        // The rows are read after startApp has idled the main looper.
        System.out.println(activity.getString(R.string.app_name) + ": " + list.getChildCount() + " timers");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.textViewTimerName)).getText()
                    + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.textViewTimerLength)).getText());
        }
    }
}
