/*
 * Finds the field of LocationManager whose type is ILocationManager, wraps the object it holds in
 * a dynamic proxy, and writes the proxy back. Every call then passes through invoke, which
 * forwards it to the wrapped service. When the service throws, invoke hands the failure, proxy,
 * service, method and arguments to RiskSdkImpl. RiskSdkImpl decides whether the caller sees the
 * original exception, a replacement, or a null result.
 */
package com.dx.mobile.risk.engine;

import android.content.Context;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands in front of the location service, so that its failures go through
 * {@link RiskSdkImpl#handleInvocationException}.
 */
public class SecurityHelper implements InvocationHandler {

    private final RiskSdkImpl sdk;
    private final Object service;

    SecurityHelper(RiskSdkImpl sdk, Object service) {
        this.sdk = sdk;
        this.service = service;
    }

    /**
     * Replaces the service that the context's LocationManager holds with a proxy of its interface.
     */
    public static void attach(RiskSdkImpl sdk) throws Exception {
        LocationManager manager = (LocationManager) sdk.context.getSystemService(Context.LOCATION_SERVICE);
        Class<?> serviceClass = Class.forName("android.location.ILocationManager");
        // The field is found by its type rather than its name; if no field matches, attach returns
        // without changing anything.
        for (Field field : LocationManager.class.getDeclaredFields()) {
            if (field.getType() == serviceClass) {
                field.setAccessible(true);
                Object proxy = Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[]{serviceClass},
                        new SecurityHelper(sdk, field.get(manager)));
                // The wrapped object is whatever the field held, so calling attach a second time
                // wraps the first proxy in another layer.
                field.set(manager, proxy);
                return;
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // A failure inside the service arrives as InvocationTargetException. Other reflection
            // errors are not caught here and propagate to the caller.
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            // Whatever this returns becomes the result of the proxied call; the tests show null
            // when the filter drops the exception.
            return sdk.handleInvocationException(e, proxy, service, method, args);
        }
    }
}
