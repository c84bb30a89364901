/*
 * Immutable pair of an app id and the RiskSdk that created it, with both fields public.
 */
package com.dx.mobile.risk.engine;

import com.dx.mobile.risk.RiskSdk;

/**
 * The SDK's handle for one app id.
 */
public class RiskApp {

    public final String appId;
    public final RiskSdk sdk;

    public RiskApp(String appId, RiskSdk sdk) {
        this.appId = appId;
        this.sdk = sdk;
    }
}
