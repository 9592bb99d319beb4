/*
 * Stand-in for the ad network's banner view, which is not rebuilt here: it shows a plain "Ad"
 * strip with the ad unit it was given and fetches nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {
    private static final int BANNER_HEIGHT_DP = 50;

    private String adUnitId;

    public MoPubView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setHeight((int) (BANNER_HEIGHT_DP * context.getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /**
     * Fetches nothing here and only labels the view, unlike MoPub, whose loadAd requests an ad.
     */
    public void loadAd() {
        setText("Ad (" + adUnitId + ")");
    }
}
