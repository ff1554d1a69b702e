package com.belnovex.android.dataset;

/**
 * Stand-in for the BelnoVex push SDK (see BelnoVexManager): the getDeviceInfo key the app reads.
 */
public final class DeviceInfo {
    /** "A" when advertising push is on, "D" when off or never chosen. */
    public static final String AD_ACTIVITY = "ad_activity";

    private DeviceInfo() {
    }
}
