/*
 * Stand-in for the ads SDK's InterstitialAd (an ad service's client, not served): shown full screen
 * as a plain dark blue placeholder that a tap dismisses.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public class InterstitialAd implements Ad {
    private final Activity activity;
    private AdListener listener;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        AdRegistration.load(this, listener, 20000, AdProperties.AdType.INTERSTITIAL);
        return true;
    }

    /** Shows the ad full screen; its dismissal reports onAdDismissed. */
    public boolean showAd() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View view = new View(activity);
        view.setBackgroundColor(Color.rgb(0, 51, 153));
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> listener.onAdDismissed(this));
        dialog.show();
        return true;
    }
}
