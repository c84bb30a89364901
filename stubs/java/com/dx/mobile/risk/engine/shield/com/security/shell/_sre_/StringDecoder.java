package com.dx.mobile.risk.engine.shield.com.security.shell._sre_;

/**
 * Stand-in for the string protector's runtime, which can't be had. It does not decode: it returns
 * the pool's entry that starts at offset, up to the next '~', in its hidden form.
 */
public final class StringDecoder {

    public static String decode(String pool, int offset) {
        return pool.substring(offset, pool.indexOf('~', offset));
    }
}
