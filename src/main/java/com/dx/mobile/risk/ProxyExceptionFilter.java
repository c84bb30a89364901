package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * Handed in by the app to see each exception thrown behind one of the SDK's proxies.
 */
public interface ProxyExceptionFilter {

    /**
     * @return the exception to rethrow, or null to drop it
     */
    Throwable filter(Throwable throwable, Object proxy, Object self, Method method, Object[] args);
}
