/*
 * Receives location results as strings, plus a GPS status flag.
 */
package com.duck.common_library.gps;

public interface GpsLocationResultListener {

    void locationSuccess(String data);

    void locationDefault(String data);

    void gpsStatus(int flag);
}
