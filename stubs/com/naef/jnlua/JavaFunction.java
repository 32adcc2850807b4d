/* Stand-in for JNLua's JavaFunction, which Maven Central does not serve. */
package com.naef.jnlua;

/** A Java function callable from Lua: its arguments are at 1..n; it returns how many values from the top go back. */
public interface JavaFunction {
    int invoke(LuaState L);
}
