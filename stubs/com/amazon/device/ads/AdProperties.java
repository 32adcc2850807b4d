/* Stand-in for the ads SDK's AdProperties (an ad service's client, not served). */
package com.amazon.device.ads;

public class AdProperties {
    public enum AdType { BANNER, INTERSTITIAL }

    private final AdType adType;

    AdProperties(AdType adType) {
        this.adType = adType;
    }

    public AdType getAdType() {
        return adType;
    }
}
