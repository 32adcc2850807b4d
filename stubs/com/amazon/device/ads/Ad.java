/* Stand-in for the ads SDK's Ad (an ad service's client, not served). */
package com.amazon.device.ads;

public interface Ad {
}
