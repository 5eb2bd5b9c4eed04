/*
 * Robolectric tests of the map screen, opened from the spot list to show every spot, or from
 * SaveSpot and Find to show one. The helpers get the GoogleMap through the map fragment's async
 * callback. They then check the camera target, the markers and info windows found in the
 * fragment's view, and the map-type dialog. Map type, zoom and camera centre are read from shared
 * preferences after the activity is torn down, and a reopened map must start from them. Each test
 * begins from a freshly set-up phone with SpotStore.spots reset to null.
 */
package com.solverel.mygpssecrets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;

/** Jobs 12-13: map of all spots, map of one spot. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Tolerance for coordinate checks, since midpoints such as (45.0 + 45.4) / 2 are not exact in
     * double arithmetic.
     */
    private static final double EPS = 1e-9;

    @Before
    public void setUp() {
        Host.setUpPhone(true);
        // Clears the static list so one built by hand in an earlier test, as the midpoint test
        // does, cannot carry into the next test.
        SpotStore.spots = null;
    }

    private static ActivityController<MapsActivity> openMap() {
        // setup() drives the activity through create, start and resume; idling afterwards lets
        // work posted during those steps run before any assertion.
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class).setup();
        Host.idle();
        return c;
    }

    private static View mapView(MapsActivity maps) {
        return maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static GoogleMap map(MapsActivity maps) {
        // A one-element array holds the result because the lambda cannot assign a local; got[0]
        // stays null until Host.idle() lets the callback run.
        GoogleMap[] got = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> got[0] = m);
        Host.idle();
        return got[0];
    }

    private static void assertCamera(GoogleMap g, double lat, double lng) {
        LatLng target = g.getCameraPosition().target;
        assertEquals(lat, target.latitude, EPS);
        assertEquals(lng, target.longitude, EPS);
    }

    private static String infoWindow(Activity a, Spot s) {
        // Matches the marker's info window text: the spot title, a line break, then the
        // infoview_more string.
        return s.title + "\n" + a.getString(R.string.infoview_more);
    }

    private static AlertDialog pickMapType(MapsActivity maps, int item) {
        Host.tap(maps, "Map type");
        // The dialog opened by the "Map type" tap; item is a list position, so in the order
        // NORMAL, HYBRID, SATELLITE, TERRAIN, item 2 selects satellite.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Host.idle();
        return dialog;
    }

    private static MapsActivity assertMapOfOneSpot(Activity from, Spot s) {
        Host.tap(from, "Map");
        // The activity that opened the map finishes, so the map replaces it instead of stacking
        // above it.
        assertTrue(from.isFinishing());
        MapsActivity maps = Host.next(from, MapsActivity.class);
        Host.idle();
        // Opened for one spot, the camera targets that spot and its info window is already
        // showing.
        assertCamera(map(maps), s.latitude, s.longitude);
        assertNotNull(Host.find(mapView(maps), infoWindow(maps, s)));
        return maps;
    }

    /** Taps the spot's marker and its info window; its details' Find button opens Find for it. */
    private static void assertDetailsOpenFind(MapsActivity maps, Spot s) {
        Host.tap(maps, s.title);
        Host.tap(maps, infoWindow(maps, s));
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals(s.title, ((TextView) details.findViewById(R.id.tTitle)).getText().toString());
        View find = details.findViewById(R.id.bFind);
        assertEquals(View.VISIBLE, find.getVisibility());
        find.performClick();
        Intent intent = shadowOf(maps).getNextStartedActivity();
        assertEquals(Find.class.getName(), intent.getComponent().getClassName());
        assertEquals(s.spotId, intent.getIntExtra("SPOT_ID", 0));
        assertTrue(maps.isFinishing());
    }

    @Test
    public void mapFramesAllSpotsSavesItsCameraAndOpensFindFromTheDetails() {
        // The camera frames the extremes: latitudes 45.0 to 45.4 give 45.2 and longitudes 5.0 to
        // 5.6 give 5.3, as checked below.
        Host.addSpot("Old oak", 45.0, 5.6, 3, new Date());
        Spot ceps = Host.addSpot("Ceps", 45.4, 5.0, 1, new Date());
        Host.addSpot("Trout", 45.2, 5.2, 8, new Date());
        ListSpots list = Host.start();
        Host.tap(list, "Map");
        ActivityController<MapsActivity> controller = Host.nextController(list, MapsActivity.class);
        Host.idle();
        MapsActivity maps = controller.get();
        GoogleMap g = map(maps);
        for (String title : new String[] {"Old oak", "Ceps", "Trout"})
            assertNotNull(title, Host.find(mapView(maps), title));
        // Hybrid is the type a map starts with when no choice has been saved.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, g.getMapType());
        assertCamera(g, 45.2, 5.3);

        AlertDialog types = pickMapType(maps, 2);
        assertEquals(4, types.getListView().getCount());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
        // Moving the camera by hand lets the values stored on leaving be told apart from the
        // framed position.
        g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 6.25), 12f));
        Host.tap(maps, "Back");
        assertTrue(maps.isFinishing());
        controller.pause().stop().destroy();
        // Type, zoom and centre are checked after the full pause, stop and destroy; the centre is
        // stored as text, so 46.5 reads back as "46.5".
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, Host.prefs().getInt("MAP_TYPE", 0));
        assertEquals(12f, Host.prefs().getFloat("MAP_ZOOM", 0), 0);
        assertEquals("46.5", Host.prefs().getString("MAP_LAT", ""));
        assertEquals("6.25", Host.prefs().getString("MAP_LNG", ""));

        Host.tap(list, "Map");
        maps = Host.next(list, MapsActivity.class);
        Host.idle();
        g = map(maps);
        // The reopened map starts at the saved camera, not at the 45.2, 5.3 frame of the spots.
        assertCamera(g, 46.5, 6.25);
        assertEquals(12f, g.getCameraPosition().zoom, 0);

        assertDetailsOpenFind(maps, ceps);
    }

    @Test
    @Config(shadows = ShadowGpsLocationManager.class)
    public void mapButtonsOfSaveSpotAndFindCentreOnTheirSpotAndAnotherMarkerOpensItsOwnSpot() {
        Spot oak = Host.addSpot("Old oak", 45.0, 5.6, 3, new Date());
        Spot view = Host.addSpot("Viewpoint", 44.5, 6.1, 11, new Date());
        Intent intent = new Intent().putExtra("SPOT_ID", view.spotId);
        // SaveSpot and Find, each given SPOT_ID, open a map centred on that spot; the GPS shadow
        // lets their GpsStatus calls through.
        assertMapOfOneSpot(Robolectric.buildActivity(SaveSpot.class, intent).setup().get(), view);
        MapsActivity maps = assertMapOfOneSpot(Robolectric.buildActivity(Find.class, intent).setup().get(), view);
        // Other spots' markers are on this map too: tapping the oak's marker opens details and
        // Find for the oak, not for the viewpoint.
        assertDetailsOpenFind(maps, oak);
    }

    @Test
    public void cameraCentreIsTheMidpointWhateverTheOrderOfTheExtremes() {
        // Every permutation of latitudes 5, 10 and 12; the centre latitude is (5 + 12) / 2 = 8.5
        // whatever the order.
        double[][] orders = {{5, 10, 12}, {5, 12, 10}, {10, 5, 12}, {10, 12, 5}, {12, 5, 10}, {12, 10, 5}};
        for (int o = 0; o < orders.length; o++) {
            SpotStore.spots = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Spot s = new Spot();
                s.title = "Spot " + i;
                s.latitude = orders[o][i];
                // Longitudes come from the reversed permutation, halved and negated, so each run
                // sees -2.5, -5 and -6 in a different order; (-2.5 + -6) / 2 = -4.25.
                s.longitude = -orders[orders.length - 1 - o][i] / 2;
                SpotStore.spots.add(s);
            }
            assertCamera(map(openMap().get()), 8.5, -4.25);
        }
    }

    @Test
    public void everyMapTypeChoiceComesBackAfterPauseAndReopen() {
        Host.addSpot("Old oak", 45.0, 5.6, 3, new Date());
        // The index in this array equals the dialog item that selects the type.
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID,
                GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
        for (int item = 0; item < types.length; item++) {
            ActivityController<MapsActivity> controller = openMap();
            GoogleMap g = map(controller.get());
            pickMapType(controller.get(), item);
            assertEquals(types[item], g.getMapType());
            controller.pause().stop().destroy();
            // A fresh map activity, with nothing else changed, must show the type chosen before.
            assertEquals(types[item], map(openMap().get()).getMapType());
        }
    }
}
