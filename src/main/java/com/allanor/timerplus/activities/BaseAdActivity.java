/*
 * Base for screens with an ad banner. onCreate reads the stored ShowMoreAds flag into mHidingAds
 * once, and a subclass passes that field to setupAd after its layout holds adBanner. A confirmed
 * remove_ads purchase stores the flag, updates the field, removes the banner and rebuilds the
 * options menu; getHidingAds lets other code read the same field.
 */
package com.allanor.timerplus.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.allanor.timerplus.APIKeys;
import com.allanor.timerplus.R;
import com.allanor.timerplus.Settings;
import com.allanor.timerplus.billing.IabHelper;
import com.mopub.mobileads.MoPubView;

/**
 * A screen with the ad banner in its adBanner place, unless the remove-ads purchase is held in
 * Settings.
 */
public class BaseAdActivity extends BaseActivity {
    /**
     * Store product id, compared with the sku the purchase listener receives.
     */
    static final String SKU_REMOVE_ADS = "remove_ads";

    protected boolean mHidingAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per activity, so later changes reach this instance only through the purchase
        // listener.
        mHidingAds = new Settings(this).getShowMoreAds();
    }

    public boolean getHidingAds() {
        return mHidingAds;
    }

    /**
     * Shows the banner, with the phone or tablet key, or takes it away when ads are hidden. The
     * banner is made once, however often a screen calls this.
     */
    protected void setupAd(boolean hidingAds) {
        // The layout must already be set, since adBanner is looked up here.
        ViewGroup adPlace = (ViewGroup) findViewById(R.id.adBanner);
        if (hidingAds) {
            adPlace.removeAllViews();
            adPlace.setVisibility(View.GONE);
        } else if (adPlace.getChildCount() == 0) {
            // Large and xlarge screens count as tablets, since both size classes compare at or
            // above SCREENLAYOUT_SIZE_LARGE.
            boolean tablet = (getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            // This branch runs only when the place is empty, so repeat calls never stack a second
            // banner. Hiding clears the children, so showing again later makes a fresh one.
            MoPubView adView = new MoPubView(this);
            adView.setAdUnitId(tablet ? APIKeys.MOPUB_TABLET_KEY : APIKeys.MOPUB_PHONE_KEY);
            adPlace.addView(adView);
            adPlace.setVisibility(View.VISIBLE);
            adView.loadAd();
        }
    }

    /**
     * Only a purchase that the store confirms hides the ads.
     */
    public void launchPurchaseFlow() {
        new IabHelper(this).launchPurchaseFlow(this, SKU_REMOVE_ADS, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean purchased, String sku) {
                if (purchased && SKU_REMOVE_ADS.equals(sku)) {
                    new Settings(BaseAdActivity.this).setShowMoreAds(true);
                    mHidingAds = true;
                    setupAd(true);
                    invalidateOptionsMenu();
                }
            }
        });
    }
}
