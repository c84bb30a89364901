/*
 * A walk-through of the SDK that prints each step's result. It starts the SDK and shows RiskApp
 * caching and the refusal of an empty id. It then reports an event with extra headers and has a
 * non-integer delay refused. Next it updates the app list, sends a flagged package, sets a filter
 * that prints and drops exceptions, turns on privacy bit 0x800, and calls the proxied location
 * service. It ends with two StringUtils calls.
 */
package com.dx.mobile.risk.example;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.ILocationManager;
import android.location.LocationManager;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.engine.RiskSdkImpl;
import com.dx.mobile.risk.engine.StringUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays an app that uses the SDK, under Robolectric: {@code mvn -q test -Dtest=Example}.
 * Not part of the test run. Lines from the engine stand-in show as I/RiskEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static PackageInfo app(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        return info;
    }

    @Test
    public void run() throws Exception {
        // Without this, log lines stay inside ShadowLog and nothing from the engine is printed.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The installer's part: the directory that holds the app's native libraries.
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("engine.dir");

        // A second getInstance on the next line returns this same object, which the print shows.
        RiskSdkImpl sdk = (RiskSdkImpl) RiskSdkImpl.getInstance(context);
        System.out.println("started: handle set " + (sdk.handle != 0) + ", same instance " + (sdk == RiskSdkImpl.getInstance(context)));
        System.out.println("risk app: " + sdk.getRiskApp("shop").appId + ", same object " + (sdk.getRiskApp("shop") == sdk.getRiskApp("shop")));
        try {
            // An empty id throws DXRiskErrorException, and its message is printed.
            sdk.getRiskApp("");
        } catch (DXRiskErrorException e) {
            System.out.println("empty app id refused: " + e.getMessage());
        }

        // These headers go out with the login event on the next line.
        sdk.setExtraHeaders(Collections.singletonMap("X-Trace", "42"));
        sdk.reportEvent("login", Collections.singletonMap("user", "ann"), 0);
        try {
            // The delay key as it stands, hidden, in RiskSdkImpl.
            sdk.reportEvent("pay", Collections.singletonMap("S0VZX0RFTEFZX01TX1RJTUU=", "soon"), 0);
        } catch (DXRiskErrorException e) {
            System.out.println("non-integer delay refused: " + e.getMessage());
        }

        sdk.updateAppList(Arrays.asList(app("org.mail", "2.1"), app("org.maps", "1.0")));
        // Prints only org.maps, the single stored name that matches.
        System.out.println("matching apps: " + sdk.matchingApps("org.maps"));
        // A flagged package, as it stands hidden in RiskSdkImpl: a risk code instead of an upload.
        sdk.updateAppList(Collections.singletonList(app("Y29tLnRvcGpvaG53dS5tYWdpc2s=", "1")));

        sdk.exceptionFilter = (throwable, proxy, self, method, args) -> {
            System.out.println("filter saw: " + throwable + " from " + method.getName());
            // Returning null asks the SDK to drop the exception it was shown.
            return null;
        };
        // Puts SecurityHelper's proxy in front of the location service.
        sdk.setAllowPrivacyList(0x800);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Field field = LocationManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        // The field now holds the proxy, which isProxyClass confirms on the next line.
        ILocationManager service = (ILocationManager) field.get(manager);
        System.out.println("location service behind a proxy: " + java.lang.reflect.Proxy.isProxyClass(service.getClass()));
        // This call passes through SecurityHelper.invoke before reaching the original service.
        System.out.println("geocode available: " + service.isGeocodeAvailable());

        // toHex prints the formatted MD5 digest of x, not the byte itself.
        System.out.println("join: " + StringUtils.join("-", "a", "b", "c") + ", toHex: " + StringUtils.toHex("x".getBytes()));
        Thread.sleep(500); // lets the app list upload report
    }
}
