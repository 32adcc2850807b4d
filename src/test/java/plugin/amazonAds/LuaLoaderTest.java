/*
 * Exercises the amazonAds plug-in from Lua under Robolectric: each test builds an activity and
 * runtime, requires the plug-in, and records every event through a Lua listener that flattens it
 * to sorted key=value text. Tests then inspect the loader's fields, the overlay's views, dialogs,
 * logs and captured standard output. They drive time through the main looper, because ad loads and
 * their failures arrive as posted tasks. Licensing is passed by setting the loader's licence
 * status after init, and each test ends by disposing the runtime, which clears the static listener
 * list that setUp reads.
 */
package plugin.amazonAds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Drives the plug-in from Lua, loaded by require through the Corona stand-in as an app loads it. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * A banner's loaded event as the Lua listener flattens it.
     */
    private static final String BANNER_LOADED = "isError=false name=loaded provider=amazonAds response=BANNER";
    /**
     * Standard output is captured so tests can count what the plug-in prints; the previous stream
     * is kept for tearDown to restore.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private CoronaActivity activity;
    private CoronaRuntime runtime;
    private LuaLoader loader;

    @Before
    public void setUp() throws Exception {
        // AdRegistration keeps these flags in static fields that persist between tests, so each
        // test starts with testing and logging off.
        AdRegistration.enableTesting(false);
        AdRegistration.enableLogging(false);
        // Autoflush makes each println visible in out at once.
        System.setOut(new PrintStream(out, true));
        activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        runtime = new CoronaRuntime(activity);
        // ads, listener and log are globals that later chunks use; each event becomes one log
        // entry of its fields as key=value, sorted so the text is stable whatever the table order.
        lua("ads = require 'plugin.amazonAds' log = {} function listener(e) local t = {} "
                + "for k, v in pairs(e) do t[#t + 1] = k .. '=' .. tostring(v) end table.sort(t) log[#log + 1] = table.concat(t, ' ') end");
        // The loader that require built is the runtime listener it registered.
        Field listeners = CoronaEnvironment.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Index 0 is this test's loader because dispose in tearDown clears the static list, and
        // require registers one listener per test.
        loader = (LuaLoader) ((List<?>) listeners.get(null)).get(0);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        if (!runtime.wasDisposed()) {
            runtime.dispose();
        }
    }

    /**
     * Returns the chunk's first result as text, or null for nil or a table; call(0, 1) always
     * pushes exactly one value, padding with nil, so pop(1) keeps the stack balanced.
     */
    private String lua(String chunk) {
        LuaState L = runtime.getLuaState();
        L.load(chunk, "test");
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    /** Runs what was queued and returns the events the listener got since the last call. */
    private String events() {
        // Delayed posts, such as a timed load failure, stay queued; the same chunk empties log, so
        // each call sees only new events.
        shadowOf(getMainLooper()).idle();
        return lua("local s = table.concat(log, '; ') log = {} return s");
    }

    /** init with a listener, behind the licence when licensed, its licence event consumed. */
    private void init(String options, boolean licensed) {
        lua("ads.init(" + options + ", listener)");
        // GremlinLicensing refuses every key, so an invalid check is always the first event after
        // init with a listener.
        assertEquals("name=license status=invalid type=check", events());
        if (licensed) {
            // The check itself never passes, so the field is set directly to let later show calls
            // act as licensed.
            loader.licenceStatus = "valid";
        }
    }

    private ViewGroup overlay() {
        return activity.getOverlayView();
    }

    @Test
    public void requireReturnsTheLibraryAndTheLoaderHearsTheRuntime() {
        assertEquals("function function function true",
                lua("return type(ads.init) .. ' ' .. type(ads.show) .. ' ' .. type(ads.hide) .. ' ' .. tostring(package.loaded['plugin.amazonAds'] == ads)"));
        // require ran after the runtime existed, so addRuntimeListener delivered onLoaded at once;
        // the static field is expected to hold this test's runtime.
        assertSame(runtime, LuaLoader.fRuntime);
    }

    @Test
    public void initKeepsOptionsAndAsksForTheAppName() {
        init("{testMode = false, licenseKey = 'key', appKey = 'app'}", false);
        // testMode false is expected as 0 and productionMode as 1.
        assertEquals(0, loader.testMode);
        assertEquals(1, loader.productionMode);
        assertEquals("key", loader.licenseKey);
        assertEquals("app", loader.appKey);
        // The expected name is the application label, which the runtime's
        // system.getInfo('appName') returns.
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), loader.appName);
    }

    @Test
    public void initIgnoresWrongTypedOptionsAndNonListeners() {
        // A string testMode, a boolean licenseKey (5 > 4 is true) and a number as listener:
        // nothing is logged, no listener ref is kept, and testMode stays at 1.
        lua("ads.init({testMode = 'no', licenseKey = 5 > 4}, 5)");
        assertEquals("", events());
        assertEquals(CoronaLua.REFNIL, LuaLoader.fListener);
        assertEquals(1, loader.testMode);
        assertNull(loader.licenseKey);
    }

    @Test
    public void showWithoutLicenceNagsInTestModeOnlyAndMakesNoAd() {
        init("{testMode = true}", false);
        lua("ads.show()");
        assertEquals("Warning - Amazon Ads License", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clears the latest-dialog record so the production-mode show can be checked for no alert.
        ShadowAlertDialog.reset();
        init("{testMode = false}", false);
        lua("ads.show{size = 'SIZE_320x50'}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // split gives one more piece than there are matches, so 2 means the phrase was printed
        // exactly twice across both unlicensed shows.
        assertEquals(2, out.toString().split("purchase a valid license").length - 1);
        assertEquals(0, overlay().getChildCount());
        assertEquals("", events());
    }

    @Test
    public void bannerHasItsSizeAndPositionAndReportsLoadedAndClicks() {
        init("{testMode = true, appKey = 'app'}", true);
        lua("ads.show{size = 'SIZE_300x250', x = 10, y = 20}");
        AdLayout banner = (AdLayout) overlay().getChildAt(0);
        assertEquals(300, banner.getLayoutParams().width);
        assertEquals(250, banner.getLayoutParams().height);
        assertEquals(10f, banner.getX(), 0);
        assertEquals(20f, banner.getY(), 0);
        // A test ad's load is posted with no delay, so the idle in events() delivers loaded.
        assertEquals(BANNER_LOADED, events());
        // setUp turned logging off, so this entry shows test mode turned it back on with the app
        // key.
        assertTrue(ShadowLog.getLogsForTag("AdRegistration").get(0).msg.contains("app key app"));
        banner.performClick();
        banner.performClick();
        // Each click on AdLayout toggles it, so two clicks report expanded then collapsed, each
        // with an empty response.
        assertEquals("isError=false name=expanded provider=amazonAds response=; isError=false name=collapsed provider=amazonAds response=", events());

        lua("ads.show{size = 'SIZE_unknown'}");
        // An unknown size name gives the auto size, MATCH_PARENT by 50, and still leaves one
        // child, so the new banner replaced the old one.
        assertEquals(1, overlay().getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getChildAt(0).getLayoutParams().width);
        assertEquals(50, overlay().getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void withoutTestModeTheLoadFailsAfterTheTimeoutInWholeSeconds() {
        init("{testMode = false}", true);
        // A 2.4 second timeout is expected to become 2000 ms: nothing at 1999 ms, then the failure
        // at exactly 2000.
        lua("ads.show{timeout = 2.4}");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals("", events());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("isError=true name=failed provider=amazonAds response=Code: NETWORK_TIMEOUT, Message: The ad request timed out", events());
        // Outside test mode no loading is logged.
        assertTrue(ShadowLog.getLogsForTag("AdRegistration").isEmpty());
    }

    @Test
    public void interstitialIsShownOnceLoadedAndReportsDismissal() {
        init("{testMode = true}", true);
        lua("ads.show{size = 'interstitial'}");
        // No dialog exists before the loaded event; once it runs, the ad is shown as a dialog and
        // nothing goes into the overlay.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("isError=false name=loaded provider=amazonAds response=INTERSTITIAL", events());
        assertEquals(0, overlay().getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the dialog reports dismissed with an empty response.
        assertEquals("isError=false name=dismissed provider=amazonAds response=", events());
    }

    @Test
    public void hideRemovesWhatItNames() {
        init("{testMode = true}", true);
        // Each row holds the hide argument, the banners left in the overlay, and the dialogs newly
        // shown once queued work runs. hide runs in the same chunk before the posted loads, so a
        // hidden interstitial is never shown. 'other' hides nothing, and true acts like 'all'.
        String[][] cases = {{"'other'", "1", "1"}, {"'banner'", "0", "1"}, {"'interstitial'", "1", "0"}, {"'all'", "0", "0"}, {"true", "0", "0"}};
        for (String[] c : cases) {
            int shown = ShadowDialog.getShownDialogs().size();
            lua("ads.show{size = 'SIZE_320x50'} ads.show{size = 'interstitial'} ads.hide(" + c[0] + ")");
            // Drains the events so the next case starts with an empty log.
            events();
            // The argument is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], "" + overlay().getChildCount());
            assertEquals(c[0], c[2], "" + (ShadowDialog.getShownDialogs().size() - shown));
        }
    }

    @Test
    public void exitReleasesTheListenerDestroysTheBannerAndDropsLaterEvents() {
        init("{testMode = true}", true);
        lua("ads.show{}");
        assertEquals(BANNER_LOADED, events());
        // onExiting is expected to release the listener ref and destroy the banner.
        runtime.dispose();
        assertEquals(CoronaLua.REFNIL, LuaLoader.fListener);
        assertEquals(0, overlay().getChildCount());
        // A callback arriving after exit must not reach Lua, so nothing is logged.
        loader.onAdExpanded(null);
        assertEquals("", events());
    }
}
