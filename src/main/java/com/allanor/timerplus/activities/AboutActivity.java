/*
 * Shows the app name, a space and the installed version name in txtAbout, all built in onCreate
 * once the layout is set.
 */
package com.allanor.timerplus.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.allanor.timerplus.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String about = getString(R.string.app_name);
        try {
            // The flags value 0 asks for no extra package details, since only versionName is read.
            // If the lookup throws, the name is shown alone.
            about += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        ((TextView) findViewById(R.id.txtAbout)).setText(about);
    }
}
