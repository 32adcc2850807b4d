/* Stand-in for the ads SDK's AdListener (an ad service's client, not served). */
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties properties);
    void onAdFailedToLoad(Ad ad, AdError error);
    void onAdExpanded(Ad ad);
    void onAdCollapsed(Ad ad);
    void onAdDismissed(Ad ad);
}
