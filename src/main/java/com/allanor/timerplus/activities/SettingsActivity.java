/*
 * Binds the wake lock and vibrate check boxes and the volume seek bar to one Settings instance.
 * Each control is first set from the stored value, then given a listener that writes every change
 * back.
 */
package com.allanor.timerplus.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.allanor.timerplus.R;
import com.allanor.timerplus.Settings;

/**
 * Keep the screen on, vibrate, and the alarm volume (0–100); each change is stored at once.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Settings settings = new Settings(this);

        CheckBox wakeLock = (CheckBox) findViewById(R.id.checkBoxWakeLock);
        // The state is set before the listener is attached, so loading the stored value writes
        // nothing back.
        wakeLock.setChecked(settings.getWakeLock());
        wakeLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setWakeLock(checked);
            }
        });

        CheckBox vibrate = (CheckBox) findViewById(R.id.checkBoxVibrate);
        vibrate.setChecked(settings.getVibrate());
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setVibrate(checked);
            }
        });

        SeekBar volume = (SeekBar) findViewById(R.id.seekBarVolume);
        // The stored volume is a float, and rounding gives the seek bar its int; for example 49.6
        // becomes 50.
        volume.setProgress(Math.round(settings.getWakeVolume()));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for every step of a drag, not only on release, so each intermediate
                // value is stored.
                settings.setWakeVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
