/*
 * Keeps the app's alarm options in a private SharedPreferences file behind typed getters and
 * setters. Each setter writes through one lazily created Editor and commits at once, so the value
 * is saved when the setter returns. Getters read straight from the preferences and fall back to a
 * default when a key was never written.
 */
package com.allanor.timerplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class Settings {

    public final static String PREFERENCES_NAME = "timerplus";

    private static final String KEY_WAKE_LOCK = "wakeLock";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_WAKE_VOLUME = "wakeVolume";
    private static final String KEY_COUNT_BACKWARDS = "countBackwards";
    private static final String KEY_SHOW_MORE_ADS = "showMoreAds";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    
    public Settings(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getAlarmStream() {
        // A fixed stream constant; no preference is read.
        return AudioManager.STREAM_ALARM;
    }

    private SharedPreferences.Editor getEditor() {
        // The Editor is cached, and every setter commits right after its put, so no uncommitted
        // edits are left between calls.
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
        return editor;
    }

    public float getWakeVolume() {
        // Defaults to 100 when unset. The setter keeps stored values within 0 to 100.
        return sharedPreferences.getFloat(KEY_WAKE_VOLUME, 100f);
    }

    public void setWakeVolume(float value) {
        // Clamps to 0 to 100: for example, 150 is stored as 100 and -5 as 0.
        if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        getEditor().putFloat(KEY_WAKE_VOLUME, value);
        getEditor().commit();
    }

    public void setVibrate(boolean value) {
        getEditor().putBoolean(KEY_VIBRATE, value);
        getEditor().commit();
    }

    public boolean getVibrate() {
        return sharedPreferences.getBoolean(KEY_VIBRATE, true);
    }

    public void setWakeLock(boolean value) {
        getEditor().putBoolean(KEY_WAKE_LOCK, value);
        getEditor().commit();
    }

    public boolean getWakeLock() {
        return sharedPreferences.getBoolean(KEY_WAKE_LOCK, true);
    }

    public boolean getContinueCountingAfterAlarm() {
        // Returns true without reading the value that setContinueCountingAfterAlarm stores.
        return true;
    }

    public void setContinueCountingAfterAlarm(boolean value) {
        getEditor().putBoolean(KEY_COUNT_BACKWARDS, value);
        getEditor().commit();
    }

    public boolean getShowMoreAds() {
        // The flag is kept as an int. Only the exact value written by setShowMoreAds(true) reads
        // as true, so a missing key (default 0) or any other number reads as false.
        return sharedPreferences.getInt(KEY_SHOW_MORE_ADS, 0) == 68643 ? true : false;
    }

    public void setShowMoreAds(boolean value) {
        if(value==true){
            getEditor().putInt(KEY_SHOW_MORE_ADS, 68643);
            getEditor().commit();
        }else{
            getEditor().putInt(KEY_SHOW_MORE_ADS, 0);
            getEditor().commit();
        }
    }
}
