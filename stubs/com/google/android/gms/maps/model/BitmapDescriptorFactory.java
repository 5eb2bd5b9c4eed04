package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's BitmapDescriptorFactory (no map renderer here).
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
