/*
 * Runs the app from its splash screen on Robolectric through one JUnit test and prints what the
 * list screen shows. It prints the app title, then the welcome text when it is visible. It then
 * prints either each group header of the expandable list with its spot titles indented below, or
 * the flat list's titles. main runs that test through JUnitCore so it can be launched as a
 * program, and the test relies on Host to prepare the phone and follow Splash to ListSpots.
 */
package com.solverel.mygpssecrets;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -B -q test-compile exec:exec@start): runs the app on Robolectric, the host
 * here, from its launcher activity Splash, and prints what the list screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The exit status is 0 when the test passed and 1 otherwise, with each failure's stack trace
     * on standard error, so a caller can tell the outcome from the exit code alone.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Grants the permissions and features and adds the compass sensors before any screen
        // starts.
        Host.setUpPhone(true);
        ListSpots list = Host.start();
        System.out.println(Host.text(list, R.id.tApp));
        if (list.findViewById(R.id.tWelcome).getVisibility() == View.VISIBLE) {
            System.out.println(Host.text(list, R.id.tWelcome));
        }
        ExpandableListView groups = list.findViewById(R.id.listSpotExp);
        if (groups.getVisibility() == View.VISIBLE) {
            ExpandableListAdapter adapter = groups.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                // Builds a fresh header view from the adapter, passing null as the view to
                // recycle, rather than reading the one on screen.
                View head = adapter.getGroupView(g, false, null, groups);
                System.out.println("[" + ((TextView) head.findViewById(R.id.tTitle)).getText() + "]");
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    System.out.println("  " + ((Spot) adapter.getChild(g, c)).title);
                }
            }
        }
        // Prints the titles held in the static SpotStore.spots list rather than reading the rows
        // of the flat list.
        if (list.findViewById(R.id.listSpot).getVisibility() == View.VISIBLE) {
            for (Spot spot : SpotStore.spots) {
                System.out.println("  " + spot.title);
            }
        }
    }
}
