/*
 * Robolectric tests of the start screen ListSpots: the welcome text on an empty install,
 * permission requests, and spots shown as expandable groups or as a flat list. The grouping is
 * picked from the six items of the "Group by" dialog, stored as a code in the GROUP preference and
 * read back on the next start. Tapping a spot starts Find with its SPOT_ID and records the last
 * spot, group and position. These decide which group is expanded when the list opens again. Group
 * headers are read by asking the adapter for each group's view.
 */
package com.solverel.mygpssecrets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.GregorianCalendar;

/** Jobs 1-3: start, spot list, group by. */
@RunWith(RobolectricTestRunner.class)
public class StartListTest {

    /**
     * One day in milliseconds, used to date a spot three days back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        Host.setUpPhone(true);
        SpotStore.spots = null;
    }

    private static Date date(int year, int month, int day) {
        // Noon of the given day; months are zero-based, so month 0 is January.
        return new GregorianCalendar(year, month, day, 12, 0).getTime();
    }

    private static String head(ExpandableListView groups, int g) {
        View v = groups.getExpandableListAdapter().getGroupView(g, false, null, groups);
        return ((TextView) v.findViewById(R.id.tTitle)).getText().toString();
    }

    private static void tapChild(ExpandableListView groups, int g, int c) {
        // Converts a group and child index into the flat position the list view uses, which counts
        // the headers and expanded children above it.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
    }

    private static void pickGrouping(ListSpots list, int item) {
        Host.tap(list, "Group by");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog always offers six groupings.
        assertEquals(6, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(item);
        Host.idle();
    }

    @Test
    public void freshInstallShowsTheWelcomeText() {
        ListSpots list = Host.start();
        assertEquals("GPS Spots 1.0", Host.text(list, R.id.tApp));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tWelcome).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.listSpot).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.listSpotExp).getVisibility());
    }

    @Test
    public void permissionsAreAskedOneAtATimeEachAfterTheLastAnswer() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // All three are denied up front, so each one must be requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        ListSpots list = Host.start();
        for (String permission : asked) {
            // Each request is a separate start-for-result naming a single permission; the next one
            // appears only after the previous answer, here a denial, is received.
            ShadowActivity.IntentForResult ask = shadowOf(list).getNextStartedActivityForResult();
            assertNotNull("not asked for " + permission, ask);
            String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[]{permission}, names);
            shadowOf(list).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        }
    }

    @Test
    public void daysNewestFirstAndTappedSpotOpensFindAndIsRestored() {
        Spot oak = Host.addSpot("Old oak", 45, 5, 3, new Date(System.currentTimeMillis() - 3 * DAY));
        Spot ceps = Host.addSpot("Ceps", 45.1, 5.1, 1, new Date());
        ListSpots list = Host.start();
        ExpandableListView groups = list.findViewById(R.id.listSpotExp);
        assertEquals(View.GONE, list.findViewById(R.id.tWelcome).getVisibility());
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        // Day groups run newest first, today's Ceps before the oak from three days ago, and only
        // the first group starts expanded.
        assertEquals(ceps.formatDateTime(), head(groups, 0));
        assertEquals(oak.formatDateTime(), head(groups, 1));
        assertTrue(groups.isGroupExpanded(0));
        assertFalse(groups.isGroupExpanded(1));

        groups.expandGroup(1);
        tapChild(groups, 1, 0);
        Intent find = shadowOf(list).getNextStartedActivity();
        assertEquals(Find.class.getName(), find.getComponent().getClassName());
        assertEquals(oak.spotId, find.getIntExtra("SPOT_ID", 0));
        // Tapping a child stores the spot, its group index 1 and its position 0 within that group.
        assertEquals(oak.spotId, Host.prefs().getInt("LAST_SPOT", 0));
        assertEquals(1, Host.prefs().getInt("LAST_GROUP", 0));
        assertEquals(0, Host.prefs().getInt("LAST_POSITION", -1));

        // On the next start the remembered group is expanded instead of the first.
        groups = Host.start().findViewById(R.id.listSpotExp);
        assertFalse(groups.isGroupExpanded(0));
        assertTrue(groups.isGroupExpanded(1));

        // With EXPAND set, every group opens.
        Host.prefs().edit().putBoolean("EXPAND", true).commit();
        groups = Host.start().findViewById(R.id.listSpotExp);
        assertTrue(groups.isGroupExpanded(0));
        assertTrue(groups.isGroupExpanded(1));
    }

    @Test
    public void groupByRegroupsAtOnceAndTheNextStartReadsItBack() {
        Spot flower = Host.addSpot("Orchid", 45, 5, 2, new Date());
        Host.addSpot("Trout", 45.2, 5.2, 8, new Date());
        ListSpots list = Host.start();

        // Item 4 shows the flat list and stores code 0, while item 0 stores code 1, so dialog
        // position and stored code differ.
        pickGrouping(list, 4);
        assertEquals(View.VISIBLE, list.findViewById(R.id.listSpot).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.listSpotExp).getVisibility());
        assertEquals(0, Host.prefs().getInt("GROUP", -1));

        pickGrouping(list, 0);
        assertEquals(1, Host.prefs().getInt("GROUP", -1));
        list = Host.start();
        ExpandableListView groups = list.findViewById(R.id.listSpotExp);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // Orchid (2) heads "Flowers" before Trout (8) under "Fishing"; tapping the first child
        // opens Find for the orchid.
        assertEquals("Flowers", head(groups, 0));
        assertEquals("Fishing", head(groups, 1));
        tapChild(groups, 0, 0);
        assertEquals(flower.spotId, shadowOf(list).getNextStartedActivity().getIntExtra("SPOT_ID", 0));
    }

    @Test
    public void everyGroupingStoresTheCodeOfTheModeItShows() {
        Host.addSpot("Orchid", 45, 5, 2, new Date());
        ListSpots list = Host.start();
        for (int item = 0; item < 6; item++) {
            pickGrouping(list, item);
            // For every item, the stored code maps back through toSortMode to the mode in use.
            assertEquals(SpotStore.sortMode, SpotStore.toSortMode(Host.prefs().getInt("GROUP", -1)));
        }
    }

    @Test
    public void groupKeysFollowTheFirstLetterMonthAndYear() {
        // Months are zero-based: January and February 2025, then December 2024.
        Host.addSpot("apple tree", 45, 5, 3, date(2025, 0, 10));
        Host.addSpot("Avocado", 45, 5, 3, date(2025, 1, 10));
        Host.addSpot("beech", 45, 5, 3, date(2024, 11, 10));
        ListSpots list = Host.start();
        ExpandableListView groups = list.findViewById(R.id.listSpotExp);

        // Item 5 groups by first letter regardless of case, so "apple tree" and "Avocado" share
        // "A".
        pickGrouping(list, 5);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("A", head(groups, 0));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("B", head(groups, 1));

        pickGrouping(list, 2);
        // Item 2 gives one group per month, three here.
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        pickGrouping(list, 3);
        // Item 3 groups by year, newest first: 2025 with two spots, then 2024.
        assertEquals("2025", head(groups, 0));
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("2024", head(groups, 1));
    }
}
