/*
 * Checks the GPSLocation job. With no permission it only toasts and registers nothing. With GPS
 * on, each call registers one location listener, answers with the first fix and removes the
 * listener. With GPS off it answers at once: code -1, or code 0 with the last known fix when one
 * exists. gps is the shadow LocationManager through which the tests switch the provider, feed
 * fixes and count listeners.
 */
package com.zendaria.dangjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsJobsTest extends AppHarness {
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        start();
        gps = shadowOf(app().getSystemService(LocationManager.class));
    }

    /**
     * Builds a GPS-provider Location with only latitude and longitude set.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void gpsLocationSendsOneFixPerCallAndStopsTheUpdates() throws Exception {
        send("GPSLocation", "");
        // No location permission has been granted yet, so the job only toasts.
        assertEquals("用户拒绝权限", ShadowToast.getTextOfLatestToast());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send("GPSLocation", "");
        assertEquals(1, gps.getLocationUpdateListeners().size());
        // Pausing the activity must drop the listener of a call that is still waiting for a fix.
        controller.pause();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        controller.resume();

        double[][] fixes = {{39.9042, 116.4074}, {31.2304, 121.4737}};
        for (double[] fix : fixes) {
            String callbackId = send("GPSLocation", "");
            gps.simulateLocation(fix(fix[0], fix[1]));
            idle();
            JSONObject answer = new JSONObject(answer(callbackId));
            assertEquals(0, answer.getInt("code"));
            // lat and lon come back as strings equal to String.valueOf of the doubles; for
            // example, 39.9042 gives "39.9042".
            assertEquals(String.valueOf(fix[0]), answer.getJSONObject("data").getString("lat"));
            assertEquals(String.valueOf(fix[1]), answer.getJSONObject("data").getString("lon"));
            // No listener is left after an answer, so the next call starts from an empty list.
            assertTrue(gps.getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void gpsOffSaysSoAndAnswersTheLastFixOrNone() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is off and there is no last fix, so the answer is code -1 with an empty data object.
        assertEquals("{\"code\":-1,\"data\":{}}", answer(send("GPSLocation", "")));
        assertEquals("GPS未开启", ShadowToast.getTextOfLatestToast());

        // GPS is still off, but a last known fix turns the answer into code 0 with that fix.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.9042, 116.4074));
        JSONObject answer = call("GPSLocation", "");
        assertEquals(0, answer.getInt("code"));
        assertEquals("39.9042", answer.getJSONObject("data").getString("lat"));
    }
}
