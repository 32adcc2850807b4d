/* Stand-in for JNLua's NamedJavaFunction, which Maven Central does not serve. */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
