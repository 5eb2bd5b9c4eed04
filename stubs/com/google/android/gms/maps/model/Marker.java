package com.google.android.gms.maps.model;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the maps library's Marker (no map renderer here). The map lists each marker as an
 * entry with its icon and title; tapping the entry shows the marker's info window, as tapping a
 * marker does on a phone.
 */
public final class Marker {

    private final String id;
    private final String title;
    private String snippet = "";
    private final GoogleMap map;

    /** Called by the map: fills the marker's entry from the options. */
    public Marker(GoogleMap map, String id, MarkerOptions options, TextView entry) {
        this.map = map;
        this.id = id;
        this.title = options.title;
        entry.setText(title);
        entry.setAlpha(options.alpha);
        if (options.icon != null) {
            entry.setCompoundDrawablesWithIntrinsicBounds(options.icon.resourceId, 0, 0, 0);
        }
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow();
            }
        });
    }

    public String getId() {
        return id;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this, title + "\n" + snippet);
    }
}
