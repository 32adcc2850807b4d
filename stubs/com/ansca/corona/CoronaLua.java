/* Stand-in for the Corona engine's CoronaLua helpers (the engine is the host and is not served). */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
    public static final int REFNIL = -1;

    private CoronaLua() {}

    /** A function, or a table with a function field named eventName. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.isFunction(index)) {
            return true;
        }
        if (!L.isTable(index)) {
            return false;
        }
        L.getField(index, eventName);
        boolean isFunction = L.isFunction(-1);
        L.pop(1);
        return isFunction;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        if (ref != REFNIL) {
            L.unref(LuaState.REGISTRYINDEX, ref);
        }
    }

    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /** Pops the event on top and calls the listener with it; a table listener gets its method named after event.name. */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        if (L.isTable(-1)) {
            L.getField(-2, "name");
            L.getField(-2, L.toString(-1));
            L.insert(-4);
            L.pop(1);
            L.insert(-2);
            L.call(2, nresults);
        } else {
            L.insert(-2);
            L.call(1, nresults);
        }
    }
}
