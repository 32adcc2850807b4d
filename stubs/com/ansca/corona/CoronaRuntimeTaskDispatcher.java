/* Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher (the engine is the host and is not served). */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final LuaState luaState;

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        this.luaState = luaState;
    }

    /** Runs the task later on the main looper with the runtime that owns the state, unless it is gone by then. */
    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            CoronaRuntime runtime = CoronaEnvironment.runtime;
            if (runtime != null && runtime.getLuaState() == luaState) {
                task.executeUsing(runtime);
            }
        });
    }
}
