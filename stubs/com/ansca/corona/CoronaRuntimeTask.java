/* Stand-in for the Corona engine's CoronaRuntimeTask (the engine is the host and is not served). */
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
