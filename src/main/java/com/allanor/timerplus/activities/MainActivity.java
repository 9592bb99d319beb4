/*
 * Launcher screen. It adds the timer list fragment on first creation, shows or hides the banner
 * per mHidingAds, and asks TimerManager to reschedule alarms on every creation.
 */
package com.allanor.timerplus.activities;

import android.os.Bundle;

import com.allanor.timerplus.R;
import com.allanor.timerplus.TimerManager;
import com.allanor.timerplus.fragments.TimerListFragment;

/**
 * The launcher activity: the timer list and the ad banner.
 */
public class MainActivity extends BaseAdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After recreation the fragment manager restores the list by itself, so adding it again
        // would give two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new TimerListFragment(), "fragment_timer_list").commit();
        }
        setupAd(mHidingAds);

        // Alarms do not outlive a reboot or an update, so the running timers get theirs again.
        TimerManager.get(this).rescheduleAllTimers();
    }
}
