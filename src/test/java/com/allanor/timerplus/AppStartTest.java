/*
 * Starts the app on a fresh database and checks that the list shows the three default timers, Tea,
 * Eggs and Nap, in that order with their lengths.
 */
package com.allanor.timerplus;

import static org.junit.Assert.assertEquals;
import android.widget.ListView;
import android.widget.TextView;

import com.allanor.timerplus.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheThreeDefaultTimers() {
        MainActivity activity = Screens.startApp();
        ListView list = (ListView) activity.findViewById(R.id.listViewTimers);
        assertEquals(3, list.getChildCount());
        String[] names = {"Tea", "Eggs", "Nap"};
        // Lengths read as whole minutes with a trailing space, for example "3 min " for Tea's 180
        // s.
        String[] lengths = {"3 min ", "10 min ", "20 min "};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.textViewTimerName)).getText().toString());
            assertEquals(lengths[i], ((TextView) list.getChildAt(i).findViewById(R.id.textViewTimerLength)).getText().toString());
        }
    }
}
