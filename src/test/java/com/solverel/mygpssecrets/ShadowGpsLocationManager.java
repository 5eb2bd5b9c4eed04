package com.solverel.mygpssecrets;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's GpsStatus calls, accepted as a phone does for an app that targets API 30 or lower
 * (Robolectric refuses them above API 30 whatever the target), and refused without fine location
 * permission as a phone does.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private GpsStatus.Listener gpsStatusListener;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) throw new SecurityException("needs ACCESS_FINE_LOCATION");
        gpsStatusListener = listener;
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (gpsStatusListener == listener) gpsStatusListener = null;
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return status;
    }
}
