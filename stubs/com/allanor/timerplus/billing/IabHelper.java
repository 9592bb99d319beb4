/*
 * Stand-in for the in-app billing helper and the store behind it, which are not rebuilt here:
 * every purchase comes back unpaid.
 */
package com.allanor.timerplus.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean purchased, String sku);
    }

    public IabHelper(Context context) {
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        Log.d(TAG, "No store here: " + sku + " stays unpaid");
        // Answers at once; the real helper waits for the store's result.
        listener.onIabPurchaseFinished(false, sku);
    }
}
