package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's BitmapDescriptor (no map renderer here): the drawable resource
 * of a marker's icon.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
