/* Stand-in for the Corona engine's CoronaEnvironment (the engine is the host and is not served). */
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
    static CoronaActivity activity;
    /** The loaded runtime, or null. */
    static CoronaRuntime runtime;

    private CoronaEnvironment() {}

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    /** A listener added while a runtime is loaded hears onLoaded at once. */
    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
        if (runtime != null) {
            listener.onLoaded(runtime);
        }
    }
}
