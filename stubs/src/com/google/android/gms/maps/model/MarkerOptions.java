// Stand-in for the Google Maps marker description (map renderer, not served here).
package com.google.android.gms.maps.model;

/**
 * Chained setters fill package fields that this stub's Marker copies, except the icon, which
 * Google Maps would draw.
 */
public final class MarkerOptions {

    String title;
    String snippet;
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
