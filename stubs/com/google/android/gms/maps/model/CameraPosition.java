package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's CameraPosition (no map renderer here): the centre and zoom
 * level of the camera.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
