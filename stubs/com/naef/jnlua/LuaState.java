/*
 * Stand-in for JNLua's LuaState, which Maven Central does not serve: a small replacement that keeps
 * the Lua C API's stack rules and hands the Lua work to LuaJ.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final List<LuaValue> stack = new ArrayList<>();
    /** Where the current frame starts: a JavaFunction called from Lua sees only its own arguments. */
    private int base;
    private int nextRef;
    private boolean open = true;

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = index > 0 ? base + index - 1 : stack.size() + index;
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue popValue() {
        LuaValue value = value(-1);
        pop(1);
        return value;
    }

    public boolean isOpen() { return open; }
    /**
     * Only sets a flag; later calls still run on the same LuaJ globals, unlike JNLua, where close
     * frees the Lua state and a closed state can no longer be used.
     */
    public void close() { open = false; }

    public boolean isTable(int index) { return value(index).istable(); }
    public boolean isFunction(int index) { return value(index).isfunction(); }
    public boolean isString(int index) { return value(index).isstring(); }
    public boolean isNumber(int index) { return value(index).isnumber(); }
    public boolean isBoolean(int index) { return value(index).isboolean(); }
    public boolean toBoolean(int index) { return value(index).toboolean(); }
    public double toNumber(int index) { return value(index).tonumber().todouble(); }
    public String typeName(int index) { return value(index).typename(); }

    public String toString(int index) {
        LuaValue value = value(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public int length(int index) { return value(index).length(); }

    public void getGlobal(String name) { push(globals.get(name)); }
    public void setGlobal(String name) { globals.set(name, popValue()); }

    public void getField(int index, String key) { push(value(index).get(key)); }

    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, popValue());
    }

    public void rawGet(int index, int key) { push(value(index).rawget(key)); }

    public void rawSet(int index, int key) {
        LuaValue table = value(index);
        table.rawset(key, popValue());
    }

    public void newTable() { push(new LuaTable()); }
    public void pushString(String s) { push(LuaValue.valueOf(s)); }
    public void pushBoolean(boolean b) { push(LuaValue.valueOf(b)); }
    public void pushValue(int index) { push(value(index)); }

    public void pushJavaFunction(final JavaFunction function) {
        push(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int saved = base;
                base = stack.size();
                for (int i = 1; i <= args.narg(); i++) {
                    push(args.arg(i));
                }
                try {
                    int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack.subList(base, stack.size()).clear();
                    base = saved;
                }
            }
        });
    }

    /** Moves the top value to the index, shifting the values above it up. */
    public void insert(int index) {
        LuaValue top = popValue();
        stack.add(index > 0 ? base + index - 1 : stack.size() + index + 1, top);
    }

    public void pop(int count) {
        if (count < 0 || count > stack.size() - base) {
            throw new IllegalArgumentException("illegal count");
        }
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    /** Builds the module table, stores it in package.loaded[moduleName] and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            module.set(function.getName(), popValue());
        }
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    /** Pops the top value into the table at the index and returns its new integer key. */
    public int ref(int index) {
        LuaValue table = value(index);
        // Keys only grow, and a nil value still gets a key, unlike JNLua's ref, which reuses freed
        // keys and returns REFNIL for nil.
        table.rawset(++nextRef, popValue());
        return nextRef;
    }

    public void unref(int index, int reference) { value(index).rawset(reference, LuaValue.NIL); }

    public void load(String chunk, String chunkName) { push(globals.load(chunk, chunkName)); }

    /** Calls the function below the nargs arguments; a Lua error comes back as a LuaError. */
    public void call(int nargs, int nresults) {
        int at = stack.size() - nargs - 1;
        LuaValue function = stack.get(at);
        LuaValue[] args = stack.subList(at + 1, stack.size()).toArray(new LuaValue[0]);
        stack.subList(at, stack.size()).clear();
        // A Lua error leaves as LuaJ's LuaError rather than JNLua's LuaRuntimeException, with the
        // function and its arguments already off the stack.
        Varargs results = function.invoke(LuaValue.varargsOf(args));
        int n = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= n; i++) {
            push(results.arg(i));
        }
    }
}
