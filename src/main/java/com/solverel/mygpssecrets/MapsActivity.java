/*
 * Shows the spots from SpotStore as markers on a Google Map, either all of them or centred on one
 * spot when started with a SPOT_ID extra. onCreate chooses the mode and asks for the map
 * asynchronously; onMapReady sets the map up once and calls populateMap, which adds the markers,
 * records each marker's spot id in markerIds and places the camera from saved preferences, the
 * spots' bounding box or the chosen spot. Tapping an info window opens a spot dialog whose Find
 * button starts Find and closes the map. onPause saves the map type, zoom and centre so the next
 * visit opens the same view.
 */
package com.solverel.mygpssecrets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private LatLngBounds bounds;
    private MapMode mode;
    private boolean showDistance, showCoords;
    private Spot selectedSpot = null;
    /**
     * When no zoom is saved, the first zoom is the map's maximum zoom minus this value.
     */
    private final int zoomOffset = 3;
    /**
     * Maps a marker's id string to the id of its spot; it is cleared and refilled by populateMap
     * and read by showSpotDialog.
     */
    private HashMap<String, Integer> markerIds = new HashMap<String, Integer>();
    /**
     * Stays -1 unless a SPOT_ID extra is given; it is used only in ONE_SPOT mode.
     */
    private int spotId = -1;
    private AdView adView = null;

    private enum MapMode {

        ALL_SPOTS, ONE_SPOT
    }

    private void showSpotDialog(Marker marker) {

        final String markerId = marker.getId();
        Dialog dialog;
        Integer mid = markerIds.get(markerId);
        // A marker that is not in markerIds opens no dialog.
        if (mid != null) {

            // Marker ids map to spot ids, so indexOfSpot turns the id into a list index first.
            selectedSpot = SpotStore.spots.get(SpotStore.indexOfSpot(mid));
            dialog = SpotUtils.createSpotDialog(this, selectedSpot, showCoords, showDistance, true);
            final Dialog current = dialog;

            final Button bFind = (Button) dialog.findViewById(R.id.bFind);
            bFind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    current.dismiss();
                    // selectedSpot is read when the button is pressed, so it is the spot of the
                    // most recent dialog.
                    openFind(selectedSpot.spotId);
                }
            });

            dialog.show();
        }
    }

    private void openFind(int spotId) {

        final Intent i = new Intent(this, Find.class);
        i.putExtra("SPOT_ID", spotId);
        startActivity(i);
        // Finishing after starting Find removes the map from the back stack.
        finish();
    }

    /**
     * Turns a stored MAP_TYPE code (1 normal, 2 satellite, 3 terrain, 4 hybrid) into a map type;
     * any other code leaves the map as it is. currentMapType does the reverse.
     */
    private void setMapType(int mapType) {

        switch (mapType) {
            case 1:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                break;
        }
    }

    private void populateMap() {

        Spot spot;
        Marker marker;

        LatLng pos = null;
        String snippet = getString(R.string.infoview_more);
        float zoom_init = 0;

        SharedPreferences sp = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
        showDistance = sp.getBoolean("DISTANCE", true);
        showCoords = sp.getBoolean("COORDS", true);
        // Code 4 gives a hybrid map the first time, before any type has been saved.
        setMapType(sp.getInt("MAP_TYPE", 4));

        markerIds.clear();
        // The store is loaded unsorted only when it has never been loaded; a list already loaded
        // by another screen is used as it is.
        if (SpotStore.spots == null) {
            SpotStore.loadSpots(this, SpotStore.SortMode.NONE_DATE);
        }

        if (SpotStore.spots.size() > 0) {

            double lat1 = 0;
            double lat2 = 0;
            double lon1 = 0;
            double lon2 = 0;
            int n = SpotStore.spots.size();

            for (int i = 0; i < n; i++) {

                spot = SpotStore.spots.get(i);
                pos = new LatLng(spot.latitude, spot.longitude);
                // The icon comes from mapCategoryIcons at the spot's category id.
                marker = googleMap.addMarker(new MarkerOptions().position(pos).title(spot.title).icon(BitmapDescriptorFactory.fromResource(SpotStore.mapCategoryIcons[spot.categoryId])).alpha(
                        0.8f));
                marker.setSnippet(snippet);
                markerIds.put(marker.getId(), spot.spotId);

                if (mode == MapMode.ONE_SPOT) {
                    if (spot.spotId == spotId) {
                        // In ONE_SPOT mode only the requested spot's info window is opened.
                        marker.showInfoWindow();

                    }
                }

                // bounding box of all spots
                if (i == 0) {
                    lat1 = lat2 = spot.latitude;
                    lon1 = lon2 = spot.longitude;
                } else {

                    // After the first spot a value cannot be both above the maximum and below the
                    // minimum, so else-if is enough. Example: latitudes 10, 12, 8 give lat1 8 and
                    // lat2 12.
                    if (spot.latitude > lat2) {
                        lat2 = spot.latitude;
                    } else if (spot.latitude < lat1) {
                        lat1 = spot.latitude;
                    }

                    if (spot.longitude > lon2) {
                        lon2 = spot.longitude;
                    } else if (spot.longitude < lon1) {
                        lon1 = spot.longitude;
                    }
                }

            }

            if (mode == MapMode.ALL_SPOTS) {

                zoom_init = googleMap.getMaxZoomLevel() - zoomOffset;

                // A single spot gives a zero-size box, so the camera is centred on it at the
                // starting or saved zoom.
                if (n == 1) { // only one spot: do not use boundaries
                    if (sp.contains("MAP_ZOOM")) {
                        zoom_init = sp.getFloat("MAP_ZOOM", zoom_init);
                    }
                    selectedSpot = SpotStore.spots.get(0);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedSpot.latitude, selectedSpot.longitude), zoom_init)); // initial

                } else {
                    if (sp.contains("MAP_ZOOM")) {
                        zoom_init = sp.getFloat("MAP_ZOOM", zoom_init);
                        // The saved centre is stored as strings and parsed back to doubles here.
                        double lat = Double.parseDouble(sp.getString("MAP_LAT", "0"));
                        double lon = Double.parseDouble(sp.getString("MAP_LNG", "0"));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom_init));
                    } else {

                        // newLatLngBounds needs a map that has been laid out, so the move waits
                        // for the first camera change, with 10 pixels of padding, and the listener
                        // then removes itself.
                        bounds = new LatLngBounds(new LatLng(lat1, lon1), new LatLng(lat2, lon2));
                        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition position) {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                                googleMap.setOnCameraChangeListener(null); // run only once
                            }
                        });
                    }
                }

            } else if (mode == MapMode.ONE_SPOT) { // zoom on the given spot

                // A saved zoom replaces the default here too, but the camera is centred on the
                // requested spot, not on the saved centre.
                zoom_init = googleMap.getMaxZoomLevel() - zoomOffset;
                if (sp.contains("MAP_ZOOM")) {
                    zoom_init = sp.getFloat("MAP_ZOOM", zoom_init);
                }
                int idx = SpotStore.indexOfSpot(spotId);
                selectedSpot = SpotStore.spots.get(idx);
                if (selectedSpot != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedSpot.latitude, selectedSpot.longitude), zoom_init)); // initial position
                }
            }
        }
    }

    private void showMapTypeDialog() {

        // The dialog order (normal, hybrid, satellite, terrain) differs from the MAP_TYPE codes;
        // the choice is stored only later, when onPause saves currentMapType.
        String[] s = {"Normal", "Hybrid", "Satellite", "Terrain"};

        new AlertDialog.Builder(this).setTitle(getString(R.string.select_map_type)).setItems(s, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case 2:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 3:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * Gives the MAP_TYPE code for the current map; a type not listed here gives 1.
     */
    private int currentMapType() {

        int mapType = 1;

        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mapType = 1;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mapType = 2;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mapType = 3;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mapType = 4;
                break;
            default:
                break;
        }

        return mapType;
    }

    public boolean Back(View v) {
        finish();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // The guard sets up the map and its markers only for the first map received.
        if (googleMap == null) {

            googleMap = map;
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(true);

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    showSpotDialog(marker);
                }
            });

            populateMap();
        }
    }

    public void myInteraction(View v) {

        // Dispatches by the id of the view that was clicked: the back icon closes the map, the
        // map-type button opens the type dialog.
        switch (v.getId()) {
            case R.id.iBack:
                finish();
                break;
            case R.id.bMapType:
                showMapTypeDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        android.app.ActionBar ab = getActionBar();

        if (ab != null) {
            ab.hide();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView(); // hide status bar
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        mode = MapMode.ALL_SPOTS;
        final Intent mIntent = getIntent();
        final Bundle b = mIntent.getExtras();
        if (b != null) {
            // The presence of SPOT_ID alone switches to ONE_SPOT mode.
            if (mIntent.hasExtra("SPOT_ID")) {
                mode = MapMode.ONE_SPOT;
                spotId = b.getInt("SPOT_ID");
            }
        }

        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; googleMap stays null until then.
        fm.getMapAsync(this);

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If the map never became ready, googleMap is null here and the exception is caught, so
        // nothing is saved.
        try {
            CameraPosition cp = googleMap.getCameraPosition();
            LatLng pos = cp.target;

            // The view is saved only while there are spots, so an empty map never writes MAP_ZOOM
            // that populateMap would later restore.
            if (SpotStore.spots.size() > 0) {
                SharedPreferences sp = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("MAP_TYPE", currentMapType());
                ed.putFloat("MAP_ZOOM", cp.zoom);
                ed.putString("MAP_LAT", String.valueOf(pos.latitude));
                ed.putString("MAP_LNG", String.valueOf(pos.longitude));
                ed.apply();
            }
        } catch (Exception e) {
        }

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
