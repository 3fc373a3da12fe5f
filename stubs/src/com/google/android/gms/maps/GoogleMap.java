// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served here):
// nothing is drawn; the camera and the markers are kept, and my location is the device's last known
// location.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /** Told when a camera move has finished. */
    public interface CancelableCallback {
        void onFinish();
    }

    private final Context context;
    private boolean myLocationEnabled;
    private CameraUpdate camera;
    private final List<Marker> markers = new ArrayList<Marker>();

    GoogleMap(Context context) {
        this.context = context;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The device's last known location, from GPS or else the network, while my location is
     * enabled; null when it is disabled, no location is known or the app may not read it.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** Moves the camera at once, then tells callback when it is not null. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        camera = update;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }
}
