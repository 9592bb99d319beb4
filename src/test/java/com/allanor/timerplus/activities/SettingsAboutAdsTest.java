/*
 * Drives the settings, about and ad screens under Robolectric and checks them against what a fresh
 * Settings on the application context reads back. Screens reached from the menu are not launched
 * by Robolectric on their own: openFromMenu takes the intent MainActivity started for a result and
 * builds that activity from it. The ad tests tie the banner and the Remove ads menu item to the
 * getShowMoreAds flag.
 */
package com.allanor.timerplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allanor.timerplus.R;
import com.allanor.timerplus.Screens;
import com.allanor.timerplus.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutAdsTest {
    private Settings settings;

    @Before
    public void setUp() {
        Screens.forgetTimerManager();
        settings = new Settings(RuntimeEnvironment.getApplication());
    }

    /** Picks the list menu item and opens the screen it asks for. */
    private <T extends Activity> T openFromMenu(int menuId, Class<T> screen) {
        MainActivity main = Screens.startApp();
        Screens.selectMenuItem(main, menuId);
        // getNextStartedActivityForResult takes the pending launch off Robolectric's queue, and
        // setup() runs the new activity through create, start and resume so its views can be
        // found.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void settingsShowTheStoredValuesAndStoreChanges() {
        // Stored before the screen opens, so the 70 asserted below shows the screen reads the
        // stored value rather than a default.
        settings.setWakeVolume(70);
        SettingsActivity screen = openFromMenu(R.id.menu_settings, SettingsActivity.class);
        CheckBox wakeLock = (CheckBox) screen.findViewById(R.id.checkBoxWakeLock);
        CheckBox vibrate = (CheckBox) screen.findViewById(R.id.checkBoxVibrate);
        SeekBar volume = (SeekBar) screen.findViewById(R.id.seekBarVolume);
        // Nothing stored wake lock or vibrate, yet both read false after one click each, so both
        // start on and each click turns one off.
        assertTrue(wakeLock.isChecked());
        assertEquals(70, volume.getProgress());

        wakeLock.performClick();
        vibrate.performClick();
        // A set from code rather than a drag, so the 40 only reaches Settings if the screen saves
        // on every progress change.
        volume.setProgress(40);
        assertFalse(settings.getWakeLock());
        assertFalse(settings.getVibrate());
        assertEquals(40f, settings.getWakeVolume(), 0f);
    }

    @Test
    public void theAlarmVolumeStaysWithin0To100() {
        // Out-of-range volumes read back clamped: 150 as 100 and -5 as 0.
        settings.setWakeVolume(150);
        assertEquals(100f, settings.getWakeVolume(), 0f);
        settings.setWakeVolume(-5);
        assertEquals(0f, settings.getWakeVolume(), 0f);
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutActivity about = openFromMenu(R.id.menu_about, AboutActivity.class);
        // Compared exactly, so any change to the app name or version text breaks this test.
        assertEquals("Timer+ 1.0", ((TextView) about.findViewById(R.id.txtAbout)).getText().toString());
    }

    @Test
    public void removeAdsWhileUnpaidLeavesTheBannerAndTheMenuItem() {
        MainActivity main = Screens.startApp();
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.adBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());

        Screens.selectMenuItem(main, R.id.menu_remove_ads);
        // Choosing Remove ads leaves getShowMoreAds false, the same flag the next test sets to
        // true to hide both the banner and the item.
        assertFalse(settings.getShowMoreAds());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(Screens.optionsMenu(main).findItem(R.id.menu_remove_ads).isVisible());
    }

    @Test
    public void oncePaidTheBannerAndRemoveAdsAreHidden() {
        // Set before startApp so MainActivity already sees it when it lays out the banner and
        // builds the menu.
        settings.setShowMoreAds(true);
        MainActivity main = Screens.startApp();
        assertEquals(View.GONE, main.findViewById(R.id.adBanner).getVisibility());
        assertFalse(Screens.optionsMenu(main).findItem(R.id.menu_remove_ads).isVisible());
    }
}
