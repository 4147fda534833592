/*
 * A single process-wide wrapper over the system LocationManager. It reports whether GPS or network
 * location is on, and returns the last known fix. It never requests updates, so a device with no
 * stored fix gets null.
 */
package org.peldevo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 系统定位服务（GPS和网络）
 */
public class FlyLocationTools {
    private static FlyLocationTools instance;
    private final LocationManager locationManager;

    private FlyLocationTools(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * synchronized so that concurrent first calls create one instance. The context of later calls
     * is ignored.
     */
    public static synchronized FlyLocationTools getInstance(Context context) {
        if (instance == null) {
            instance = new FlyLocationTools(context);
        }
        return instance;
    }

    public boolean isLocationProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 最后一次取得的位置，GPS优先，没有时返回null
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // Callers must already hold location permission, or the platform throws SecurityException.
        // A stored GPS fix is preferred over a network fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
