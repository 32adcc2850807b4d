/* Stand-in for the ads SDK's AdTargetingOptions (an ad service's client, not served): no options are set. */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
