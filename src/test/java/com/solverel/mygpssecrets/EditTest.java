/*
 * Drives the spot form SaveSpot on Robolectric to check editing, deleting, attaching photos and
 * opening Find for a spot. setUp prepares the phone, clears the SpotStore cache, registers the
 * Media provider under the media store authority and stores one spot created ten minutes earlier.
 * For the camera choice, Media.call keeps the path it is given, and takePhoto reads that path
 * after the capture request to write a JPEG there with picture. For the gallery choice,
 * Media.query answers the picked URI with Media.path. thumbnail then samples the 200x200 file the
 * form writes to check colours and turning, and because the form stores its changes when it
 * pauses, tests call pause before reading the spot back.
 */
package com.solverel.mygpssecrets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/** Jobs 7, 8, 10 and 11: edit, delete, photo, go there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

    /**
     * The host's media provider: scans a file into a content URI, as a phone does for a camera
     * intent's file output, and answers the media query with the file's path.
     */
    public static class Media extends ContentProvider {
        /**
         * Static so tests can read and set it without holding the provider instance that
         * Robolectric.setupContentProvider creates; call sets it, and the gallery test sets it
         * directly before a pick.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Remembers the file path passed as arg and answers with the same fixed content URI
            // under EXTRA_STREAM, whatever the method name is.
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the single DATA column set to the remembered path, whatever the URI,
            // projection or selection; if no path was set the row holds null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Insert, delete and update change nothing: insert returns null and the other two report
         * zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The spot stored by setUp; its id selects the form's spot through the SPOT_ID extra.
     */
    private Spot spot;

    @Before
    public void setUp() {
        Host.setUpPhone(true);
        // Clears the static cached list so that no list kept by an earlier test carries over.
        SpotStore.spots = null;
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Created 600000 ms, ten minutes, before now, past the three-minute window FindTest
        // checks, so the second save below records an update date that the edit test reads.
        spot = Host.addSpot("Ceps", 45.5, 5.25, 1, new Date(System.currentTimeMillis() - 600000));
        spot.altitude = 300;
        spot.accuracy = 4;
        spot.description = "Under the pines";
        // Saved a second time so the altitude, accuracy and description set after addSpot reach
        // the database.
        Host.save(spot);
    }

    /**
     * Builds SaveSpot for the stored spot and runs it through create, start and resume; callers
     * keep the controller to pause or recreate the form later.
     */
    private ActivityController<SaveSpot> form() {
        return Robolectric.buildActivity(SaveSpot.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveSpot.class).putExtra("SPOT_ID", spot.spotId)).setup();
    }

    /** An app of the phone for this action; a viewer declares the images it opens. */
    private static void app(String action, String name) throws Exception {
        // Registers a component with a filter on the action and the default category, so the
        // intents the form sends have an activity to resolve to.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("org.example.host", name);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_VIEW)) filter.addDataType("image/*");
        pm.addIntentFilterForActivity(component, filter);
    }

    /** A 400x200 (or 200x400) picture, red on its left (or top) half, blue on the other. */
    private static void picture(File file, boolean portrait, int orientation) throws Exception {
        // Landscape 400x200 splits at x = 200 and portrait 200x400 at y = 200, so each colour
        // covers exactly 200 pixels across, the side of a thumbnail.
        Bitmap bm = Bitmap.createBitmap(portrait ? 200 : 400, portrait ? 400 : 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bm.getWidth(); x++)
            for (int y = 0; y < bm.getHeight(); y++)
                bm.setPixel(x, y, (portrait ? y : x) < 200 ? Color.RED : Color.BLUE);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The orientation tag is written into the saved JPEG afterwards, since ExifInterface edits
        // an existing file; the thumbnail checks depend on the form applying this angle.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /** Chooses the camera in the form's photo dialog; returns the capture request it sends. */
    private static Intent openCamera(SaveSpot form) {
        Host.tap(form, Host.text(form, R.id.butAddPict));
        // Item 1 of the photo dialog is the camera; the gallery test clicks item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        // The capture request must name an output URI, since the picture is then written at the
        // path Media recorded.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return capture;
    }

    /** Takes a picture through the form's camera choice; returns the file the camera wrote. */
    private static File takePhoto(SaveSpot form, boolean portrait, int orientation) throws Exception {
        Intent capture = openCamera(form);
        // Media.path holds the path the provider was last given while the form prepared the
        // capture.
        File file = new File(Media.path);
        picture(file, portrait, orientation);
        // The result intent is null, so the form can only find the photo through the output it
        // asked for.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        return file;
    }

    /** "r" or "b" for the thumbnail's colour at each of (50, 50), (150, 50), (50, 150). */
    private String thumbnail() {
        // The thumbnail sits in the app's private files under the name SpotUtils gives the spot
        // id.
        Bitmap thumb = BitmapFactory.decodeFile(
                RuntimeEnvironment.getApplication().getFileStreamPath(SpotUtils.imageFileName(spot.spotId)).getPath());
        assertEquals(200, thumb.getWidth());
        assertEquals(200, thumb.getHeight());
        String colours = "";
        // Samples the top-left, top-right and bottom-left quarters: for a landscape photo with no
        // turn the crop keeps red on the left and blue on the right, giving rbr, and a 90-degree
        // turn moves red to the top, giving rrb.
        for (int[] p : new int[][]{{50, 50}, {150, 50}, {50, 150}}) {
            // A red channel above 200 counts as r; anything else, blue included, counts as b.
            colours += Color.red(thumb.getPixel(p[0], p[1])) > 200 ? "r" : "b";
        }
        return colours;
    }

    @Test
    public void editShowsTheSpotAndSavesTheChangesWhenTheScreenPauses() {
        // With DISTANCE off the form uses feet: altitude 300 m shows as 984 ft (300 x 3.28084 =
        // 984.25) and accuracy 4 m as 13 ft (13.1).
        Host.prefs().edit().putBoolean("DISTANCE", false).commit();
        Spot before = Host.findSpot(spot.spotId);
        ActivityController<SaveSpot> controller = form();
        SaveSpot form = controller.get();
        assertEquals("Ceps", Host.text(form, R.id.eTitle));
        assertEquals("Under the pines", Host.text(form, R.id.eDetails));
        assertEquals(Location.convert(45.5, Location.FORMAT_SECONDS), Host.text(form, R.id.tLat));
        assertEquals("984 ft", Host.text(form, R.id.tAlt));
        assertEquals("13 ft", Host.text(form, R.id.tPrec));
        String dates = Host.text(form, R.id.tDate);
        // The update date from setUp's second save comes first and the creation date follows it on
        // the next line.
        assertTrue(dates, dates.startsWith(SpotUtils.formatDateTime(before.dateLastUpdated, true) + " (updated)\n"));
        assertTrue(dates, dates.endsWith(" (created)"));
        Spinner categories = form.findViewById(R.id.spinCat);
        // Position 1 matches the category id 1 given in setUp, just as position 3 below is stored
        // as id 3.
        assertEquals(1, categories.getSelectedItemPosition());

        ((EditText) form.findViewById(R.id.eTitle)).setText(" Big ceps ");
        ((EditText) form.findViewById(R.id.eDetails)).setText("North side");
        categories.setSelection(3);
        // Pausing is what stores the form: the title comes back trimmed and the chosen category is
        // also kept as LAST_CAT, which later default titles read.
        controller.pause();
        Spot edited = Host.findSpot(spot.spotId);
        assertEquals("Big ceps", edited.title);
        assertEquals("North side", edited.description);
        assertEquals(3, edited.categoryId);
        assertEquals(3, Host.prefs().getInt("LAST_CAT", 0));

        controller = form();
        ((EditText) controller.get().findViewById(R.id.eTitle)).setText("  ");
        controller.pause();
        assertEquals("Big ceps", Host.findSpot(spot.spotId).title);

        // SpotStore.spots is set to a non-null list before a pause with no edits, and the check
        // expects it still non-null afterwards; a null would mean the unchanged spot was written
        // again.
        SpotStore.spots = new ArrayList<>();
        form().pause();
        assertNotNull("an unchanged spot was written again", SpotStore.spots);
    }

    @Test
    public void deleteAsksThenRemovesTheSpotAndReturns99() {
        // LAST_SPOT names this spot so the test can check that deleting it removes the key.
        Host.prefs().edit().putInt("LAST_SPOT", spot.spotId).commit();
        ActivityController<SaveSpot> controller = form();
        SaveSpot form = controller.get();
        Host.tap(form, "Delete");
        // The negative button cancels: the spot is still found and the form stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(spot.spotId, Host.findSpot(spot.spotId).spotId);
        assertFalse(form.isFinishing());

        Host.tap(form, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // A spot that is not found comes back from findSpot with id 0 rather than null, which
        // these checks rely on.
        assertEquals(0, Host.findSpot(spot.spotId).spotId);
        assertFalse(Host.prefs().contains("LAST_SPOT"));
        assertEquals(99, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        // Pausing after the delete must not store the spot again, as the next check confirms.
        controller.pause();
        assertEquals(0, Host.findSpot(spot.spotId).spotId);
        // With the only spot gone, the list screen shows its welcome text again.
        assertEquals(View.VISIBLE, Host.start().findViewById(R.id.tWelcome).getVisibility());
    }

    @Test
    public void aCameraPhotoBecomesAnUprightSquareThumbnailShownEverywhere() throws Exception {
        // Installs a camera and an image viewer so that the capture and view intents have apps to
        // go to.
        app(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
        app(Intent.ACTION_VIEW, "Viewer");
        ActivityController<SaveSpot> controller = form();
        SaveSpot form = controller.get();
        // A phone refuses file:// addresses handed to other apps when the target is 24 or higher.
        boolean phoneRule = form.getApplicationInfo().targetSdkVersion >= 24;
        // Reflection reaches StrictMode's hidden switch, and the finally block turns it back off
        // so that later tests are not affected.
        if (phoneRule) StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        File photo;
        try {
            photo = takePhoto(form, false, ExifInterface.ORIENTATION_ROTATE_90);
            // Tapping the picture opens it in the viewer, checked below through the next started
            // activity.
            form.findViewById(R.id.imPict).performClick();
        } finally {
            if (phoneRule) StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        }
        // rrb: the 90-degree EXIF turn moved the red left half to the top.
        assertEquals("rrb", thumbnail());
        assertEquals(form.getString(R.string.change_pict), Host.text(form, R.id.butAddPict));
        assertTrue(((ImageView) form.findViewById(R.id.imPict)).getDrawable() instanceof BitmapDrawable);

        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        controller.pause();
        // The spot keeps the full photo's path, while the thumbnail lives in the app's files.
        assertEquals(photo.getPath(), Host.findSpot(spot.spotId).photoName);

        ExpandableListView groups = Host.start().findViewById(R.id.listSpotExp);
        // The first child of the first group is this spot, the only one stored, and its row shows
        // the im2 view once a photo is attached.
        View row = groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups);
        assertEquals(View.VISIBLE, row.findViewById(R.id.im2).getVisibility());
        Intent intent = new Intent(form, Find.class).putExtra("SPOT_ID", spot.spotId);
        Find find = Robolectric.buildActivity(Find.class, intent).setup().get();
        assertEquals(View.VISIBLE, find.findViewById(R.id.im2).getVisibility());
        Host.tap(find, "Details");
        // The details dialog from Find shows the thumbnail as a bitmap in im1.
        ImageView dialogImage = ShadowDialog.getLatestDialog().findViewById(R.id.im1);
        assertTrue(dialogImage.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRecreatedFormKeepsItsNewSpotAndThePhotoTakenMeanwhile() throws Exception {
        app(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
        // A form opened with a fix and no SPOT_ID makes a new spot.
        Intent fix = new Intent(RuntimeEnvironment.getApplication(), SaveSpot.class).putExtra("LAT", 46.0)
                .putExtra("LNG", 6.0).putExtra("ALT", 100).putExtra("ACC", 4f);
        ActivityController<SaveSpot> controller = Robolectric.buildActivity(SaveSpot.class, fix).setup();
        Intent capture = openCamera(controller.get());

        // Recreating the form while the camera is out must not store a second new spot: id spotId
        // + 2 is not found, and after the photo arrives and the form pauses, the new spot is
        // spotId + 1 with the photo's path.
        SaveSpot form = controller.recreate().get();
        assertEquals(0, Host.findSpot(spot.spotId + 2).spotId);
        picture(new File(Media.path), false, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        controller.pause();
        Spot created = Host.findSpot(spot.spotId + 1);
        assertEquals(46.0, created.latitude, 0);
        assertEquals(Media.path, created.photoName);
    }

    @Test
    public void aGalleryPickIsReadThroughTheMediaProviderAndACancelledPickChangesNothing() throws Exception {
        // A portrait picture in the cache, with Media.path pointing at it, so the media query for
        // the picked URI returns this file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        picture(photo, true, ExifInterface.ORIENTATION_NORMAL);
        Media.path = photo.getPath();
        ActivityController<SaveSpot> controller = form();
        SaveSpot form = controller.get();

        Host.tap(form, "Add a photo");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A cancelled pick writes no thumbnail file.
        shadowOf(form).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath(SpotUtils.imageFileName(spot.spotId)).exists());

        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("rrb", thumbnail());
        controller.pause();
        assertEquals(photo.getPath(), Host.findSpot(spot.spotId).photoName);
    }

    @Test
    public void thumbnailsAreCentredCropsTurnedByTheExifAngle() throws Exception {
        app(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
        SaveSpot form = form().get();
        // Each photo replaces the thumbnail of the same spot, so the checks run in order on one
        // form; the landscape crop keeps x 100 to 299, so sample x 50 falls on red (original 150)
        // and x 150 on blue (250), giving rbr, a 180-degree turn swaps the halves to brb, and 270
        // puts red at the bottom, giving bbr.
        takePhoto(form, false, ExifInterface.ORIENTATION_NORMAL);
        assertEquals("rbr", thumbnail());
        takePhoto(form, false, ExifInterface.ORIENTATION_ROTATE_180);
        assertEquals("brb", thumbnail());
        takePhoto(form, false, ExifInterface.ORIENTATION_ROTATE_270);
        assertEquals("bbr", thumbnail());
        takePhoto(form, true, ExifInterface.ORIENTATION_NORMAL);
        assertEquals("rrb", thumbnail());
    }

    @Test
    public void goThereOpensFindForTheSpotAndClosesTheForm() {
        SaveSpot form = form().get();
        // Go there finishes the form and starts Find with the spot's id.
        Host.tap(form, "Go there");
        assertTrue(form.isFinishing());
        assertEquals(spot.spotId, Host.next(form, Find.class).getIntent().getIntExtra("SPOT_ID", 0));
    }
}
