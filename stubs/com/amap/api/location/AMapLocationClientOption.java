/*
 * Stand-in for the maker's location service library: the options of a
 * location client (which providers to use, one result or repeated results,
 * and the interval between them).
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    /** Which providers to ask: both, the network one only, or the GPS one only. */
    public enum AMapLocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    private AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    private boolean once = false;
    private long interval = 2000;
    private boolean wifiActiveScan = true;

    public void setLocationMode(AMapLocationMode mode) {
        this.mode = mode == null ? AMapLocationMode.Hight_Accuracy : mode;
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
        this.wifiActiveScan = wifiActiveScan;
    }

    AMapLocationMode mode() {
        return mode;
    }

    boolean once() {
        return once;
    }

    long interval() {
        return interval;
    }
}
