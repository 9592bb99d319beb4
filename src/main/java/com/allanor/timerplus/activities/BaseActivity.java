/*
 * Base screen for the app's activities, adding a one-call haptic buzz of
 * HAPTIC_FEEDBACK_VIBRATE_LENGTH milliseconds.
 */
package com.allanor.timerplus.activities;

import android.content.Context;
import android.os.Vibrator;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The action-bar activity every screen builds on.
 */
public class BaseActivity extends SherlockFragmentActivity {
    /**
     * Milliseconds of the short buzz that answers a button press.
     */
    public static final long HAPTIC_FEEDBACK_VIBRATE_LENGTH = 40;

    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService may return null, and then a press simply gives no buzz.
        if (vibrator != null) {
            vibrator.vibrate(HAPTIC_FEEDBACK_VIBRATE_LENGTH);
        }
    }
}
