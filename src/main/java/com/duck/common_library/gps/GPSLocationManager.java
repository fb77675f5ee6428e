/*
 * Wraps the system LocationManager for the GPS provider behind one shared instance tied to the
 * application context. start stores the caller's listener and subscribes the inner
 * LocationListener, which forwards every fix, status change and provider shutdown to it. stop
 * unsubscribes. If GPS is already off at start, the caller is told at once and given the last
 * known fix, which may be null.
 */
package com.duck.common_library.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * GPS 定位：start 开始监听，stop 停止
 */
public class GPSLocationManager {
    public static final int GPS_CLOSED = 1;
    private static GPSLocationManager instance;
    private final Context appContext;
    private final LocationManager locationManager;
    /**
     * Set by start before updates are requested, so the forwarding callbacks have a target when
     * they fire.
     */
    private GPSLocationListener gpsListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            gpsListener.UpdateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            gpsListener.UpdateStatus(provider, status, extras);
        }

        @Override
        public void onProviderDisabled(String provider) {
            gpsListener.UpdateGPSProviderStatus(GPS_CLOSED);
        }
    };

    private GPSLocationManager(Context context) {
        appContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GPSLocationManager getInstances(Context context) {
        // Compares against the stored application context; a different one gets a fresh instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new GPSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void start(GPSLocationListener listener) {
        gpsListener = listener;
        // Minimum interval 1000 ms and minimum distance 0 m, so fixes come at most about once a
        // second, however little the device moves.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //GPS未开启：给出上次的定位（没有则为null）
            listener.UpdateGPSProviderStatus(GPS_CLOSED);
            listener.UpdateLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
    }
}
