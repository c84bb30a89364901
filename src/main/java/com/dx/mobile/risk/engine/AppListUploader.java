/*
 * A Runnable that turns a list of PackageInfo into one map of package name to version name and
 * hands it to RiskSdkImpl.instance as the appList event, with a reserved value of 0.
 */
package com.dx.mobile.risk.engine;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the installed apps to the engine as one event, package name to version name.
 */
public class AppListUploader implements Runnable {

    static final String EVENT_ID = "appList";

    private final List<PackageInfo> packages;

    public AppListUploader(List<PackageInfo> packages) {
        this.packages = packages;
    }

    @Override
    public void run() {
        // LinkedHashMap keeps the list order, which is why RiskSdkImplTest sees params [org.mail,
        // 2.1, org.maps, 1.0]; a repeated package name keeps the version of its last entry.
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (PackageInfo p : packages) {
            params.put(p.packageName, p.versionName);
        }
        try {
            // Only DXRiskErrorException is caught here, so RiskSdkImpl.instance must already be
            // set when run starts.
            RiskSdkImpl.instance.reportEvent(EVENT_ID, params, 0);
        } catch (DXRiskErrorException e) {
            // Runs on its own thread: an uncaught exception would end the app.
            Log.w("AppListUploader", "app list not reported", e);
        }
    }
}
