/*
 * Callback through which GPSLocationManager hands over location fixes, provider status changes and
 * a GPS-off signal.
 */
package com.duck.common_library.gps;

import android.location.Location;
import android.os.Bundle;

public interface GPSLocationListener {

    void UpdateLocation(Location location);

    void UpdateStatus(String provider, int status, Bundle extras);

    /**
     * @param gpsStatus 1：GPS未开启
     */
    void UpdateGPSProviderStatus(int gpsStatus);
}
