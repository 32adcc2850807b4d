/* Stand-in for the Corona engine's CoronaActivity (the engine is the host and is not served). */
package com.ansca.corona;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CoronaActivity extends Activity {
    private FrameLayout overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay = new FrameLayout(this);
        setContentView(overlay);
        CoronaEnvironment.activity = this;
    }

    @Override
    protected void onDestroy() {
        CoronaEnvironment.activity = null;
        super.onDestroy();
    }

    /** The view group above the app's content, where plug-ins add their views. */
    public ViewGroup getOverlayView() {
        return overlay;
    }

    /** Content units are pixels here. */
    public Point convertCoronaPointToAndroidPoint(int x, int y) {
        return new Point(x, y);
    }
}
