package com.google.android.gms.maps;

/**
 * Stand-in for the maps library's UiSettings (no map renderer here): no controls are drawn, so the
 * two switches change nothing.
 */
public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
