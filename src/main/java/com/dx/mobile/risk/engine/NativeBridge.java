package com.dx.mobile.risk.engine;

/**
 * Calls into the native engine.
 */
public class NativeBridge {

    /** Reads the string stored under key, or null. */
    public static native String ef13fa9(long handle, String key);

    /** Stores value under key. */
    public static native void eda9fef(long handle, String key, String value);

    /** Reports an event; params holds keys and values interleaved. */
    public static native void e5ba099(long handle, String eventId, String[] params, long reserved);

    /** Records a risk code. */
    public static native void e513ceb(int type, int code, String message);

    /** Sets the privacy switch bits. */
    public static native void e63ee40(long privacyListSwitch);
}
