/*
 * Stand-in for the Corona engine's CoronaRuntime (the engine is the host and is not served): it owns
 * the Lua state and gives it the engine's calls that plug-ins use, require("plugin.NAME"),
 * system.getInfo("appName") and native.showAlert.
 */
package com.ansca.corona;

import android.app.AlertDialog;
import android.content.Context;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();
    private boolean disposed;

    public CoronaRuntime(Context context) {
        final String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        LuaState L = luaState;

        // require("plugin.NAME") builds plugin.NAME.LuaLoader and calls it with the module name.
        L.getGlobal("package");
        L.getField(-1, "searchers");
        L.pushJavaFunction(S -> {
            String name = S.toString(1);
            try {
                S.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                S.pushString("\n\tno class '" + name + ".LuaLoader'");
            }
            return 1;
        });
        L.rawSet(-2, L.length(-2) + 1);
        L.pop(2);

        L.newTable();
        L.pushJavaFunction(S -> {
            if (!"appName".equals(S.toString(1))) {
                return 0;
            }
            S.pushString(appName);
            return 1;
        });
        L.setField(-2, "getInfo");
        L.setGlobal("system");

        // native.showAlert(title, message, buttons): an alert dialog with a button for each label.
        L.newTable();
        // The fourth argument, the listener, is ignored and nothing is returned, unlike Corona,
        // which reports the pressed button to it and returns the alert.
        L.pushJavaFunction(S -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
                    .setTitle(S.toString(1)).setMessage(S.toString(2));
            for (int i = 1; i <= 3 && S.isTable(3); i++) {
                S.rawGet(3, i);
                String label = S.toString(-1);
                S.pop(1);
                if (label == null) {
                    break;
                }
                if (i == 1) {
                    builder.setPositiveButton(label, null);
                } else if (i == 2) {
                    builder.setNegativeButton(label, null);
                } else {
                    builder.setNeutralButton(label, null);
                }
            }
            builder.show();
            return 0;
        });
        L.setField(-2, "showAlert");
        L.setGlobal("native");

        CoronaEnvironment.runtime = this;
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(this);
        }
    }

    public LuaState getLuaState() {
        return luaState;
    }

    public boolean wasDisposed() {
        return disposed;
    }

    /** The runtime exits: listeners hear onExiting, then the state is closed. */
    public void dispose() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(this);
        }
        CoronaEnvironment.listeners.clear();
        CoronaEnvironment.runtime = null;
        luaState.close();
        disposed = true;
    }
}
