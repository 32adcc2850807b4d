/*
 * Exposes a Lua library with init, show and hide functions that register an ads app key, run a
 * license check, and place banner or interstitial ads over the Corona view. init must run first:
 * it stores the license status that show requires to be "valid", and it registers the single Lua
 * listener. View work is posted to the Android UI thread. Results travel back to Lua through a
 * runtime task dispatcher. Ad lifecycle callbacks from both ad kinds land on the one LuaLoader
 * instance and are forwarded as events through the static listener reference and runtime.
 */
package plugin.amazonAds;

import GremlinInteractive.Licensing.GremlinLicensing;

import android.graphics.Point;
import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * One instance serves as the require() entry point, the runtime lifecycle listener and the ad
 * callback target, so banner and interstitial callbacks all reach the same methods.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener, AdListener {
    private static final String EVENT_NAME = "amazonAds";
    /**
     * Registry reference to the Lua listener. While it is CoronaLua.REFNIL, every event dispatch
     * is skipped. It is static so the static dispatchEvent can read it from ad callbacks.
     */
    static int fListener;

    /**
     * Set when the runtime loads; queued tasks read the Lua state from it rather than from the
     * state captured when they were created.
     */
    static CoronaRuntime fRuntime;
    private AdLayout adView;
    private InterstitialAd interstitialAd;


    /**
     * testMode and productionMode are kept as complements and flipped together in init. With the
     * defaults 1/0, test logging stays on unless init passes testMode = false.
     */
    int testMode = 1;
    int productionMode = 0;
    /**
     * Stays "invalid" until init stores the license check result; show compares it with the exact
     * string "valid".
     */
    String licenceStatus = "invalid";
    /**
     * Used as the app key when init's options table has no string appKey.
     */
    String appKey = "sample-app-v1_pub-2";
    String licenseKey;
    String appName;
    /**
     * Spaces are written as %20 in the product name handed to the license check.
     */
    String productName = "Amazon%20Ads%20Plugin%20For%20The%20Corona%20SDK";

    public LuaLoader()
    {
        fListener = CoronaLua.REFNIL;

        // Set up this plugin to listen for Corona runtime events.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * require() calls this with the library name as argument 1. register() builds a table of init,
     * show and hide under that name and leaves it on the stack, which is why the method returns 1.
     */
    @Override
    public int invoke(LuaState L)
    {
        // Create an associative array of functions that can be called from Lua.
        NamedJavaFunction [] luaFunctions = new NamedJavaFunction[] {
                new InitWrapper(),
                new ShowWrapper(),
                new HideWrapper()
        };

        String libName = L.toString( 1 );
        L.register( libName, luaFunctions );

        // Returning 1 indicates that the Lua require() function will return the above Lua library
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        fRuntime = runtime;
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {}

    @Override
    public void onSuspended(CoronaRuntime runtime) {}

    @Override
    public void onResumed(CoronaRuntime runtime) {}

    @Override
    public void onExiting(CoronaRuntime runtime)
    {
        // Releasing the reference frees the registry slot. Resetting to REFNIL makes any later ad
        // callback skip dispatch instead of using a deleted reference.
        CoronaLua.deleteRef( runtime.getLuaState(), fListener );
        fListener = CoronaLua.REFNIL;

        if ( adView != null )
        {
            adView.destroy();
        }

        adView = null;

        if ( interstitialAd != null )
        {

        }

        interstitialAd = null;
    }

    /**
     * Implement the amazonAds.init() Lua function
     */
    public int init( LuaState L )
    {
        // Index -1 is the last argument, so the listener may follow the options table, as in
        // init(options, listener). It is checked against the "amazonAds" event name.
        int listenerIndex = -1;

        if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) )
        {
            fListener = CoronaLua.newRef( L, listenerIndex );
        }

        // Each option is optional. Each getField pushes one value and a matching pop removes it,
        // so the options table stays at index 1 for the next lookup.
        if(L.isTable(1))
        {
            L.getField(1, "testMode");
            if(L.isBoolean(-1))
            {
                // For example, testMode = true gives 1/0 and false gives 0/1. A missing or
                // non-boolean value leaves the current pair unchanged.
                testMode = L.toBoolean(-1) ? 1 : 0;
                productionMode = L.toBoolean(-1) ? 0 : 1;
            }
            L.pop(1);

            L.getField(1,  "licenseKey");
            if(L.isString(-1))
            {
                licenseKey = L.toString(-1);

                if(licenseKey == null)
                {
                    System.out.println( "Error: licenseKey expected, got " + L.typeName( -1 ) + "NOTE: You must have a valid license key in order to use the PayPal plugin\n");
                }
            }
            L.pop(1);

            L.getField(1,  "appKey");
            if(L.isString(-1))
            {
                appKey = L.toString(-1);
            }
            L.pop(1);
        }

        L.pop( 1 );

        // The app key is registered before any banner or interstitial is requested.
        AdRegistration.setAppKey(appKey);

        // Get the application's name
        // -----------------------------------------------------------------
        L.getGlobal( "system" );
        // This calls system.getInfo("appName"). After the call, the stack holds the system table
        // and the returned name, hence the pop of 2 below.
        L.getField( -1, "getInfo" );
        L.pushString( "appName" );
        L.call( 1, 1 );
        appName = L.toString( -1 );
        L.pop( 2 ); // pop the app name and system table

        // Perform the licence key check
        GremlinLicensing licence = new GremlinLicensing();
        // The check runs synchronously on the calling thread. Its string result is what show later
        // tests and what the "license" event reports.
        licenceStatus = licence.licenseKeyCheck(CoronaEnvironment.getCoronaActivity(), licenseKey, productName, appName, productionMode);

        // Report the licence status to the Lua listener
        CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
        // The status event is queued via the UI thread and then the dispatcher, so the Lua
        // listener receives it after init has returned, not during the call.
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime)
                    {
                        LuaState L = fRuntime.getLuaState();
                        // Checked again when the task runs, because the state may have closed or
                        // the listener been released since it was queued.
                        if ( L.isOpen() && fListener != CoronaLua.REFNIL )
                        {
                            try
                            {
                                // The listener receives name "license", type "check" and status
                                // set to the stored license result.
                                CoronaLua.newEvent( L, "license" );
                                L.pushString( "check" );
                                L.setField( -2, "type" );
                                L.pushString( licenceStatus );
                                L.setField( -2, "status" );
                                CoronaLua.dispatchEvent( L, fListener, 0 );
                            }
                            catch ( Exception ex )
                            {
                                Log.e("Amazon Ads", "Unable to dispatch event", ex );
                            }
                        }
                    }
                };
                dispatcher.send(task);
            }
        });

        // Ads library logging and test ads are enabled only when testMode is 1.
        if(testMode == 1) {
            Log.d("Amazon Ads", "Test Mode enabled");
            AdRegistration.enableLogging(true);
            AdRegistration.enableTesting(true);
        }

        // init returns no values to Lua.
        return 0;
    }

    /**
     * The function can be used to show an important Message Box
     */
    private static int showLicenseNagMessage( LuaState luaState )
    {
        // Get message box parameters
        // -----------------------------------------------------------------
        String title = "Warning - Amazon Ads License";
        // This calls native.showAlert(title, message, {"Ok"}). The stack holds the native table,
        // the function and three arguments. call(3, 0) consumes the function and the arguments,
        // and pop(1) then removes the native table.
        String message = "You did not provide a valid license key to amazonAds.init(). In order to use this plugin, you will need to purchase a valid license from the Plugin Vendor Store > www.vendor.example";

        // Show the important message
        // -----------------------------------------------------------------
        luaState.getGlobal( "native" );
        luaState.getField( -1, "showAlert" );
        luaState.pushString( title );
        luaState.pushString( message );
        luaState.newTable();
        luaState.pushString( "Ok" );
        // Stores "Ok" at array index 1 of the button table just pushed.
        luaState.rawSet( -2, 1 );
        luaState.call( 3, 0 );
        luaState.pop( 1 ); // pop the native table
        return 0;
    }

    /**
     * show(options) acts only after a "valid" license result; otherwise it prints a notice and, in
     * test mode, also raises the alert. Recognised option fields are size, x, y (content
     * coordinates) and timeout (seconds).
     */
    public int show(LuaState L)
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity != null)
        {

            if (!"valid".equals(licenceStatus))
            {
                if (testMode == 1)
                {
                    showLicenseNagMessage(L);
                }

                System.out.println("Amazon Ads Plugin: You did not provide a valid license key to amazonAds.init(). In order to use this plugin, you will need to purchase a valid license from the Plugin Vendor Store > www.vendor.example\n");
            }
            else
            {
                int nextArg = 1;
                int x = 0;
                int y = 0;

                // Size stays SIZE_AUTO when the field is absent, not a string, or not one of the
                // listed names. Timeout defaults to 10000 ms.
                AdSize size = AdSize.SIZE_AUTO;
                int timeout = 10000;
                if (L.isTable(nextArg))
                {
                    L.getField(nextArg, "size");
                    if (L.isString(-1))
                    {
                        String sizeString = L.toString(-1);
                        Log.d("Amazon Ads", "SIZE STRING");
                        Log.d("Amazon Ads", sizeString);

                        // Each size string maps to the matching AdSize constant, while
                        // "interstitial" takes a separate path.
                        if(sizeString.equals("SIZE_1024x50"))           { size = AdSize.SIZE_1024x50;              }
                        else if(sizeString.equals("SIZE_300x250"))      { size = AdSize.SIZE_300x250;              }
                        else if(sizeString.equals("SIZE_300x50"))       { size = AdSize.SIZE_300x50;               }
                        else if(sizeString.equals("SIZE_320x50"))       { size = AdSize.SIZE_320x50;               }
                        else if(sizeString.equals("SIZE_600x90"))       { size = AdSize.SIZE_600x90;               }
                        else if(sizeString.equals("SIZE_728x90"))       { size = AdSize.SIZE_728x90;               }
                        else if(sizeString.equals("interstitial"))
                        {
                            Log.d("Amazon Ads", "this works");
                            showInterstitialAd();
                            // Pops the size value before the early return. x, y and timeout are
                            // never read for interstitials.
                            L.pop(1);
                            return 0;
                        }
                    }
                    L.pop(1);

                    L.getField(nextArg, "x");
                    if (L.isNumber(-1))
                    {
                        // Rounded to the nearest integer, for example 12.6 becomes 13.
                        x = (int) Math.round(L.toNumber(-1));
                    }
                    L.pop(1);

                    L.getField(nextArg, "y");
                    if (L.isNumber(-1))
                    {
                        y = (int) Math.round(L.toNumber(-1));
                    }
                    L.pop(1);

                    L.getField(nextArg, "timeout");
                    if (L.isNumber(-1))
                    {
                        // Converts seconds to milliseconds after rounding: 5 gives 5000, and 2.4
                        // rounds to 2 and gives 2000.
                        timeout = (int) Math.round(L.toNumber(-1)) * 1000;
                    }
                    L.pop(1);
                }

                // Converts content coordinates to Android pixels. Zero counts as "not given", so
                // only a nonzero axis takes the converted value, and a zero axis keeps the view's
                // default position.
                Point p = activity.convertCoronaPointToAndroidPoint(x, y);

                if (p != null)
                {
                    if (x != 0)
                    {
                        x = p.x;
                    }
                    if (y != 0)
                    {
                        y = p.y;
                    }
                }

                Log.d("Amazon Ads", "still goes here");
                // The int coordinates widen to the float parameters of showAd.
                showAd(size, x, y, timeout);
            }
        }
        return 0;
    }

    public int hide(LuaState L)
    {
        // The argument is "banner", "interstitial" or "all". A non-string argument means "all",
        // and any other string matches no branch in hideAd, so nothing is removed.
        if (L.isString(1))
        {
            hideAd(L.toString(1));
        }
        else
        {
            hideAd("all");
        }
        return 0;
    }

    /**
     * All view work happens on the UI thread. Each call replaces any existing banner with a new
     * AdLayout of the requested size in the overlay view, then starts a load with this object as
     * listener.
     */
    public void showAd(final AdSize size, final float x, final float y, final int timeout)
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Because this already runs on the UI thread, runOnUiThread inside hideAd
                    // executes at once. The old banner is destroyed and adView is cleared before
                    // the null check below, so a fresh layout is always built.
                    hideAd("banner");

                    if (adView == null)
                    {
                        adView = new AdLayout(CoronaEnvironment.getCoronaActivity(), size);
                        CoronaEnvironment.getCoronaActivity().getOverlayView().addView(adView);
                    }

                    // A zero coordinate is left unset, so the layout keeps its position from the
                    // overlay view.
                    if (x != 0)
                    {
                        adView.setX(x);
                    }

                    if (y != 0)
                    {
                        adView.setY(y);
                    }
                    adView.setTimeout(timeout);
                    adView.setListener(LuaLoader.this);
                    adView.loadAd(new AdTargetingOptions());
                }
            });
        }
    }

    /**
     * Only starts loading. The interstitial is displayed in onAdLoaded once the loaded ad is this
     * instance.
     */
    public void showInterstitialAd()
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Runs inline for the same reason as in showAd, so the reference is cleared
                    // and a new InterstitialAd is created for every request.
                    hideAd("interstitial");
                    Log.d("Amazon Ads", "INTERSTITIAL AD SHOWING");

                    if(interstitialAd == null)
                    {
                        interstitialAd = new InterstitialAd(CoronaEnvironment.getCoronaActivity());
                    }
                    interstitialAd.setListener(LuaLoader.this);
                    interstitialAd.loadAd(new AdTargetingOptions());
                }
            });
        }
    }

    /**
     * Posts the removal to the UI thread. Without an activity, nothing happens.
     */
    public void hideAd(final String adType)
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {

                public void run()
                {
                    if (adType.equals("banner") || adType.equals("all"))
                    {
                        if (adView != null)
                        {
                            adView.destroy();
                        }
                        adView = null;
                    }
                    if (adType.equals("interstitial") || adType.equals("all"))
                    {
                        if (interstitialAd != null)
                        {

                        }
                        interstitialAd = null;
                    }
                }
            });
        }
    }

    // Ads listeners and support interface
    static void dispatchEvent(final String event, final String message, final Boolean isError)
    {
        if (fListener != CoronaLua.REFNIL && fRuntime != null && !fRuntime.wasDisposed())
        {
            LuaState luaState = fRuntime.getLuaState();

            if (luaState.isOpen())
            {
                // The dispatcher is bound to the current Lua state. Sending through it runs the
                // task on the Corona runtime's thread, where touching the Lua state is allowed.
                CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(luaState);
                CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        CoronaRuntimeTask task = new CoronaRuntimeTask()
                        {
                            @Override
                            public void executeUsing(CoronaRuntime runtime)
                            {
                                LuaState luaState = fRuntime.getLuaState();
                                // Checked again at run time, since the listener may have been
                                // released by onExiting while the task was queued.
                                if (luaState.isOpen() && fListener != CoronaLua.REFNIL)
                                {
                                    try
                                    {
                                        CoronaLua.newEvent(luaState, event);
                                        luaState.pushString("amazonAds");
                                        luaState.setField(-2, "provider");
                                        luaState.pushString(message);
                                        luaState.setField(-2, "response");
                                        luaState.pushBoolean(isError);
                                        luaState.setField(-2, "isError");

                                        CoronaLua.dispatchEvent(luaState, fListener, 0);
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e("Amazon Ads", "Unable to dispatch event", ex);
                                    }
                                }
                            }
                        };
                        dispatcher.send(task);
                    }
                });
            }
        }
    }
    public void onAdCollapsed(Ad ad)
    {
        // Collapsed, dismissed and expanded carry an empty response and isError false.
        dispatchEvent("collapsed", "", false);
    }

    public void onAdDismissed(Ad ad)
    {
        dispatchEvent("dismissed", "", false);
    }

    public void onAdExpanded(Ad ad)
    {
        dispatchEvent("expanded", "", false);
    }

    public void onAdFailedToLoad(Ad ad, AdError error)
    {
        // The response reads "Code: <code>, Message: <message>", and isError is true.
        String errorString = "Code: " + error.getCode() + ", Message: " + error.getMessage();
        dispatchEvent("failed", errorString, true);
    }

    public void onAdLoaded(Ad ad, AdProperties props)
    {
        // An identity comparison tells the interstitial apart from the banner. Only the
        // interstitial needs an explicit showAd after loading.
        if(ad == interstitialAd)
        {
            interstitialAd.showAd();
        }
        // The response carries the loaded ad's type as a string.
        dispatchEvent("loaded", props.getAdType().toString(), false);
    }

    /**
     * Each wrapper supplies the Lua-visible name and forwards to the outer instance's method, so
     * all three Lua functions share this instance's ad and license state.
     */
    private class InitWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "init";
        }

        @Override
        public int invoke(LuaState L)
        {
            return init(L);
        }
    }

    private class ShowWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "show";
        }

        @Override
        public int invoke(LuaState L)
        {
            return show(L);
        }
    }

    private class HideWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "hide";
        }

        @Override
        public int invoke(LuaState L)
        {
            return hide(L);
        }
    }
}
