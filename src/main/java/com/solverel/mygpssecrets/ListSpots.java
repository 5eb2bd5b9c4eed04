/*
 * Shows the saved spots from the shared SpotStore, either as one flat list or as groups in an
 * expandable list, depending on a sort mode stored in shared preferences under "GROUP". onStart
 * calls refreshList, which reloads the store when it is empty or was loaded with another mode,
 * then builds the adapters; buildGroups splits the sorted spots into runs that share a key.
 * Tapping a spot saves LAST_SPOT, LAST_GROUP and LAST_POSITION and then opens Find, and the next
 * onStart reads them back to reopen and scroll to that spot. onCreate also starts a chain of
 * runtime permission requests that onRequestPermissionsResult carries on.
 */
package com.solverel.mygpssecrets;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListSpots extends Activity {

    private ListView spotList;
    private ExpandableListView groupList;
    private SpotListAdapter adapter;
    /**
     * Set by the permission chain: true once the matching permission is held or granted, false
     * when it is denied or the dialog is cancelled.
     */
    private boolean cameraPermission = false, locationPermission = false, storagePermission = false;
    /**
     * Starts as DATE_DAY but is replaced in onCreate by the mode stored under "GROUP", and later
     * by the ordering dialog.
     */
    private SpotStore.SortMode sortMode = SpotStore.SortMode.DATE_DAY;
    /**
     * Group keys in display order; the index in this list is the group position the expandable
     * adapter and click handler use.
     */
    private ArrayList<String> groupKeys;
    private HashMap<String, ArrayList<Spot>> groupedSpots;
    /**
     * Number of groups built by buildGroups; onStart uses it to expand every group when EXPAND is
     * set.
     */
    private int groupCount = 0;
    private AdView adView = null;

    /**
     * fromCode picks where the chain starts: 125 checks camera, location, then storage; 126 skips
     * camera; 127 checks only storage; 128, which arrives after the storage answer, matches no
     * check and ends the chain.
     */
    private void requestPermissions(int fromCode) {

        // Only a fresh start at 125 clears all three flags, so a later step never erases a result
        // that an earlier step recorded.
        if (fromCode == 125) {
            cameraPermission = false;
            locationPermission = false;
            storagePermission = false;
        }
        if (fromCode <= 125 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Each missing permission is requested separately with its own request code; the
            // answers arrive in onRequestPermissionsResult, which tells them apart by these codes.
            // Only one request may be in flight, so this returns after asking, and
            // onRequestPermissionsResult goes on from the next code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 125);
            return;
        } else if (fromCode <= 125) {
            // Already granted: record it and go on to the next check without showing a dialog.
            cameraPermission = true;
        }
        if (fromCode <= 126 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 126);
            return;
        } else if (fromCode <= 126) {
            locationPermission = true;
        }
        // Storage is the last step, so nothing follows this request and no return is needed.
        if (fromCode <= 127 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 127);
        } else if (fromCode <= 127) {
            storagePermission = true;
        }
    }

    /**
     * Used in flat-list mode; it stores the first visible row rather than the tapped row, so
     * onStart's setSelection brings back the same scroll position.
     */
    private void saveLastSpot(int spotId) {

        SharedPreferences sp = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("LAST_SPOT", spotId);
        ed.putInt("LAST_POSITION", spotList.getFirstVisiblePosition());
        // commit writes synchronously, so the values are stored before Find starts.
        ed.commit();
        openFind(spotId);
    }

    /**
     * Used in grouped mode; here LAST_POSITION is the child index inside group groupPos, not a row
     * of the flat list.
     */
    private void saveLastSpotGroup(int spotId, int groupPos, int spotPos) {

        SharedPreferences sp = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("LAST_SPOT", spotId);
        ed.putInt("LAST_GROUP", groupPos);
        ed.putInt("LAST_POSITION", spotPos);
        ed.apply();
        openFind(spotId);
    }

    private void refreshList() {

        // SpotStore.sortMode is compared with this screen's mode, so a change made in the ordering
        // dialog forces a reload in the new order.
        if (SpotStore.spots == null || SpotStore.spots.size() == 0 || sortMode != SpotStore.sortMode) { // refresh list first if needed
            SpotStore.loadSpots(this, sortMode);
        }

        // With no spots neither adapter is replaced; onStart then hides both lists and shows the
        // welcome text.
        if (SpotStore.spots.size() > 0) {
            if (sortMode == SpotStore.SortMode.NONE_DATE) {
                spotList.setVisibility(View.VISIBLE);
                adapter = new SpotListAdapter(this, SpotStore.spots);
                spotList.setAdapter(adapter);
                spotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The listener reads the adapter field when the tap happens, so it always
                        // uses the adapter set just above.
                        saveLastSpot(adapter.getSpot(position).spotId);
                    }
                });
                groupList.setVisibility(View.GONE);
            } else {
                spotList.setVisibility(View.GONE);
                groupList.setVisibility(View.VISIBLE);
                buildGroups();
                // This local adapter shadows the field, which holds only the flat-list adapter.
                SpotExpandableAdapter adapter = new SpotExpandableAdapter(this, groupKeys, groupedSpots, sortMode);
                groupList.setAdapter(adapter);
                groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // setItemChecked takes a flat list position, so the group and child
                        // indexes are packed and converted first.
                        long packedPos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                        parent.setItemChecked(parent.getFlatListPosition(packedPos), true);
                        // The spot is found through the group's key and then its child index; the
                        // same two indexes are saved so onStart can expand and select it again.
                        saveLastSpotGroup(groupedSpots.get(groupKeys.get(groupPosition)).get(childPosition).spotId, groupPosition, childPosition);
                        return true;
                    }
                });
            }
        }
    }

    private void openFind(int spotId) {

        final Intent i = new Intent(this, Find.class);
        i.putExtra("SPOT_ID", spotId);
        startActivity(i);
    }

    /**
     * Relies on SpotStore.spots being ordered so that spots with equal keys are next to each
     * other. Example: keys A, A, B give groupKeys [A, B], groupedSpots {A: [s0, s1], B: [s2]} and
     * groupCount 2.
     */
    private void buildGroups() {

        groupKeys = new ArrayList<String>();
        groupedSpots = new HashMap<String, ArrayList<Spot>>();

        ArrayList<Spot> groupSpots = null;

        int n = SpotStore.spots.size();
        String key = "";
        String lastKey = "";
        groupCount = 0;

        for (int i = 0; i < n; i++) {
            Spot spot = SpotStore.spots.get(i);

            switch (sortMode) {
                case ALPHA:
                    // Alphabetical groups use the title's first character in upper case, so "bay"
                    // and "Beach" both go under "B".
                    key = spot.title.substring(0, 1).toUpperCase();
                    break;
                case CATEG:
                    key = spot.categoryId + "";
                    break;
                case CUSTOMGROUP:
                    key = spot.groupId + "";
                    break;
                case DATE_DAY:
                    key = spot.formatDateTime();
                    break;
                case DATE_MONTH:
                    key = spot.formatYearMonth();
                    break;
                case DATE_YEAR:
                    key = spot.formatYear();
                    break;
                default:
                    break;
            }

            // a key different from the previous one starts a new group
            if (i == 0 || !(key.equals(lastKey))) {
                groupKeys.add(key);
                groupCount++;
                // A run is stored only when the next key starts; the first spot has no previous
                // run to store.
                if (i > 0) {
                    groupedSpots.put(lastKey, groupSpots);
                }
                groupSpots = new ArrayList<Spot>();
                lastKey = key;
            }
            groupSpots.add(spot);
        }
        // Stores the last run, which no later key closes; with no spots the map stays empty.
        if (n > 0) {
            groupedSpots.put(lastKey, groupSpots);
        }
    }

    /**
     * Gives the number that is stored under "GROUP" and read back by SpotStore.toSortMode in
     * onCreate; DATE_DAY is 4, the default read there, and NONE_DATE falls to the default branch
     * and gives 0.
     */
    private int sortModeToCode() {

        int group = 0;
        switch (sortMode) {
            case ALPHA:
                group = 6;
                break;
            case CATEG:
                group = 1;
                break;
            case CUSTOMGROUP:
                group = 5;
                break;
            case DATE_DAY:
                group = 4;
                break;
            case DATE_MONTH:
                group = 3;
                break;
            case DATE_YEAR:
                group = 2;
                break;
            default:
                break;
        }
        return group;
    }

    /**
     * Opens Find with NEW set instead of a SPOT_ID.
     */
    public boolean AddNew(View v) {

        Intent i = new Intent(this, Find.class);
        i.putExtra("NEW", true);
        startActivity(i);
        return true;
    }

    public boolean Map_G(View v) {

        Intent i = new Intent(this, MapsActivity.class);
        startActivity(i);
        return true;
    }

    public boolean SelectOrdering(View v) {

        // The order of these labels fixes the meaning of "which" below; it does not match the
        // codes from sortModeToCode.
        String[] s = {getString(R.string.tri_cat), getString(R.string.tri_day), getString(
                R.string.tri_month), getString(R.string.tri_year), getString(R.string.tri_none), getString(R.string.tri_alpha)};

        final AlertDialog.Builder mDia = new AlertDialog.Builder(ListSpots.this).setTitle(getResources().getString(
                R.string.tri_par)).setItems(s, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        sortMode = SpotStore.SortMode.CATEG;
                        break;
                    case 1:
                        sortMode = SpotStore.SortMode.DATE_DAY;
                        break;
                    case 2:
                        sortMode = SpotStore.SortMode.DATE_MONTH;
                        break;
                    case 3:
                        sortMode = SpotStore.SortMode.DATE_YEAR;
                        break;
                    case 4:
                        sortMode = SpotStore.SortMode.NONE_DATE;
                        break;
                    case 5:
                        sortMode = SpotStore.SortMode.ALPHA;
                        break;
                    default:
                        break;
                }

                // Example: choosing the third label (which 2) sets DATE_MONTH; refreshList reloads
                // because the store holds another mode, and code 3 is saved under "GROUP".
                refreshList();
                SharedPreferences sp = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("GROUP", sortModeToCode());
                ed.apply();
            }
        });

        mDia.show();
        return true;
    }

    public boolean Settings(View v) {

        final Intent i = new Intent(ListSpots.this, SettingsActivity.class);
        startActivity(i);
        return true;
    }

    public boolean ShowCompass(View v) {

        final Intent i = new Intent(ListSpots.this, CompassActivity.class);
        startActivity(i);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before Jelly Bean the window's fullscreen flag hides the status bar; later versions use
        // the system UI flag on the decor view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView(); // hide status bar
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.activity_list_spots);
        spotList = (ListView) findViewById(R.id.listSpot);
        groupList = (ExpandableListView) findViewById(R.id.listSpotExp);

        SharedPreferences sp = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
        // Before the user has picked an ordering, code 4 is read.
        sortMode = SpotStore.toSortMode(sp.getInt("GROUP", 4));

        TextView t = (TextView) findViewById(R.id.tApp);
        String s = getString(R.string.app_name);
        try {
            // The version name is appended as small grey HTML; if it cannot be read, the title
            // stays the plain app name.
            s += " <small><font color='#999999'>" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "</font></small>";
        } catch (Exception e) {
        }
        t.setText(Html.fromHtml(s));

        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horiz);
        // After one second the top bar jumps to its right end and then scrolls back to the left
        // over 800 ms.
        scrollView.postDelayed(new Runnable() { // scroll right the top bar (animated)
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
                ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", 0); // scroll to left
                anim.setDuration(800); // milliseconds
                anim.start();
            }
        }, 1000); // after 1 second

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
        // Starts the permission chain at the camera step.
        requestPermissions(125);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The AdView gets destroy, pause and resume calls along with the activity's own lifecycle.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 125:
                // An empty grantResults, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermission = true;
                } else {
                    cameraPermission = false;
                }
                break;
            case 126:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermission = true;
                } else {
                    locationPermission = false;
                }
                break;
            case 127:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermission = true;
                } else {
                    storagePermission = false;
                }
                break;
        }
        // Goes on from the next code; after the storage answer this is 128, which requests
        // nothing.
        requestPermissions(requestCode + 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView t = (TextView) findViewById(R.id.tWelcome);
        // Runs on every start, so spots added or changed in Find show up on return.
        refreshList();
        if (SpotStore.spots.size() == 0) {
            t.setVisibility(View.VISIBLE);
            spotList.setVisibility(View.GONE);
            groupList.setVisibility(View.GONE);
        } else {
            t.setVisibility(View.GONE);
            if (sortMode != SpotStore.SortMode.NONE_DATE) {

                // With EXPAND on, every group is opened and then the last opened spot is expanded
                // and selected.
                if (getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getBoolean("EXPAND", false)) {

                    for (int i = 0; i < groupCount; i++) {
                        try {
                            // Each expansion is wrapped in its own try, so one failure does not
                            // stop the rest.
                            groupList.expandGroup(i);
                        } catch (Exception e) {
                        }
                    }
                    final int group = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt(
                            "LAST_GROUP", 0);
                    final int childPosition = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt(
                            "LAST_POSITION", 0);
                    try {
                        groupList.expandGroup(group);
                        groupList.setSelectedChild(group, childPosition, true);
                    } catch (Exception e) {
                    }
                } else {

                    // With LAST_SPOT still at its default of 0, only the first group is opened.
                    if (getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_SPOT", 0) == 0) {
                        try {
                            groupList.expandGroup(0);
                        } catch (Exception e) {
                        }
                    } else {
                        final int group = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_GROUP", 0);
                        final int childPosition = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_POSITION", 0);
                        try {
                            groupList.expandGroup(group);
                            // A stored group or child index that no longer exists after a reload
                            // is caught here and ignored.
                            groupList.setSelectedChild(group, childPosition, true);
                        } catch (Exception e) {
                        }
                    }
                }

            } else {
                // position on the last viewed spot, if any
                if (getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_SPOT", 0) != 0) {
                    // In flat mode LAST_POSITION is the first visible row saved by saveLastSpot.
                    final int childPosition = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_POSITION", 0);
                    try {
                        spotList.setSelection(childPosition);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
