package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's LatLngBounds (no map renderer here): the south-west and the
 * north-east corners of a box.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
