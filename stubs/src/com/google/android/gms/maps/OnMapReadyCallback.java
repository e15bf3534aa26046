// Stand-in for the Google Maps callback that receives the map (map renderer, not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
