/*
 * Provides the process-wide RiskSdk singleton, created when the class loads and returned by every
 * getInstance call. The first successful getInstance checks the context and API level, loads two
 * native libraries through loadNative and then runs native setup, and only after all of that sets
 * initialized. After setup, event reporting, app-list updates, privacy switches and per-appId
 * RiskApp lookups check their arguments, flatten maps into key/value arrays and forward the data
 * to NativeBridge, passing the handle field where the call takes one. handleInvocationException
 * serves proxy callbacks: it trims reflective frames from a wrapped exception and then lets the
 * installed filter decide whether to rethrow it.
 */
package com.dx.mobile.risk.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.engine.shield.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskSdkImpl extends RiskSdk {

    /**
     * Starts at 0 and is passed as the first argument of each NativeBridge call that takes a
     * session value.
     */
    public long handle = 0;
    public Context context;
    public static RiskSdkImpl instance;
    /**
     * Consulted by handleInvocationException after stack trimming; it may replace the exception,
     * or return null to suppress it.
     */
    public ProxyExceptionFilter exceptionFilter;

    /**
     * Cache of RiskApp objects keyed by appId, filled on demand by getRiskApp under the instance
     * lock.
     */
    public Map<String, RiskApp> riskApps = new HashMap<String, RiskApp>();

    // app列表
    public List<PackageInfo> appList;

    /**
     * Volatile and set only as the last step of a successful loadNative, so a partly failed load
     * leaves it false.
     */
    public static volatile boolean loaded = false;

    /**
     * Read and written only inside the class-locked getInstance, and set only after the whole
     * setup sequence has returned.
     */
    public static boolean initialized = false;
    public static PackageInfo packageInfo;
    /**
     * Shared across the process; setExtraHeaders replaces it with a copy of the caller's map, or
     * clears it to null.
     */
    public static Map<String, String> globalExtraHeaders;

    // 按下标解码的字符串池
    private static final String ENCRYPTED_STRINGS = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~djdfN183cl8xYjgyNGU5Zg==~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfN183cl8xYjgyNGU5Zg==~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~YXBwSWQgaXMgbnVsbC4=~RFhSaXNrQ29tbS12N183XzdyXzFiODI0ZTlm~Y2xpZW50Umlza0FwcExpc3Q=~S0VZX0RFTEFZX01TX1RJTUU=~LA==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~RFhSaXNrLXY3XzdfN3JfMWI4MjRlOWY=~ZmFpbCB0byBsb2FkIERYUmlzay12N183XzdyXzFiODI0ZTlmLCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";

    static {
        // Built eagerly when the class loads, so getInstance returns this same object whether or
        // not setup has run.
        instance = new RiskSdkImpl();
    }

    public static synchronized RiskSdk getInstance(Context context) {

        // The flag is set once setup has run through, so a call that throws (null context, old API
        // level, library load failure) leaves setup to be tried again by the next call.
        if (!initialized){
            // A null context is rejected before any native work begins, so nothing is loaded and
            // the flag stays false.
            if (context == null) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x2f6).toString());
            }
            // Devices below API 14 are refused before any library is loaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x2c).toString());
            }
            // A LinkageError from the required library is rethrown wrapped in a
            // DXRiskErrorException with a pooled message.
            try {
                loadNative(context);
            } catch (LinkageError error) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x7a).toString(), error);
            }
            // Native setup runs only after both library loads have been attempted and the required
            // one has succeeded.
            initSdk(context);
            initialized = true;
        }
        return instance;
    }

    /**
     * Writes keys and values alternately in the map's iteration order, e.g. {a=1, b=2} can give
     * [a, 1, b, 2]. A null map gives null and an empty map gives an empty array.
     */
    public static String[] getFlatArray(Map<String, String> extras) {
        if (extras == null) {
            return null;
        }
        String[] extraArray = new String[extras.size() * 2];
        int index = 0;
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            extraArray[index++] = entry.getKey();
            extraArray[index++] = entry.getValue();
        }
        return extraArray;
    }

    /**
     * Only when the map holds the pooled delay key must its value parse as an int: "250" passes,
     * while "2.5" or a null value makes parseInt throw and is wrapped. A null map or a missing key
     * passes.
     */
    public static void checkDelayParam(Map<String, String> extras) {
        if (extras != null && extras.containsKey(StringDecoder.decode(ENCRYPTED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x1e4).toString())) {
            try {
                Integer.parseInt(extras.get(StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x1e4).toString()));
            } catch (Exception e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x206).toString(), e);
            }
        }
    }

    /**
     * Throws only for null or zero-length input; a whitespace-only string passes, since the check
     * looks only at length.
     */
    public static void checkNotEmpty(String arg) {
        if (!TextUtils.isEmpty(arg)) {
            return;
        }
        throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x189).toString());
    }


    /**
     * Synchronized, and the flag is set once the second library is in, so the libraries are loaded
     * at most once per process and a failed load is tried again by the next call.
     */
    public static synchronized void loadNative(Context context) throws LinkageError {
        if (!loaded) {
            {
                // Builds one informational log line from four pooled pieces; the line has no
                // effect on loading.
                String information =
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xeb).toString() +
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xc5).toString() +
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x18c).toString() +
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x37).toString();
                Log.i(StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x75).toString(), information);
            }

            try {
                // The first library is optional: a LinkageError or any other exception is only
                // logged as a warning, and loading goes on.
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x27c).toString());
            } catch (LinkageError e) {
                Log.w(StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x75).toString(),
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x29d).toString());
            } catch (Exception e) {
                Log.w(StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x75).toString(),
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x29d).toString());
            }

            try {
                // The second library is required: its LinkageError is wrapped and thrown before
                // loaded is set, so the next call attempts both loads again.
                NativeLibLoader.loadLibrary(context,
                        StringDecoder.decode(ENCRYPTED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x1a2).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x87).toString(), e);
            }
            loaded = true;
        }
    }

    public static void initSdk(Context context) {
        // Forwards the context to NativeDispatcher.v with the fixed selector 89.
        NativeDispatcher.v(89, context);
    }

    public final Set<String> matchingApps(String key) {
        // Reads the list stored natively under the pooled key that updateAppList writes, so both
        // sides use the same key and separator.
        String storedAppList = NativeBridge.ef13fa9(handle, StringDecoder.decode(ENCRYPTED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x1cf).toString());
        if (!StringUtils.isEmpty(storedAppList) && !StringUtils.isEmpty(key)) {
            // Both strings are split on the same pooled separator and intersected, e.g. stored
            // entries {a, b, c} and query entries {b, d} give {b}.
            Set<String> crossSet = new HashSet<String>(Arrays.asList(storedAppList.split(StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x21d).toString())));
            Set<String> appSet = new HashSet<String>(Arrays.asList(key.split(StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x21d).toString())));

            crossSet.retainAll(appSet);

            return crossSet;
        }
        // Reached when either the stored list or the key is null or empty; the result is an
        // immutable empty set, whereas a match returns a mutable HashSet.
        return Collections.emptySet();
    }

    /**
     * 处理代理调用抛出的异常：去掉反射调用产生的栈帧，再交给异常过滤器
     *
     * @param e      异常
     * @param proxy  代理对象
     * @param self   自身对象
     * @param method 被调用的方法
     * @param args   参数数组
     * @return 异常被忽略时返回 null
     * @throws Throwable 抛出异常
     */
    public Object handleInvocationException(InvocationTargetException e, Object proxy, Object self, Method method, Object[] args) throws Throwable {

        // Unwraps the exception actually thrown by the reflective target, so that it, not the
        // wrapper, is trimmed, filtered and rethrown.
        Throwable targetException = e.getTargetException();

        try {
            // Captures this method's own stack and drops its first two frames; what remains is
            // compared against the bottom of the target's stack.
            StackTraceElement[] currentSelfStack = new Throwable().getStackTrace();
            currentSelfStack = Arrays.copyOfRange(currentSelfStack, 2, currentSelfStack.length);

            StackTraceElement[] targetStackTrace = targetException.getStackTrace();

            boolean proxySame = false;

            try {

                // Compared only when the target stack is deeper and more than three own frames
                // remain. Every own frame must equal the target frame at the same distance from
                // the bottom, except the top one, which is matched on class, file and method but
                // not on line number.
                if (targetStackTrace.length > currentSelfStack.length && currentSelfStack.length > 3) {

                    proxySame = true;
                    for (int i = currentSelfStack.length - 1; i >= 0; i--) {
                        StackTraceElement cst = currentSelfStack[i];
                        StackTraceElement tst = targetStackTrace[targetStackTrace.length - currentSelfStack.length + i];
                        if (i == 0) {
                            boolean cc = cst.getClassName().equals(tst.getClassName());
                            boolean cf = cst.getFileName().equals(tst.getFileName());
                            boolean cm = cst.getMethodName().equals(tst.getMethodName());
                            proxySame = cc && cf && cm;
                            if (!proxySame) {
                                break;
                            }
                        } else {
                            if (!cst.equals(tst)) {
                                proxySame = false;
                                break;
                            }
                        }
                    }
                }
            } catch (NullPointerException ex_NULL) {

            } catch (ArrayIndexOutOfBoundsException ex_AIO) {

            }

            if (proxySame) {

                // startIndex is where the shared tail begins in the target stack. The frame just
                // above it (f), together with those at startIndex and startIndex+1, must carry the
                // pooled method and class names before anything is cut.
                int startIndex = targetStackTrace.length - currentSelfStack.length;
                if (startIndex + 2 < targetStackTrace.length && startIndex >= 1) {

                    int f = startIndex - 1;
                    String funcName = StringDecoder.decode(ENCRYPTED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0xdc).toString();
                    String className = StringDecoder.decode(ENCRYPTED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x15a).toString();
                    String funcNameCurr = StringDecoder.decode(ENCRYPTED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0xdc).toString();
                    String funcNameCurrNext = StringDecoder.decode(ENCRYPTED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0xdc).toString();
                    String classNameCurrNext = StringDecoder.decode(ENCRYPTED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x16).toString();

                    if (funcName.equals(targetStackTrace[f].getMethodName())
                            && className.equals(targetStackTrace[f].getClassName())
                            && funcNameCurr.equals(targetStackTrace[startIndex].getMethodName())
                            && funcNameCurrNext.equals(targetStackTrace[startIndex + 1].getMethodName())
                            && classNameCurrNext.equals(targetStackTrace[startIndex + 1].getClassName())) {

                        // Drops the four frames f through startIndex+2. With 20 target frames and
                        // startIndex 10, the result has 16 frames: indices 0..8 are kept, then
                        // 13..19 are copied to positions 9..15.
                        StackTraceElement[] newStackTrace = new StackTraceElement[targetStackTrace.length - 4];

                        System.arraycopy(targetStackTrace, 0, newStackTrace, 0, f);
                        System.arraycopy(targetStackTrace, startIndex + 3, newStackTrace, f, targetStackTrace.length - 4 - startIndex + 1);

                        // Replaces the trace on the target exception in place, so the exception
                        // that is rethrown shows the shortened trace.
                        targetException.setStackTrace(newStackTrace);
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        boolean shouldExceptionIgnored = false;
        // An AbstractMethodError from a LocationListener method ends in a null return, even if the
        // filter hands back an exception.
        if (targetException instanceof AbstractMethodError) {
            if (LocationListener.class.equals(method.getDeclaringClass())) {
                // 对于android.location.LocationListener做特殊处理
                shouldExceptionIgnored = true;
            }
        }

        // The field is read once into a local, so the null check and the call see the same filter.
        // If the filter throws, the unfiltered exception is kept.
        ProxyExceptionFilter filter = this.exceptionFilter;
        if (filter != null) {
            try {
                targetException = filter.filter(targetException, proxy, self, method, args);
            } catch (Throwable e2) {

            }
        }

        if (!shouldExceptionIgnored && targetException != null) {
            throw targetException;
        }
        return null;
    }

    /**
     * Report Statistical event.
     *
     * @param eventId event Id
     * @param params  event parameters
     * @param reserved 附加参数
     */
    public void reportEvent(String eventId, Map<String, String> params, long reserved) throws DXRiskErrorException {
        // Arguments are checked before the native call, so an empty id or a bad delay value fails
        // with its own message rather than the wrapped native one.
        checkNotEmpty(eventId);
        checkDelayParam(params);
        try {
            // Any Throwable from the native call, including a LinkageError, is wrapped in a
            // DXRiskErrorException with a pooled message.
            NativeBridge.e5ba099(handle, eventId, getFlatArray(params), reserved);
        } catch (Throwable th) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x125).toString(), th);
        }
    }

    /**
     * Synchronized, so concurrent callers asking for the same appId get one shared RiskApp. An
     * empty appId throws before the cache is touched.
     */
    @Override
    public synchronized RiskApp getRiskApp(String appId) {
        checkNotEmpty(appId);

        RiskApp app = riskApps.get(appId);

        if (app == null) {
            app = new RiskApp(appId, this);
            riskApps.put(appId, app);
        }

        return app;
    }

    @Override
    public void setAllowPrivacyList(long privacyListSwitch) throws DXRiskErrorException {
        try {
            // A LinkageError from native code is ignored, so the bit check below still runs even
            // when the library is absent.
            NativeBridge.e63ee40(privacyListSwitch);
        } catch (LinkageError e) {
            // ignore native wont working
        }
        // Bit 0x800 enables the attach step, e.g. 0x801 runs it but 0x7FF does not. It runs only
        // on API 18 and above, and any failure is swallowed.
        if ((privacyListSwitch & 0x800L) != 0L) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    SecurityHelper.attach(instance);
                }
            } catch (Throwable ignore) {
                // ignore throwable
            }
        }
    }


    @Override
    public void updateAppList(Collection<PackageInfo> pis) throws DXRiskErrorException {
        // Null or empty input does nothing, leaving appList and the natively stored list as they
        // were.
        if (pis != null && !pis.isEmpty()) {
            // The TreeSet sorts and deduplicates package names, so the joined key does not depend
            // on input order; [b, a, b] yields a then b.
            Set<String> appsSet = new TreeSet<String>();
            this.appList = new ArrayList<PackageInfo>(pis);
            //app列表
            for (PackageInfo p : pis) {
                appsSet.add(p.packageName);
            }

            String key = StringUtils.join(StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x21d).toString(), appsSet);
            // If either of two pooled package names is present, a fixed code pair and a pooled
            // message go to native code instead of starting the upload. When both are present, the
            // first check wins.
            if (appsSet.contains(StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x25b).toString())) {
                NativeBridge.e513ceb(8, 32, StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x11c).toString());
            } else if (appsSet.contains(StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0xca).toString())) {
                NativeBridge.e513ceb(8, 33, StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x17b).toString());
            } else {
                // The upload runs on a new thread over the same appList reference that was just
                // stored in the field.
                new Thread(new AppListUploader(this.appList)).start();
            }

            // The sorted, joined list is stored natively in every non-empty case, including the
            // two branches that skip the upload.
            NativeBridge.eda9fef(this.handle, StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x1cf).toString(), key);
        }

    }


    @Override
    public void setExtraHeaders(Map<String, String> extraHeaders) {
        if (extraHeaders != null) {
            // Copying means later changes to the caller's map do not show through the shared
            // static field.
            globalExtraHeaders = new HashMap<String, String>(extraHeaders);
        } else {
            globalExtraHeaders = null;
        }
    }



}
