/*
 * Stand-in for the maker's location service library: the location client.
 * It takes the newest last known fix from the platform LocationManager (GPS
 * and network providers), looks up its address with the
 * platform Geocoder on a background thread, and calls the listener on the
 * main thread: once, or every interval until stopLocation().
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private static final int ERROR_NO_SERVICE = 1;
    private static final int ERROR_NO_ADDRESS = 8;
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 13;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile boolean started;
    /** Counts starts, so that a lookup of an earlier start is dropped. */
    private volatile int round;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            locate(round);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    /** Starts locating; the first result comes soon after, on the main thread. */
    public void startLocation() {
        main.removeCallbacks(tick);
        started = true;
        round++;
        main.post(tick);
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(tick);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Runs on the main thread: takes the fix, then looks up its address in the background. */
    private void locate(final int myRound) {
        if (!started || myRound != round) {
            return;
        }
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = fine || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!coarse) {
            deliver(myRound, error(ERROR_NO_PERMISSION, "缺少定位权限 (location permission not granted)"));
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            deliver(myRound, error(ERROR_NO_SERVICE, "定位服务不可用 (no location service)"));
            return;
        }
        Location fix = fine ? lastKnown(lm, LocationManager.GPS_PROVIDER) : null;
        Location net = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
        if (fix == null || (net != null && net.getTime() > fix.getTime())) {
            fix = net;
        }
        if (fix == null) {
            deliver(myRound, error(ERROR_NO_FIX, "未获取到位置，请开启GPS或网络定位 (no location fix)"));
            return;
        }
        final Location where = fix;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AMapLocation result = lookUp(where);
                deliver(myRound, result);
            }
        }, "location-lookup").start();
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (RuntimeException e) {
            // unknown provider or no permission for it
            return null;
        }
    }

    /** Blocking: the address of a fix. */
    private AMapLocation lookUp(Location fix) {
        double lon = fix.getLongitude();
        double lat = fix.getLatitude();
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                return new AMapLocation(0, "success", a.getAdminArea(), a.getLocality(),
                        a.getSubLocality(), a.getThoroughfare(), lon, lat);
            }
            return new AMapLocation(ERROR_NO_ADDRESS, "无法解析该位置的地址 (no address for this location)",
                    null, null, null, null, lon, lat);
        } catch (Exception e) {
            return new AMapLocation(ERROR_NO_ADDRESS, "地址解析失败 (address lookup failed): " + e.getMessage(),
                    null, null, null, null, lon, lat);
        }
    }

    private static AMapLocation error(int code, String info) {
        return new AMapLocation(code, info, null, null, null, null, 0, 0);
    }

    /** Calls the listener on the main thread, then plans the next result unless once. */
    private void deliver(final int myRound, final AMapLocation result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!started || myRound != round) {
                    return;
                }
                if (option.once()) {
                    started = false;
                } else {
                    main.postDelayed(tick, Math.max(option.interval(), 1000));
                }
                AMapLocationListener l = listener;
                if (l != null) {
                    l.onLocationChanged(result);
                }
            }
        });
    }
}
