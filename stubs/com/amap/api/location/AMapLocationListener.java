/*
 * Stand-in for the maker's location service library: the listener that gets
 * each location result (on the main thread).
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
