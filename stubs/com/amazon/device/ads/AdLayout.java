/*
 * Stand-in for the ads SDK's AdLayout (an ad service's client, not served): a banner drawn as a
 * plain placeholder, orange when collapsed and red when expanded; a click toggles the two.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdLayout extends View implements Ad {
    private AdListener listener;
    private int timeout = 10000;
    private boolean expanded;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        setLayoutParams(new FrameLayout.LayoutParams(size.width, size.height));
        setBackgroundColor(Color.rgb(255, 153, 0));
        setOnClickListener(v -> {
            expanded = !expanded;
            setBackgroundColor(expanded ? Color.rgb(204, 0, 0) : Color.rgb(255, 153, 0));
            if (expanded) {
                listener.onAdExpanded(this);
            } else {
                listener.onAdCollapsed(this);
            }
        });
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        AdRegistration.load(this, listener, timeout, AdProperties.AdType.BANNER);
        return true;
    }

    /** Takes the banner off the screen; it reports nothing after. */
    public void destroy() {
        AdRegistration.cancel(this);
        setOnClickListener(null);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
