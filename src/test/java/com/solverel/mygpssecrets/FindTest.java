/*
 * Checks the Find screen, the add flow from the list, the details dialog, replacing a spot's
 * coordinates, the compass screen and several SpotUtils and Spot helpers on Robolectric. fix
 * injects a GPS Location through the shadow location manager after moving the main looper clock on
 * by a second, and turn delivers ten accelerometer and magnetic readings to the registered sensor
 * listeners. Spots are written and read back through Host with the app's database helper, and
 * setUp clears the SpotStore cache before each test. Most tests call Host.setUpPhone first; the
 * formatting, update-date and default-title tests work on the database and helpers alone.
 */
package com.solverel.mygpssecrets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

/** Jobs 4, 5, 6, 9 and 14: add a spot, find it, its details, new coordinates, the compass. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public class FindTest {

    @Before
    public void setUp() {
        // Resets the shared cached spot list between tests.
        SpotStore.spots = null;
    }

    private static void fix(double lat, double lng, float acc) {
        Context app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(312.7);
        location.setAccuracy(acc);
        // Moves the main looper clock on by one second before the fix is time-stamped, so
        // successive fixes get later times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed time are both taken from the host clock at the moment of the fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the queued work so the screen has handled the fix before the caller checks it.
        Host.idle();
    }

    /** The phone lies flat with magnetic north on its right: the dial turns by -270 (90). */
    private static void turn(Activity activity) {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Ten identical pairs are sent; gravity of 9.81 on z alone means the phone lies flat, and
        // a field x of 20 puts magnetic north to its right.
        for (int i = 0; i < 10; i++) {
            send(sm, Sensor.TYPE_ACCELEROMETER, new float[]{0, 0, 9.81f});
            send(sm, Sensor.TYPE_MAGNETIC_FIELD, new float[]{20, 0, -40});
        }
        Host.idle();
    }

    private static void send(SensorManager sm, int type, float[] values) {
        // Builds an event for the default sensor of that type and delivers it to each registered
        // listener.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    private static Spot spot() {
        // Category 1 at 45, 5 gives the round values the details test expects, 45:0:0 and 5:0:0 in
        // degrees-minutes-seconds.
        Spot s = Host.addSpot("Ceps", 45, 5, 1, new Date());
        s.description = "Under the pines";
        s.accuracy = 8;
        // Saved again so the description and the accuracy of 8, set after addSpot, are stored.
        return Host.save(s);
    }

    private static Find find(int spotId, boolean update) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Find.class).putExtra("SPOT_ID", spotId);
        // UPDATE is added only when asked, for the coordinate replacement check.
        if (update) intent.putExtra("UPDATE", true);
        return Robolectric.buildActivity(Find.class, intent).setup().get();
    }

    private static int resource(ImageView image, boolean background) {
        // The resource id the shadow drawable was created from, read from the background or the
        // foreground drawable.
        return shadowOf(background ? image.getBackground() : image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addNewStoresTheFixUnderTheDefaultTitleOnlyOnceAFixCame() {
        Host.setUpPhone(true);
        ListSpots list = Host.start();
        Host.tap(list, "Add");
        Find find = Host.next(list, Find.class);
        // Before any fix the status reads "not yet", and Add only shows the no-GPS toast without
        // starting anything.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_sat_not_yet), Host.text(find, R.id.tInfoSat));
        Host.tap(find, "Add");
        assertEquals(find.getString(R.string.info_sat_no_GPS), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(find).getNextStartedActivity());

        fix(45.5, 5.25, 4f);
        assertEquals(View.VISIBLE, find.findViewById(R.id.linCoord).getVisibility());
        assertEquals("Latitude: " + Location.convert(45.5, Location.FORMAT_SECONDS), Host.text(find, R.id.tLat));
        // The fix's altitude of 312.7 shows and is stored as 312, the fraction dropped.
        assertEquals("Altitude: 312 m", Host.text(find, R.id.tAlt));
        assertEquals("Accuracy: 4 m (Good)", Host.text(find, R.id.tAcc));
        Host.tap(find, "Add");
        assertTrue(find.isFinishing());
        Host.next(find, SaveSpot.class);

        Spot saved = Host.findSpot(1);
        // The default title has no category and uses the next id, so the first spot is Location 1.
        assertEquals("Location 1", saved.title);
        assertEquals(0, saved.categoryId);
        assertEquals(45.5, saved.latitude, 0);
        assertEquals(5.25, saved.longitude, 0);
        assertEquals(312, saved.altitude);
        assertEquals(4, saved.accuracy, 0);
        ExpandableListView groups = Host.start().findViewById(R.id.listSpotExp);
        assertEquals("Location 1", ((Spot) groups.getExpandableListAdapter().getChild(0, 0)).title);
    }

    @Test
    public void locationAndCameraFollowTheScreenAndFindOpensWithoutLocationPermission() {
        Host.setUpPhone(true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<Find> controller = Robolectric.buildActivity(Find.class,
                new Intent(RuntimeEnvironment.getApplication(), Find.class).putExtra("NEW", true)).setup();
        // A full pause, stop, restart and resume cycle must leave one location listener and one
        // camera preview child, not two.
        controller.pause().stop().restart().resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        assertEquals(1, ((FrameLayout) controller.get().findViewById(R.id.camera_preview)).getChildCount());
        // Destroying the screen removes its location listener.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

        // With the location permission denied, Find still opens for a spot and shows the waiting
        // status.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Find find = find(spot().spotId, false);
        assertEquals(find.getString(R.string.info_sat_not_yet), Host.text(find, R.id.tInfoSat));
    }

    @Test
    public void findShowsTheSpotTheDistanceTheArrowAndTheFoundImage() {
        Host.setUpPhone(true);
        Spot spot = spot();
        Find find = find(spot.spotId, false);
        String title = Host.text(find, R.id.tTit);
        // An accuracy of 8 m is rated Medium.
        assertTrue(title, title.startsWith("Ceps") && title.endsWith("Accuracy: 8 m (Medium)"));
        assertEquals("Under the pines", Host.text(find, R.id.tDesc));
        ImageView arrow = find.findViewById(R.id.imDir);
        // Category 1 shows categ_big_champ on Find, while the details dialog shows categ_champ.
        assertEquals(R.drawable.categ_big_champ, resource((ImageView) find.findViewById(R.id.imSpot), false));

        // Longitude 4.99 is 0.01 degrees west of the spot, about 787 m at latitude 45, which
        // formatDistance writes as a whole number of metres in the 700s.
        fix(45, 4.99, 5f);
        float[] distance = new float[2];
        Location.distanceBetween(45, 4.99, 45, 5, distance);
        assertEquals(SpotUtils.formatDistance(distance[0], true), Host.text(find, R.id.tDist));
        assertTrue(Host.text(find, R.id.tDist).matches("7\\d\\d m"));
        assertEquals(R.drawable.direction, resource(arrow, false));
        turn(find);
        assertEquals(-270, find.findViewById(R.id.imBouss).getRotation(), 1);
        float declination = new GeomagneticField(45, 4.99f, 312.7f, System.currentTimeMillis()).getDeclination();
        // The arrow angle is 90 from the turned dial, plus the bearing to the spot, less the
        // magnetic declination at the fix, within one degree.
        assertEquals(90 + distance[1] - declination, arrow.getRotation(), 1);

        // About 11.8 m away with accuracy 15 the arrow shows the found background; about 12.6 m
        // away with accuracy 5 it shows the direction arrow and no background.
        fix(45, 4.99985, 15f);
        assertEquals(R.drawable.found, resource(arrow, true));
        fix(45, 4.99984, 5f);
        assertNull(arrow.getBackground());
        assertEquals(R.drawable.direction, resource(arrow, false));

        // Tapping the title row closes Find and opens the form for the same spot.
        find.findViewById(R.id.linTitle).performClick();
        assertTrue(find.isFinishing());
        assertEquals(spot.spotId, Host.next(find, SaveSpot.class).getIntent().getIntExtra("SPOT_ID", 0));
    }

    @Test
    public void detailsShowTheCoordinatesInTheChosenFormatAndTheDescriptionInBold() {
        Host.setUpPhone(true);
        Spot spot = spot();
        // Runs twice: with COORDS true for degrees-minutes-seconds and with false for decimal
        // degrees.
        for (boolean dms : new boolean[]{true, false}) {
            Host.prefs().edit().putBoolean("COORDS", dms).commit();
            Host.tap(find(spot.spotId, false), "Details");
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView details = dialog.findViewById(R.id.tDesc);
            String text = details.getText().toString();
            assertTrue(text, text.startsWith("Lat: " + (dms ? "45:0:0" : "45.0") + "\nLng: " + (dms ? "5:0:0" : "5.0")));
            assertTrue(text, text.contains("Alt: 0 m\nAccuracy: 8 m (Medium)\nUnder the pines"));
            Spanned spanned = (Spanned) details.getText();
            // The first style span covers exactly the description, which is in bold.
            StyleSpan bold = spanned.getSpans(0, text.length(), StyleSpan.class)[0];
            assertEquals("Under the pines", text.substring(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)));
            assertEquals(spot.formatDate(), ((TextView) dialog.findViewById(R.id.tDate)).getText().toString());
            assertEquals(R.drawable.categ_champ, resource((ImageView) dialog.findViewById(R.id.im1), false));
            dialog.findViewById(R.id.bOk).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void newCoordinatesWaitForAFixOrOpenTheFormWithoutThem() {
        Host.setUpPhone(true);
        Spot spot = spot();
        SaveSpot form = Robolectric.buildActivity(SaveSpot.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveSpot.class).putExtra("SPOT_ID", spot.spotId)).setup().get();
        Host.tap(form, "New coordinates");
        Find find = Host.next(form, Find.class);
        // Opened from the form's New coordinates, Find shows the Update button.
        assertEquals(View.VISIBLE, find.findViewById(R.id.butUpdate).getVisibility());

        Host.tap(find, "Update");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog has three items: item 0 leaves Find open, and item 1 returns to the
        // form without new coordinates and says so in a toast.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertFalse(find.isFinishing());
        Host.tap(find, "Update");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.next(find, SaveSpot.class);
        assertEquals(find.getString(R.string.coord_no_upd), ShadowToast.getTextOfLatestToast());
        assertEquals(45, Host.findSpot(spot.spotId).latitude, 0);

        // A Find started with UPDATE and given a fix replaces the latitude, longitude and accuracy
        // but keeps the title.
        find = find(spot.spotId, true);
        fix(46.5, 6.5, 3f);
        Host.tap(find, "Update");
        Host.next(find, SaveSpot.class);
        assertEquals(find.getString(R.string.coord_upd), ShadowToast.getTextOfLatestToast());
        Spot moved = Host.findSpot(spot.spotId);
        assertEquals(46.5, moved.latitude, 0);
        assertEquals(6.5, moved.longitude, 0);
        assertEquals(3, moved.accuracy, 0);
        assertEquals("Ceps", moved.title);
    }

    @Test
    public void theCompassTurnsWithTheSensorsFromTheListAndFromFind() {
        Host.setUpPhone(true);
        ListSpots list = Host.start();
        Host.tap(list, "Compass");
        CompassActivity compass = Host.next(list, CompassActivity.class);
        turn(compass);
        // The turn sets the dial to -270 and leaves the info line empty.
        assertEquals(-270, compass.findViewById(R.id.imBouss).getRotation(), 1);
        assertEquals("", Host.text(compass, R.id.tInfo));

        Find find = find(spot().spotId, false);
        // Tapping the dial on Find opens the compass screen.
        find.findViewById(R.id.imBouss).performClick();
        Host.next(find, CompassActivity.class);
    }

    @Test
    public void withoutTheSensorsTheDialDimsAndSaysSo() {
        // No sensors are added, so the compass screen reports that and dims the dial to 0.4.
        Host.setUpPhone(false);
        ListSpots list = Host.start();
        Host.tap(list, "Compass");
        CompassActivity compass = Host.next(list, CompassActivity.class);
        assertEquals(compass.getString(R.string.info_sat_no_compass), Host.text(compass, R.id.tInfo));
        assertEquals(0.4f, compass.findViewById(R.id.imBouss).getAlpha(), 0.01);
    }

    @Test
    public void accuracyRatingsAndDistanceBounds() {
        // Ratings at the points checked: 0.5 and 1 m Excellent, 1.5 and 2 m Very Good, 4 m Good, 9
        // m Medium, 20 m Low and 25 m Very Low.
        float[] acc = {0.5f, 1, 1.5f, 2, 4, 9, 20, 25};
        String[] rating = {"Excellent", "Excellent", "Very Good", "Very Good", "Good", "Medium", "Low", "Very Low"};
        for (int i = 0; i < acc.length; i++) {
            assertTrue(acc[i] + "", SpotUtils.formatAccuracyHtml(acc[i]).contains(">" + rating[i] + "<"));
        }
        // Metric distances keep one decimal below 20 m (19.94 becomes 19.9) and whole metres from
        // 20 to 1000; 1500 m is 1.5 km, and 20000 and 25600 m are whole kilometres, 20 and 25.
        float[] metres = {0.5f, 19.94f, 20, 1000, 1500, 20000, 25600};
        String[] metric = {"0.5 m", "19.9 m", "20 m", "1000 m", "1.5 km", "20 km", "25 km"};
        for (int i = 0; i < metres.length; i++) {
            assertEquals(metric[i], SpotUtils.formatDistance(metres[i], true));
        }
        // Imperial: 100 m is 328 ft, 322 m is 0.2 mi, 7900 m is 4.9 mi, and 8100 m (5.03 mi) is a
        // whole 5 mi.
        assertEquals("328 ft", SpotUtils.formatDistance(100, false));
        assertEquals("0.2 mi", SpotUtils.formatDistance(322, false));
        assertEquals("4.9 mi", SpotUtils.formatDistance(7900, false));
        assertEquals("5 mi", SpotUtils.formatDistance(8100, false));
    }

    @Test
    public void editsWithinThreeMinutesOfCreationKeepNoUpdateDate() {
        // An update date is expected only when the creation date is more than three minutes back:
        // none at 2 minutes, one at 5.
        for (int minutes : new int[]{2, 5}) {
            Spot spot = Host.addSpot("Ceps", 45, 5, 1, new Date(System.currentTimeMillis() - minutes * 60000L));
            spot.title = "Ceps " + minutes;
            Host.save(spot);
            Spot stored = Host.findSpot(spot.spotId);
            assertEquals("Ceps " + minutes, stored.title);
            assertEquals(minutes > 3, stored.dateLastUpdated != null);
        }
    }

    @Test
    public void defaultTitlesFollowTheHighestIdAndTheCategorySettings() {
        Context app = RuntimeEnvironment.getApplication();
        // Ids 1, 2 and 7 are stored directly, so the highest id is 7 and the default titles end in
        // 8.
        for (int id : new int[]{1, 2, 7}) {
            Spot s = new Spot();
            s.spotId = id;
            s.title = "s" + id;
            Host.save(s);
        }
        Spot spot = new Spot();
        spot.setDefaultTitle(app);
        assertEquals("Location 8", spot.title);
        // LAST_CAT 1 gives Mushrooms, LOC_CAT 3 then overrides it with Tree, and a LOC_TITLE
        // string overrides both.
        Host.prefs().edit().putInt("LAST_CAT", 1).commit();
        spot.setDefaultTitle(app);
        assertEquals("Mushrooms 8", spot.title);
        Host.prefs().edit().putInt("LOC_CAT", 3).commit();
        spot.setDefaultTitle(app);
        assertEquals("Tree 8", spot.title);
        Host.prefs().edit().putString("LOC_TITLE", "Cache").commit();
        spot.setDefaultTitle(app);
        assertEquals("Cache 8", spot.title);
    }
}
