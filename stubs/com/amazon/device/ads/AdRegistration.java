/*
 * Stand-in for the ads SDK's AdRegistration (an ad service's client, not served). No ad server can
 * be reached: with testing enabled a load serves a test ad, else it fails once its timeout passes.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AdRegistration {
    private static String appKey;
    private static boolean logging;
    private static boolean testing;

    private AdRegistration() {}

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    /** Reports the load to the listener on the main thread; the ad is the token that destroy() cancels. */
    static void load(final Ad ad, final AdListener listener, int timeout, final AdProperties.AdType type) {
        if (logging) {
            Log.d("AdRegistration", "Loading " + type + " for app key " + appKey + (testing ? " (test ad)" : ""));
        }
        Handler handler = new Handler(Looper.getMainLooper());
        if (testing) {
            handler.postDelayed(() -> listener.onAdLoaded(ad, new AdProperties(type)), ad, 0);
        } else {
            handler.postDelayed(() -> listener.onAdFailedToLoad(ad, new AdError("NETWORK_TIMEOUT", "The ad request timed out")), ad, timeout);
        }
    }

    static void cancel(Ad ad) {
        new Handler(Looper.getMainLooper()).removeCallbacksAndMessages(ad);
    }
}
