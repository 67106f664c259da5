/*
 * Stand-in for the maker's location service library: the options of a
 * location client (one result or repeated results, and the interval between
 * them).
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    /** The mode the callers ask for: GPS and network providers both. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private boolean once = false;
    private long interval = 2000;

    /** Kept for the callers; the client always asks both providers. */
    public void setLocationMode(AMapLocationMode mode) {
    }

    /** true: one result, then the client stops by itself. */
    public void setOnceLocation(boolean once) {
        this.once = once;
    }

    /** Milliseconds between results when not once. */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** Kept for the callers; the last known fix needs no scan. */
    public void setWifiActiveScan(boolean wifiActiveScan) {
    }

    boolean once() {
        return once;
    }

    long interval() {
        return interval;
    }
}
