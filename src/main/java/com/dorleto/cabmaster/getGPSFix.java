package com.dorleto.cabmaster;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets one location. Live fixes are asked of the enabled GPS and network providers on the calling
 * thread's looper, so getLocation must be called on a looper thread; the first fix is delivered.
 * If none comes within TIMEOUT, the newer of the two providers' last known locations is delivered
 * instead, and if there is none nothing is delivered. At most one location is ever delivered, on
 * the calling thread.
 */
public class getGPSFix {

    /**
     * 20 seconds.
     */
    private static final long TIMEOUT = 20000;

    private LocationManager lm;
    private LocationResult locationResult;
    private Handler handler;
    private boolean finished = false;

    public void getLocation(Context context, LocationResult result) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Looper looper = Looper.myLooper();
        handler = new Handler(looper);

        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, looper);
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, looper);
        }
        handler.postDelayed(getLastLocation, TIMEOUT);
    }

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            finish(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable getLastLocation = new Runnable() {
        public void run() {
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location newest = gps;
            if (net != null && (gps == null || net.getTime() > gps.getTime())) {
                newest = net;
            }
            finish(newest);
        }
    };

    /**
     * Stops listening and waiting, then delivers location unless it is null. Only the first call
     * does anything; a fix already queued on the looper can still arrive after removeUpdates.
     */
    private void finish(Location location) {
        if (finished) {
            return;
        }
        finished = true;
        lm.removeUpdates(locationListener);
        handler.removeCallbacks(getLastLocation);
        if (location != null) {
            locationResult.gotLocation(location);
        }
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
