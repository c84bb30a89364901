/*
 * Abstract face of the SDK that the app calls; the tests obtain a RiskSdkImpl through getInstance
 * and cast it to this type.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.engine.RiskApp;

import java.util.Collection;
import java.util.Map;

public abstract class RiskSdk {

    /**
     * The tests expect the same RiskApp for a repeated id, and a DXRiskErrorException for an empty
     * one.
     */
    public abstract RiskApp getRiskApp(String appId);

    public abstract void setAllowPrivacyList(long privacyListSwitch) throws DXRiskErrorException;

    public abstract void updateAppList(Collection<PackageInfo> pis) throws DXRiskErrorException;

    public abstract void setExtraHeaders(Map<String, String> extraHeaders);
}
