package com.google.android.gms.maps;

/**
 * Stand-in for the maps library's OnMapReadyCallback (no map renderer here).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
