// Stand-in for the Google Maps gesture and control settings (map renderer, not served here); it keeps them.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomGesturesEnabled = true;
    private boolean zoomControlsEnabled;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
