/*
 * Runs a Lua script inside a freshly built CoronaActivity and runtime under Robolectric, then
 * prints to standard output the overlay views and the latest alert the script left. It makes no
 * assertions, so the run passes unless the script or its queued work throws.
 */
package plugin.amazonAds;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part for a Lua script (-Dscript=..., example/main.lua by default): builds the
 * activity and the runtime, runs the script and what it queued, prints what the screen shows, and
 * ends the runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "example/main.lua");
        CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        CoronaRuntime runtime = new CoronaRuntime(activity);
        LuaState L = runtime.getLuaState();
        // The path is resolved against the working directory and also serves as the chunk name, so
        // LuaJ's error messages name the script file.
        L.load(new String(Files.readAllBytes(Paths.get(script)), "UTF-8"), script);
        // No arguments and no results; a Lua error propagates out of call and ends the run before
        // anything is printed.
        L.call(0, 0);
        // idle runs only tasks due now, such as test ad loads posted with no delay;
        // runToEndOfTasks then advances the clock through delayed posts too, such as a load
        // failure that waits out its timeout.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        ViewGroup overlay = activity.getOverlayView();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View view = overlay.getChildAt(i);
            ViewGroup.LayoutParams size = view.getLayoutParams();
            // Layout values print raw, so a MATCH_PARENT width shows as -1.
            System.out.println("overlay: " + view.getClass().getSimpleName() + " " + size.width + "x" + size.height
                    + " at " + view.getX() + "," + view.getY());
        }
        // Only the most recent alert is reported; earlier ones from the same run are not printed.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            System.out.println("alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
        // Listeners, the plug-in's loader among them, hear onExiting before the Lua state closes.
        runtime.dispose();
    }
}
