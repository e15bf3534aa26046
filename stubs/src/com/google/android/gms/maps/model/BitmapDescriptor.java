// Stand-in for a Google Maps marker image (map renderer, not served here): the drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
