/*
 * Holds map type, camera and markers in plain fields; unlike the library, nothing is drawn at a
 * marker's position and no gestures move the camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the maps library's GoogleMap (no map renderer here). It keeps its markers, map
 * type and camera. Its view takes a colour per map type and lists the markers; tapping an entry
 * shows the marker's info window, and tapping that tells the info window listener. A camera
 * update moves the camera (bounds: to their centre, zoomed to fit the view) and, as on a phone,
 * the camera change listener is told of each change, the first time once the map is laid out.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final int[] MAP_TYPE_COLORS = {0, 0xFFF2EFE9, 0xFF2E4A2E, 0xFFD9CDB0, 0xFF4A5A3A};
    private static final float MAX_ZOOM = 21f;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final FrameLayout view;
    private final LinearLayout markerList;
    private final TextView infoWindow;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType;
    private int markerCount = 0;
    private boolean laidOut = false;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private Marker shownMarker = null;
    private OnInfoWindowClickListener infoWindowClickListener = null;
    private OnCameraChangeListener cameraChangeListener = null;

    GoogleMap(FrameLayout view) {
        this.view = view;
        Context context = view.getContext();
        markerList = new LinearLayout(context);
        markerList.setOrientation(LinearLayout.VERTICAL);
        view.addView(markerList);
        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(0xFFFFFFFF);
        infoWindow.setTextColor(0xFF000000);
        infoWindow.setPadding(16, 16, 16, 16);
        infoWindow.setVisibility(View.GONE);
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(shownMarker);
                }
            }
        });
        view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!laidOut) {
                    laidOut = true;
                    tellCameraChange();
                }
            }
        });
        setMapType(MAP_TYPE_NORMAL);
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(MAP_TYPE_COLORS[type]);
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView entry = new TextView(view.getContext());
        entry.setBackgroundColor(0xDDFFFFFF);
        entry.setTextColor(0xFF000000);
        entry.setPadding(8, 8, 8, 8);
        markerList.addView(entry);
        return new Marker(this, "m" + markerCount++, options, entry);
    }

    /** Called by Marker.showInfoWindow. */
    public void showInfoWindow(Marker marker, String text) {
        shownMarker = marker;
        infoWindow.setText(text);
        infoWindow.setVisibility(View.VISIBLE);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition before = camera;
        if (update.bounds == null) {
            // A zoom from newLatLngZoom is kept as given here, while the library clamps it to the
            // map's zoom range.
            camera = new CameraPosition(update.target, update.zoom);
        } else {
            double north = update.bounds.northeast.latitude, south = update.bounds.southwest.latitude;
            double east = update.bounds.northeast.longitude, west = update.bounds.southwest.longitude;
            // the zoom at which the bounds fill the view less the padding, on a Mercator world
            // that is 256 dp wide at zoom 0
            double world = 256 * view.getResources().getDisplayMetrics().density;
            // Before layout the view's width is 0, so the zoom comes out at 0 here, whereas the
            // library throws IllegalStateException for this update before layout.
            double zoomX = log2((view.getWidth() - 2 * update.padding) * 360 / (world * (east - west)));
            double zoomY = log2((view.getHeight() - 2 * update.padding) * 2 * Math.PI
                    / (world * (mercator(north) - mercator(south))));
            float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
            camera = new CameraPosition(new LatLng((north + south) / 2, (east + west) / 2), zoom > 0 ? zoom : 0);
        }
        if (laidOut && (before.zoom != camera.zoom || before.target.latitude != camera.target.latitude
                || before.target.longitude != camera.target.longitude)) {
            tellCameraChange();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed here; the library's maximum depends on map type and location.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * Ignored here; the library's turns on the location layer and throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    private void tellCameraChange() {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
