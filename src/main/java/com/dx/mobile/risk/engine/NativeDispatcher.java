/*
 * Single native method taking an operation code and an argument of any type.
 */
package com.dx.mobile.risk.engine;

/**
 * The native engine's entry by operation code; 89 starts the engine for a context.
 */
public class NativeDispatcher {

    public static native void v(int code, Object arg);
}
