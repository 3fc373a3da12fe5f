// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps, not
// served here): the image of a marker, as a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
