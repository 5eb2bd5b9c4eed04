/*
 * Guides the user to a stored spot with a compass arrow and distance, or shows live GPS
 * coordinates over a camera preview so a new spot can be created or an existing one moved.
 * onCreate picks the mode from the intent extras, and loadSpot shows the matching widgets. From
 * onStart, location fixes and GPS status events set gpsState and call updateGpsStatusView, which
 * redraws only when the state changes. Sensor callbacks turn accelerometer and magnetometer
 * readings into an azimuth that rotates the compass and, together with the bearing taken from each
 * fix, the direction arrow. In create and update modes, onResume opens the camera preview, onPause
 * releases it, and EditSpot passes the latest fix to SaveSpot.
 */
package com.solverel.mygpssecrets;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Find extends Activity implements SensorEventListener, GpsStatus.Listener {

    private ImageView compassImage, directionImage, spotImage;
    private ProgressBar progressBar;
    private TextView distanceText, titleText, descriptionText, latText, lngText,
            altText, accText, satInfoText, infoText;
    /**
     * Set only in onCreate. It decides which widgets loadSpot shows and what each location fix
     * updates.
     */
    private SpotMode mode;
    /**
     * screenRotationOffset holds degrees that onSensorChanged adds to the azimuth, set in onResume
     * from the display rotation. spotId stays 0 unless a SPOT_ID extra is given. altitude holds
     * whole metres from the latest fix.
     */
    private int screenRotationOffset = 0, spotId = 0, altitude;
    private Button detailsButton, addButton, mapButton, updateButton;
    private Spot spot = null;
    private LinearLayout coordLayout, distanceLayout,
            titleLayout;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Smoothed sensor vectors: each new sample is passed to SpotUtils.lowPass along with the
     * previous value.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    /**
     * The first two flags turn true on the first sample from each sensor. Orientation is computed
     * only after both have reported.
     */
    private boolean hasAccelData = false, hasMagData = false, hasCompass;
    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];
    /**
     * Device heading in degrees as set in onSensorChanged, always in the range (-360, 0].
     */
    private float azimuth = 0;
    /**
     * bearingToSpot is the true bearing from the latest fix minus the declination. declination is
     * computed once from the first fix in find mode, and 0 means not yet computed.
     */
    private float bearingToSpot, distanceToSpot, declination = 0;
    private float accuracy;
    private double latitude, longitude;
    /**
     * True while the user is inside the arrival radius. The arrow is then replaced by the found
     * background and no longer rotated.
     */
    private boolean arrived = false;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * lastGpsState starts null, so the first updateGpsStatusView call always redraws.
     */
    private GpsState gpsState = GpsState.UNKNOWN, lastGpsState = null;
    private Camera camera;
    private GpsStatus gpsStatus;
    /**
     * Read from preferences in onCreate and passed to every formatting call.
     */
    private boolean coordsDecimal = true, metricDistance = true;
    private AdView adView = null;

    //*************
    //* Map *
    //*************
    private void ShowGMap() {
        // Opens the map for the current spot and finishes this activity, which also stops its
        // sensors and location updates.
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("SPOT_ID", spot.spotId);
        startActivity(intent);
        finish();
    }


    //*******************
    //* load new spot *
    //*******************
    private void loadSpot() {
        // The helper is closed right after the lookup, and only the returned Spot is used
        // afterwards.
        SpotDbHelper db = new SpotDbHelper(this);
        spot = db.findSpot(spotId);
        db.close();
        if (mode == SpotMode.FIND_SPOT || mode == SpotMode.UPDATE_EXISTING_SPOT) {
            distanceText.setText("?");
            // An empty description hides the text view so it takes no space.
            if (spot.description.equals(""))
                descriptionText.setVisibility(View.GONE);
            else {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(spot.description);
            }
            descriptionText.setText(spot.description);
            // categoryId is used directly as an index into the icon array.
            spotImage.setImageResource(SpotStore.bigCategoryIcons[spot.categoryId]);
            ImageView image = findViewById(R.id.im2);
            // The photo is shown only when a file name is stored and the bitmap loads. Otherwise
            // the view is hidden.
            if (!spot.photoName.equals("")) {
                Bitmap bmp = spot.loadImage(this);
                if (bmp != null) {
                    image.setVisibility(View.VISIBLE);
                    image.setImageBitmap(bmp);
                } else image.setVisibility(View.GONE);
            } else image.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            if (mode == SpotMode.FIND_SPOT) {
                // Builds two lines, the title and a smaller line with the stored accuracy, given
                // as a formatted distance and an HTML quality label.
                titleText.setText(Html.fromHtml(spot.title + "<br/><small>"
                        + getString(R.string.info_precision)
                        + SpotUtils.formatDistance((float) spot.accuracy, metricDistance)
                        + " (" + SpotUtils.formatAccuracyHtml((float) spot.accuracy)
                        + ")</small>"));
                detailsButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE);
            } else if (mode == SpotMode.UPDATE_EXISTING_SPOT) {
                // Update mode shows only the plain title and the update button, without compass or
                // live accuracy text.
                titleText.setText(spot.title);
                detailsButton.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
                compassImage.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);
            }
        } else if (mode == SpotMode.CREATE_NEW_SPOT) {
            // Create mode has no stored spot to show, so the title block is hidden and only the
            // add button is offered.
            titleLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            detailsButton.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            compassImage.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        }
    }

    //********************
    //* update spot *
    //********************
    private void openSaveSpot(boolean openForm) {
        // With openForm true, opens SaveSpot for the existing spot with UPDATED false, so no new
        // coordinates are passed. The activity finishes in both cases.
        if (openForm) {
            Intent intent = new Intent(this, SaveSpot.class);
            // need to pass spot id
            intent.putExtra("SPOT_ID", spot.spotId);
            intent.putExtra("UPDATED", false);
            startActivity(intent);
        }
        finish();
    }

    

    private boolean hasCamera(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    //**********************
    //* update gps status *
    //**********************
    private void updateGpsStatusView() {
        // Layout changes run only on a state change. NO_GPS has no case here, so it only records
        // lastGpsState.
        if (lastGpsState == null || lastGpsState != gpsState) {
            switch (gpsState) {
                case AVAILABLE:
                    switch (mode) {
                        case FIND_SPOT:
                            // Find mode shows distance instead of coordinates and starts with the
                            // arrow image.
                            directionImage.setImageResource(R.drawable.direction);
                            distanceLayout.setVisibility(View.VISIBLE);
                            coordLayout.setVisibility(View.GONE);
                            break;
                        case CREATE_NEW_SPOT:
                            coordLayout.setVisibility(View.VISIBLE);
                            distanceLayout.setVisibility(View.GONE);
                            directionImage.setImageResource(R.drawable.found);
                            break;
                        case UPDATE_EXISTING_SPOT:
                            coordLayout.setVisibility(View.VISIBLE);
                            distanceLayout.setVisibility(View.GONE);
                            directionImage.setImageResource(R.drawable.found);
                            break;
                    }
                    directionImage.setVisibility(View.VISIBLE);
                    // Clears the found background left by an arrival, so the next fix decides
                    // the arrival again.
                    directionImage.setBackgroundResource(0);
                    arrived = false;
                    progressBar.setVisibility(View.GONE);
                    satInfoText.setVisibility(View.GONE);
                    break;
                case UNKNOWN:
                    directionImage.setVisibility(View.GONE);
                    directionImage.setBackgroundResource(0);
                    distanceLayout.setVisibility(View.GONE);
                    coordLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    satInfoText.setVisibility(View.VISIBLE);
                    satInfoText.setText(getResources().getString(R.string.info_sat_not_yet));
                    break;
                case DISABLED:
                    directionImage.setVisibility(View.VISIBLE);
                    directionImage.setRotation(0);
                    directionImage.setImageResource(R.drawable.no_sat);
                    directionImage.setBackgroundResource(0);
                    distanceLayout.setVisibility(View.GONE);
                    coordLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    satInfoText.setVisibility(View.VISIBLE);
                    satInfoText.setText(getResources().getString(R.string.info_sat_no));
                    break;
                case NOT_YET_READY:
                    directionImage.setVisibility(View.GONE);
                    directionImage.setBackgroundResource(0);
                    distanceLayout.setVisibility(View.GONE);
                    coordLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    satInfoText.setVisibility(View.VISIBLE);
                    satInfoText.setText(getResources().getString(R.string.info_sat_not_yet));
                    break;
            }
            lastGpsState = gpsState;
        }
        // Runs on every call, not only on a state change, so the arrow stays hidden even after a
        // fix redraws it. INVISIBLE keeps the arrow's layout space.
        if (!this.hasCompass) {
            infoText.setText(R.string.info_sat_no_compass);
            compassImage.setAlpha(0.4f);
            directionImage.setVisibility(View.INVISIBLE);
        }
    }

    //***************************
    //* setup camera for adding spot
    //****************************
    private void setupCameraPreview() {
        // openCamera returns null on any failure, and in that case no preview is added.
        camera = openCamera();
        if (camera != null) {
            int orientation = getResources().getConfiguration().orientation;
            int displayRotate = getDisplayRotation();
            // Display rotation and configuration orientation together pick the preview rotation in
            // degrees. For example, ROTATION_90 in portrait gives 270, and ROTATION_90 in
            // landscape gives 0.
            switch (displayRotate) {
                case Surface.ROTATION_0:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        camera.setDisplayOrientation(0);
                    } else camera.setDisplayOrientation(90);
                    break;
                case Surface.ROTATION_90:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        camera.setDisplayOrientation(0);
                    } else camera.setDisplayOrientation(270);
                    break;
                case Surface.ROTATION_180:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        camera.setDisplayOrientation(180);
                    } else camera.setDisplayOrientation(270);
                    break;
                case Surface.ROTATION_270:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        camera.setDisplayOrientation(180);
                    } else camera.setDisplayOrientation(90);
                    break;
            }
            // Create our Preview view and set it as the content of our activity.
            CameraPreview cameraPreview = new CameraPreview(this, camera);
            FrameLayout preview = findViewById(R.id.camera_preview);
            preview.addView(cameraPreview);
        }
    }

    private int getDisplayRotation() {
        // Returns one of the Surface.ROTATION_* constants for the default display.
        return ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
    }

    //*********************************
    //* start location (GPS) updates
    //**********************************
    private void startLocationUpdates() {
        // The starting state depends only on whether the GPS provider is enabled. A fix or status
        // event changes it later.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsState = GpsState.NOT_YET_READY;
        } else {
            gpsState = GpsState.DISABLED;
        }
        updateGpsStatusView();
        // Updates arrive at most every 500 ms and only after 0.4 m of movement. Without fine
        // location permission, neither the GPS status listener nor updates are registered, and
        // the state stays at the value set above.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.addGpsStatusListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0.4f,
                    locationListener = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            // Any fix counts as availability, even one that arrives before a
                            // first-fix status event.
                            gpsState = GpsState.AVAILABLE;
                            updateGpsStatusView();
                            switch (mode) {
                                case FIND_SPOT:
                                    Location destLoc = new Location("dest");
                                    destLoc.setLatitude(spot.latitude);
                                    destLoc.setLongitude(spot.longitude);
                                    // bearingTo gives degrees east of true north. Subtracting the
                                    // declination below turns it into a bearing relative to
                                    // magnetic north, matching the sensor azimuth.
                                    bearingToSpot = location.bearingTo(destLoc);
                                    float currAcc = location.getAccuracy();
                                    distanceToSpot = location.distanceTo(destLoc);
                                    // The arrival radius is the larger of the stored and current
                                    // accuracy. With a stored 8 m, a current 12 m and a distance
                                    // of 10 m, 10 <= 12 marks arrival. The flag check means the
                                    // images change only when the radius is crossed, not on every
                                    // fix.
                                    if (distanceToSpot > Math.max(spot.accuracy, currAcc) && arrived) {
                                        directionImage.setBackgroundResource(0);
                                        directionImage.setImageResource(R.drawable.direction);
                                        arrived = false;
                                    } else if (distanceToSpot <= Math.max(spot.accuracy, currAcc) && !arrived) {
                                        directionImage.setBackgroundResource(R.drawable.found);
                                        directionImage.setImageResource(0);
                                        arrived = true;
                                    }
                                    distanceText.setText(SpotUtils.formatDistance(distanceToSpot, metricDistance));
                                    infoText.setText(Html.fromHtml(getString(R.string.current_acc)
                                            + SpotUtils.formatDistance(currAcc, metricDistance)
                                            + " (" + SpotUtils.formatAccuracyHtml(currAcc)
                                            + ")"));
                                    // Uses the first fix's position and the current time, and is
                                    // then reused for every later fix.
                                    if (declination == 0) {
                                        GeomagneticField geom = new GeomagneticField(
                                                (float) location.getLatitude(),
                                                (float) location.getLongitude(),
                                                (float) location.getAltitude(),
                                                System.currentTimeMillis());
                                        declination = geom.getDeclination();
                                    }
                                    // The arrow is drawn at azimuth plus this value in
                                    // onSensorChanged, so it follows the heading between fixes.
                                    bearingToSpot -= declination;
                                    return;
                                case CREATE_NEW_SPOT:
                                case UPDATE_EXISTING_SPOT:
                                    // Keeps the latest fix so EditSpot can hand it to SaveSpot.
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    // Altitude is truncated to whole metres.
                                    altitude = (int) location.getAltitude();
                                    accuracy = location.getAccuracy();
                                    latText.setText("Latitude: " +
                                            SpotUtils.formatCoordinate(latitude, coordsDecimal));
                                    lngText.setText("Longitude: " +
                                            SpotUtils.formatCoordinate(longitude, coordsDecimal));
                                    altText.setText("Altitude: " +
                                            SpotUtils.formatDistance(altitude, metricDistance));
                                    accText.setText(Html.fromHtml(getString(R.string.info_precision)
                                            + SpotUtils.formatDistance(accuracy, metricDistance)
                                            + " (" + SpotUtils.formatAccuracyHtml(accuracy)
                                            + ")"));
                                    break;
                            }
                        }

                        public void onProviderDisabled(String arg0) {
                        }

                        public void onProviderEnabled(String arg0) {
                        }

                        public void onStatusChanged(String arg0, int status,
                                                    Bundle arg2) {
                            // Maps provider status to the screen's states. Unknown codes leave
                            // gpsState unchanged, but the view is still refreshed.
                            switch (status) {
                                case LocationProvider.AVAILABLE:
                                    gpsState = GpsState.AVAILABLE;
                                    break;
                                case LocationProvider.OUT_OF_SERVICE:
                                    gpsState = GpsState.DISABLED;
                                    break;
                                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                                    gpsState = GpsState.NOT_YET_READY;
                                    break;
                            }
                            updateGpsStatusView();
                        }
                    });
        }
    }

    private static Camera openCamera() {
        // Any exception from Camera.open is swallowed, so callers must handle a null result.
        Camera c = null;
        try {
            // Open first available; will return null if unavailable.
            c = Camera.open();
        } catch (Exception e) {
            // can't get camera/not allowed/camera busy
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    public boolean EditSpot(View v) {
        // Click handler for the add and update buttons. Create and update both need a current fix;
        // find mode just opens the spot form.
        switch (mode) {
            case CREATE_NEW_SPOT:
                if (gpsState == GpsState.AVAILABLE) {
                    Intent intent = new Intent(this, SaveSpot.class);
                    // The fix is passed as LAT, LNG, ALT and ACC extras. Update mode adds SPOT_ID
                    // and UPDATED true so SaveSpot changes the existing spot.
                    intent.putExtra("LAT", latitude);
                    intent.putExtra("LNG", longitude);
                    intent.putExtra("ALT", altitude);
                    intent.putExtra("ACC", accuracy);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.info_sat_no_GPS), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case UPDATE_EXISTING_SPOT:
                if (gpsState == GpsState.AVAILABLE) {
                    Intent intent = new Intent(this, SaveSpot.class);
                    intent.putExtra("SPOT_ID", spot.spotId);
                    intent.putExtra("UPDATED", true);
                    intent.putExtra("LAT", latitude);
                    intent.putExtra("LNG", longitude);
                    intent.putExtra("ALT", altitude);
                    intent.putExtra("ACC", accuracy);
                    startActivity(intent);
                    finish();
                } else {
                    // Item order matters, because the click handler switches on the index. Index 0
                    // (wait) has no case, so choosing it only closes the dialog and the screen
                    // stays open.
                    String[] str = {
                            getString(R.string.no_GPS_wait),
                            getString(R.string.no_GPS_details),
                            getString(R.string.no_GPS_home)};
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.info_sat_no_GPS_upd))
                            .setItems(str, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    switch (i) {
                                        case 1:
                                            // open the spot form without new coordinates
                                            openSaveSpot(true);
                                            break;
                                        case 2:
                                            // exit
                                            openSaveSpot(false);
                                            break;
                                    }
                                }

                            }).show();
                }
                break;
            case FIND_SPOT:
                // Uses request code 111, the code onActivityResult checks.
                Intent intent2 = new Intent(this, SaveSpot.class);
                intent2.putExtra("SPOT_ID", spot.spotId);
                startActivityForResult(intent2, 111);
                finish();
                break;
        }
        return true;
    }

    public boolean ShowCompass(View v) {
        Intent i = new Intent(this, CompassActivity.class);
        startActivity(i);
        return true;
    }

    public boolean ShowDetails(View v) {
        // Builds the details dialog with the current display preferences for coordinates and
        // distances.
        Dialog dialog = SpotUtils.createSpotDialog(this, spot, coordsDecimal, metricDistance, false);
        dialog.show();
        return true;
    }

    public void myInteraction(View v) {
        // Shared click handler, dispatched by view id: back closes the screen, and the map button
        // opens the map.
        switch (v.getId()) {
            case R.id.iBack:
                finish();
                break;
            case R.id.butMap:
                ShowGMap();
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 99 for request 111 closes this screen as well.
        if (requestCode == 111) {
            if (resultCode == 99)
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_find);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.hide();

        // Missing extras, or extras with neither SPOT_ID nor NEW, finish the activity. SPOT_ID
        // with UPDATE selects update mode, SPOT_ID alone selects find mode, and NEW selects create
        // mode.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
        } else if (intent.hasExtra("SPOT_ID")) {
            spotId = bundle.getInt("SPOT_ID");
            if (intent.hasExtra("UPDATE"))
                mode = SpotMode.UPDATE_EXISTING_SPOT;
            else mode = SpotMode.FIND_SPOT;
        } else if (intent.hasExtra("NEW")) {
            mode = SpotMode.CREATE_NEW_SPOT;
        } else {
            finish();
        }

        addButton = findViewById(R.id.butAdd);
        updateButton = findViewById(R.id.butUpdate);
        detailsButton = findViewById(R.id.butDetails);
        mapButton = findViewById(R.id.butMap);
        distanceLayout = findViewById(R.id.linDist);
        coordLayout = findViewById(R.id.linCoord);
        latText = findViewById(R.id.tLat);
        lngText = findViewById(R.id.tLng);
        altText = findViewById(R.id.tAlt);
        accText = findViewById(R.id.tAcc);
        infoText = findViewById(R.id.tInfo);
        progressBar = findViewById(R.id.progress);
        satInfoText = findViewById(R.id.tInfoSat);
        titleLayout = findViewById(R.id.linTitle);
        titleText = findViewById(R.id.tTit);
        descriptionText = findViewById(R.id.tDesc);
        distanceText = findViewById(R.id.tDist);
        directionImage = findViewById(R.id.imDir);
        compassImage = findViewById(R.id.imBouss);
        spotImage = findViewById(R.id.imSpot);

        //Sensor
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A compass needs both sensors. Without either one, updateGpsStatusView hides the arrow.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        hasCompass = magnetometer != null && accelerometer != null;

        // Both preferences default to true, meaning metric distances and decimal coordinates.
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
        metricDistance = prefs.getBoolean("DISTANCE", true);
        coordsDecimal = prefs.getBoolean("COORDS", true);
        // Must run after the views are found and the preferences are read, since loadSpot uses
        // both.
        loadSpot();

        // Loads the ad banner. onPause, onResume and onDestroy pass the lifecycle on to it.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Passes the previous GpsStatus back in so the location manager can refill it.
        gpsStatus = locationManager.getGpsStatus(gpsStatus);
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsState = GpsState.AVAILABLE;
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                gpsState = GpsState.NOT_YET_READY;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                gpsState = GpsState.DISABLED;
                break;
            // Satellite events move the state to NOT_YET_READY only before the first fix. After
            // that they leave AVAILABLE in place.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (lastGpsState != GpsState.AVAILABLE)
                    gpsState = GpsState.NOT_YET_READY;
        }
        updateGpsStatusView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensors and the GPS status listener stop while the screen is paused. Location updates
        // keep running until onStop.
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
        if (locationManager != null) locationManager.removeGpsStatusListener(this);
        // The camera is released so other apps can use it while this screen is paused.
        if ((mode == SpotMode.CREATE_NEW_SPOT || mode == SpotMode.UPDATE_EXISTING_SPOT) && camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // onResume adds a new preview for the camera it opens again.
            ((FrameLayout) findViewById(R.id.camera_preview)).removeAllViews();
        }
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensors are registered regardless of permission. The status listener, rotation offset,
        // camera and ad resume need fine location permission.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (locationManager != null)
                locationManager.addGpsStatusListener(this);
            // The offset cancels the display rotation in the azimuth. For example, ROTATION_90
            // gives -90.
            switch (getDisplayRotation()) {
                case Surface.ROTATION_0:
                    screenRotationOffset = 0;
                    break;
                case Surface.ROTATION_90:
                    screenRotationOffset = -90;
                    break;
                case Surface.ROTATION_180:
                    screenRotationOffset = 180;
                    break;
                case Surface.ROTATION_270:
                    screenRotationOffset = 90;
                    break;
            }
            // Only create and update modes show the camera preview behind the coordinates.
            if (mode == SpotMode.CREATE_NEW_SPOT || mode == SpotMode.UPDATE_EXISTING_SPOT)
                if (hasCamera(this)) setupCameraPreview();

            if (adView != null) adView.resume();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Values are cloned so the filter keeps its own copy of each sample.
        if (event.sensor == accelerometer) {
            gravity = SpotUtils.lowPass(event.values.clone(), gravity);
            hasAccelData = true;
        } else if (event.sensor == magnetometer) {
            geomagnetic = SpotUtils.lowPass(event.values.clone(), geomagnetic);
            hasMagData = true;
        }
        if (hasAccelData && hasMagData) {
            // The inclination matrix is not needed, so null is passed. orientation[0] is the
            // azimuth in radians.
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Correct for screen rotation
            azimuth = (-(float) (Math.toDegrees(orientation[0]) + 360) + screenRotationOffset) % 360;
            if (mode == SpotMode.FIND_SPOT) compassImage.setRotation((int) azimuth);
            // Brings the angle into (-180, 180]. For example, a heading of -170° gives -190, which
            // becomes 170.
            float rot = azimuth;
            if (rot <= -180 && rot >= -360) rot += 360;
            // The arrow points at the spot only in find mode, with a fix and before arrival.
            // Otherwise it is reset to 0.
            if (gpsState == GpsState.AVAILABLE && mode == SpotMode.FIND_SPOT && !arrived)
                directionImage.setRotation((int) (rot + bearingToSpot));
            else
                directionImage.setRotation(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Devices without GPS hardware get NO_GPS and never request location updates.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            startLocationUpdates();
        } else {
            gpsState = GpsState.NO_GPS;
        }
        updateGpsStatusView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart requests location updates with a new listener each time, so this one goes.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * Chosen once in onCreate from the intent extras.
     */
    private enum SpotMode {FIND_SPOT, CREATE_NEW_SPOT, UPDATE_EXISTING_SPOT}

    /**
     * UNKNOWN is the starting value. NO_GPS is set only when the device has no GPS hardware.
     */
    private enum GpsState {AVAILABLE, DISABLED, NOT_YET_READY, UNKNOWN, NO_GPS}

}
