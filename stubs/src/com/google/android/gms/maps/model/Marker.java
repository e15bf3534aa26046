// Stand-in for a Google Maps marker (map renderer, not served here): what it was given and whether its
// info window is shown.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final String snippet;
    private final LatLng position;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
