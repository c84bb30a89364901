/*
 * Robolectric tests of RiskSdkImpl against the engine library found through engine.dir, whose
 * messages are read back from the RiskEngine log tag. Each test clears the static initialized flag
 * so that getInstance runs its start path again. After each test, the exception filter and extra
 * headers are reset so the shared instance carries nothing into the next one. The tests cover
 * startup, RiskApp caching, event reporting with headers and argument checks, and app list storage
 * and upload. They also cover the risk code for a flagged package, the location proxy behind
 * privacy bit 0x800, and how the exception filter replaces, drops or is bypassed.
 */
package com.dx.mobile.risk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.ILocationManager;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dx.mobile.risk.DXRiskErrorException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RiskSdkImplTest {

    // Keys and names as they stand, hidden, in RiskSdkImpl's pool.
    private static final String DELAY_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";
    private static final String FLAGGED_PACKAGE = "Y29tLnRvcGpvaG53dS5tYWdpc2s=";
    private static final String SEPARATOR = "LA==";

    private Context context;
    private RiskSdkImpl sdk;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        // Lets the loader find the built library, so getInstance can start the engine.
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("engine.dir");
        RiskSdkImpl.initialized = false;
        sdk = (RiskSdkImpl) RiskSdkImpl.getInstance(context);
    }

    @After
    public void clear() {
        // The instance is shared across tests, so a filter or headers left here would change the
        // next test's results.
        sdk.exceptionFilter = null;
        sdk.setExtraHeaders(null);
    }

    private static String engineLog() {
        StringBuilder log = new StringBuilder();
        // Joins every message logged under RiskEngine, one per line, so tests can search what the
        // engine received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RiskEngine")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private static PackageInfo app(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        return info;
    }

    @Test
    public void startHandsTheContextToTheEngine() {
        assertSame(RiskSdkImpl.instance, sdk);
        // A nonzero handle and the engine started log line show that the context reached the
        // engine.
        assertNotEquals(0, sdk.handle);
        assertSame(context, sdk.context);
        assertTrue(engineLog().contains("engine started"));

        RiskSdkImpl.initialized = false;
        // With initialized cleared, a null context is refused instead of the earlier instance
        // being returned.
        assertThrows(DXRiskErrorException.class, () -> RiskSdkImpl.getInstance(null));
    }

    @Test
    public void oneRiskAppPerAppId() {
        // getRiskApp caches by id: the same id gives the same object, a different id gives a new
        // one, and an empty id throws.
        RiskApp app = sdk.getRiskApp("shop");
        assertSame(app, sdk.getRiskApp("shop"));
        assertEquals("shop", app.appId);
        assertNotSame(app, sdk.getRiskApp("bank"));
        assertThrows(DXRiskErrorException.class, () -> sdk.getRiskApp(""));
    }

    @Test
    public void reportEventReachesTheEngineWithTheExtraHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Trace", "42");
        sdk.setExtraHeaders(headers);
        // This late entry is missing from the logged headers, so the SDK keeps what the map held
        // at the time of setExtraHeaders.
        headers.put("X-Late", "no");

        sdk.reportEvent("login", Collections.singletonMap("user", "ann"), 7);
        // The params arrive flattened to key, value order, and the reserved value 7 is passed
        // through unchanged.
        assertTrue(engineLog(), engineLog().contains("event login params [user, ann] headers {X-Trace=42} reserved 7"));

        sdk.setExtraHeaders(null);
        // Null headers and null params both reach the engine as null instead of being refused.
        sdk.reportEvent("logout", null, 0);
        assertTrue(engineLog(), engineLog().contains("event logout params null headers null"));
    }

    @Test
    public void reportEventRefusesAnEmptyIdAndANonIntegerDelay() {
        assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("", null, 0));
        assertThrows(DXRiskErrorException.class,
                () -> sdk.reportEvent("pay", Collections.singletonMap(DELAY_KEY, "soon"), 0));
        // Both refusals happen before anything reaches the engine, since no event line is logged.
        assertFalse(engineLog().contains("event"));
    }

    @Test
    public void updateAppListStoresTheListForMatchingAndUploadsIt() throws Exception {
        sdk.updateAppList(Arrays.asList(app("org.mail", "2.1"), app("org.maps", "1.0")));
        // matchingApps splits its argument on SEPARATOR and returns the names present in the
        // stored list: org.maps is stored, org.chat is not.
        assertEquals(new HashSet<String>(Arrays.asList("org.maps")),
                sdk.matchingApps("org.maps" + SEPARATOR + "org.chat"));

        // An empty list leaves the previous one in place, so org.mail still matches.
        sdk.updateAppList(new ArrayList<PackageInfo>());
        assertEquals(1, sdk.matchingApps("org.mail").size());

        // The upload runs on another thread, so the log is polled up to 100 times at 50 ms, about
        // 5 s in all.
        for (int i = 0; i < 100 && !engineLog().contains("event appList"); i++) {
            Thread.sleep(50);
        }
        assertTrue(engineLog(), engineLog().contains("event appList params [org.mail, 2.1, org.maps, 1.0]"));
    }

    @Test
    public void aFlaggedPackageRecordsARiskCode() {
        sdk.updateAppList(Arrays.asList(app(FLAGGED_PACKAGE, "1"), app("org.mail", "2.1")));
        // A list containing FLAGGED_PACKAGE makes the engine log risk 8/32 followed by a message.
        assertTrue(engineLog(), engineLog().contains("risk 8/32 "));
    }

    @Test
    public void privacyBit0x800PutsTheProxyInFrontOfTheLocationService() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reached here by its name; SecurityHelper finds the same field by its type.
        Field field = LocationManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        // The real service, failing on every call.
        field.set(manager, Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[]{ILocationManager.class}, (proxy, method, args) -> {
                    throw new SecurityException("denied");
                }));
        List<Throwable> seen = new ArrayList<Throwable>();
        // The filter records what it sees and returns a replacement, so the test can tell that the
        // failure passed through it.
        sdk.exceptionFilter = (throwable, proxy, self, method, args) -> {
            seen.add(throwable);
            return new IllegalStateException("filtered");
        };

        // Bit 0x800 has the SDK put SecurityHelper's proxy over the failing service, and the
        // engine logs the value.
        sdk.setAllowPrivacyList(0x800);

        // Read after the call, so this is the proxy and not the failing lambda.
        ILocationManager service = (ILocationManager) field.get(manager);
        // The caller gets the filter's replacement, while the filter saw the service's own
        // SecurityException.
        IllegalStateException e = assertThrows(IllegalStateException.class, service::isGeocodeAvailable);
        assertEquals("filtered", e.getMessage());
        assertEquals("denied", seen.get(0).getMessage());
        assertTrue(engineLog().contains("privacy 0x800"));
    }

    @Test
    public void handleInvocationExceptionPassesThroughTheFilter() throws Throwable {
        Method method = Object.class.getMethod("toString");
        // Wrapped as Method.invoke would report a failing target.
        InvocationTargetException failure = new InvocationTargetException(new IllegalArgumentException("bad"));

        // With no filter, the wrapped exception itself is rethrown.
        assertThrows(IllegalArgumentException.class,
                () -> sdk.handleInvocationException(failure, null, null, method, null));

        // An exception returned by the filter is thrown in place of the original.
        sdk.exceptionFilter = (throwable, proxy, self, m, args) -> new UnsupportedOperationException();
        assertThrows(UnsupportedOperationException.class,
                () -> sdk.handleInvocationException(failure, null, null, method, null));

        // A null return drops the exception, and the call yields null.
        sdk.exceptionFilter = (throwable, proxy, self, m, args) -> null;
        assertNull(sdk.handleInvocationException(failure, null, null, method, null));

        // When the filter itself throws, its failure is set aside and the original exception is
        // rethrown.
        sdk.exceptionFilter = (throwable, proxy, self, m, args) -> {
            throw new RuntimeException("filter failed");
        };
        assertThrows(IllegalArgumentException.class,
                () -> sdk.handleInvocationException(failure, null, null, method, null));
    }

    @Test
    public void anAbstractMethodErrorFromALocationListenerIsDropped() throws Throwable {
        Method onLocationChanged = LocationListener.class.getMethod("onLocationChanged", android.location.Location.class);
        sdk.exceptionFilter = (throwable, proxy, self, m, args) -> throwable;
        // Dropped even though the filter returns the throwable unchanged, so this case does not
        // follow the filter's answer.
        assertNull(sdk.handleInvocationException(new InvocationTargetException(new AbstractMethodError()),
                null, null, onLocationChanged, null));
    }
}
