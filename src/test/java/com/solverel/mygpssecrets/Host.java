/*
 * Prepares Robolectric the way a phone would be and follows the app as a user would. setUpPhone
 * grants the permissions and features and can add compass sensors. start runs Splash and returns
 * the list screen it opened, and next or nextController open whatever activity the given one
 * started last, failing if it is of another class. tap searches the visible views for exact text,
 * clicks the match and runs the main looper. addSpot, save and findSpot each open a new
 * SpotDbHelper and close it, and prefs opens the preferences file named by a string resource.
 */
package com.solverel.mygpssecrets;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Date;

/**
 * The host's part: sets Robolectric up as a phone would be (permissions granted, GPS, camera,
 * compass sensors, storage mounted) and follows the screens as a user does.
 */
final class Host {

    private Host() {
    }

    /**
     * Passing false leaves out the accelerometer and magnetic sensors, for tests of the compass
     * screen without them.
     */
    static void setUpPhone(boolean compass) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (compass) {
            SensorManager sm = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
    }

    /** Launches Splash, lets its hand-over run and opens the list screen it starts. */
    static ListSpots start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Advances the main looper 1200 ms so Splash's delayed work runs; if Splash is not
        // finishing by then, start fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        if (!splash.isFinishing()) throw new AssertionError("Splash did not finish");
        return next(splash, ListSpots.class);
    }

    /** Opens the screen that the activity started last, which must be of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextController(from, cls).get();
    }

    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent, or one for another class, fails with both named in the message.
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
        // The same intent is passed on, so the opened screen reads the extras its caller sent.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Taps the visible view that shows this text, as a user does. */
    static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view reads " + text);
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        // Hidden views and all their children are skipped; the search is depth first and returns
        // the first exact match in child order.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Stores a spot with the app's own helper, as the add job does. */
    static Spot addSpot(String title, double lat, double lng, int categoryId, Date created) {
        Spot s = new Spot();
        s.title = title;
        s.latitude = lat;
        s.longitude = lng;
        s.categoryId = (byte) categoryId;
        s.dateCreated = created;
        return save(s);
    }

    static Spot save(Spot s) {
        // A new helper per call, closed straight after, so no connection stays open between test
        // steps.
        SpotDbHelper db = new SpotDbHelper(RuntimeEnvironment.getApplication());
        db.saveSpot(s);
        db.close();
        return s;
    }

    static Spot findSpot(int id) {
        SpotDbHelper db = new SpotDbHelper(RuntimeEnvironment.getApplication());
        Spot s = db.findSpot(id);
        db.close();
        return s;
    }

    static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs every task already queued on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
