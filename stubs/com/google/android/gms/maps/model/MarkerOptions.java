package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's MarkerOptions (no map renderer here): what a new marker shows.
 * Nothing is drawn at a position, so the position is not kept.
 */
public final class MarkerOptions {

    String title = "";
    BitmapDescriptor icon;
    float alpha = 1f;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
