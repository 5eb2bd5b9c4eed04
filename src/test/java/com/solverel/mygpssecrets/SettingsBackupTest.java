/*
 * Robolectric tests of the settings screen and of backup and restore through BackupManager.
 * Settings changes are checked in shared preferences after pause and in the spot a later SaveSpot
 * stores. A backup writes one XML file under a folder of external storage. Restore reads such a
 * file back, chosen in FileChooserActivity or passed by path. Both report through a result dialog
 * that shows up later, so awaitDialog polls for it. Spots are read and deleted directly through
 * SpotDbHelper and compared field by field with fields().
 */
package com.solverel.mygpssecrets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 15-17: settings, backup, restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    /**
     * Thumbnail bytes written to the spot's private image file; a full backup must carry them
     * Base64-encoded and restore must write them back unchanged.
     */
    private static final byte[] THUMB = {-1, -40, 7, 42, 0, -112, 3, 1, -1, -39};
    /**
     * Content of the full-size photo, compared byte for byte with its copy in the backup folder.
     */
    private static final byte[] PHOTO = "photo".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() {
        Host.setUpPhone(true);
        SpotStore.spots = null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private static ActivityController<SettingsActivity> openSettings() {
        ListSpots list = Host.start();
        Host.tap(list, "Settings");
        return Host.nextController(list, SettingsActivity.class);
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static AlertDialog awaitDialog(int title) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; each round idles the main looper so a
        // posted result can show, and only a showing dialog with the wanted title counts.
        for (int i = 0; i < 250; i++) {
            Host.idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && str(title).equals(String.valueOf(shadowOf(d).getTitle()))) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + str(title));
    }

    private static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), str(R.string.backup_dir));
    }

    private static File backupFile() {
        // Exactly one XML file must exist, so each test runs at most one backup; its name is
        // backup_prefix, then digits in the form dddd-dd-dd_dd_dd_dd, then .xml.
        File[] files = backupDir().listFiles((d, n) -> n.endsWith(".xml"));
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches(str(R.string.backup_prefix) + "\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.xml"));
        return files[0];
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static File write(String name, String text) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static File thumbFile(int spotId) {
        // Path in app-private storage of the thumbnail for a spot id, named by
        // SpotUtils.imageFileName.
        return app().getFileStreamPath(SpotUtils.imageFileName(spotId));
    }

    /** Edited a day after its creation, so it has a dtLastUpd too. */
    private static Spot richSpot() throws IOException {
        Spot s = Host.addSpot("Ceps", 45.123456, 5.654321, 1, new Date(System.currentTimeMillis() - 86400000L));
        // A real file under DCIM, so a full backup has a photo to copy.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), PHOTO);
        try (FileOutputStream out = app().openFileOutput(SpotUtils.imageFileName(s.spotId), Context.MODE_PRIVATE)) {
            out.write(THUMB);
        }
        s.photoName = photo.getPath();
        s.description = "Under the beech";
        s.altitude = 412;
        s.accuracy = 3.5;
        s.groupId = 2;
        s.originId = 1;
        // Returns the spot as read back after saving, so later comparisons see what the database
        // holds.
        return Host.findSpot(Host.save(s).spotId);
    }

    private static List<Spot> spotsById() {
        SpotDbHelper db = new SpotDbHelper(app());
        // Ordered by id, so restored spots, which get new ids, come after the ones that stayed.
        List<Spot> spots = db.querySpots(" ORDER BY spot_id");
        db.close();
        return spots;
    }

    private static void deleteSpots(int... ids) {
        SpotDbHelper db = new SpotDbHelper(app());
        // Removes rows directly from the spot table.
        for (int id : ids) db.getWritableDatabase().delete("spot", "spot_id=" + id, null);
        db.close();
    }

    private static String fields(Spot s) {
        // Joins every stored field except the id, so a restored spot with a new id can still equal
        // the original.
        return s.title + "|" + s.latitude + "|" + s.longitude + "|" + s.altitude + "|" + s.accuracy + "|" + s.categoryId
                + "|" + s.groupId + "|" + s.originId + "|" + s.description + "|" + s.dateCreated + "|"
                + s.dateLastUpdated + "|" + s.photoName;
    }

    private static View row(ListView lv, int pos) {
        // Builds each row from the adapter rather than from the screen, so every row can be read
        // whether or not it is laid out.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static List<String> rows(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) row(lv, i).findViewById(R.id.tName)).getText().toString());
        return names;
    }

    private static boolean highlighted(ListView lv, int pos) {
        View v = row(lv, pos);
        // A row counts as highlighted only when its background is a ColorDrawable of exactly this
        // colour; any other background, or none, counts as plain.
        return v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == 0x88aaffaa;
    }

    @Test
    public void settingsAreStoredOnPauseAndShapeTheNextNewSpot() {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        // Defaults on a fresh install: lists collapsed, category and title automatic with their
        // custom inputs hidden, and the first distance and coordinate options chosen.
        assertFalse(checked(settings, R.id.swExp));
        assertTrue(checked(settings, R.id.chkCatAuto));
        assertTrue(checked(settings, R.id.chkTitAuto));
        assertEquals(View.GONE, shown(settings, R.id.spin1));
        assertEquals(View.GONE, shown(settings, R.id.linTitle));
        assertTrue(checked(settings, R.id.radDist1));
        assertTrue(checked(settings, R.id.radCoord1));

        // Unchecking both automatic boxes reveals the category spinner and the custom title row.
        Host.tap(settings, str(R.string.cat_auto));
        Host.tap(settings, str(R.string.title_auto));
        assertEquals(View.VISIBLE, shown(settings, R.id.spin1));
        assertEquals(View.VISIBLE, shown(settings, R.id.linTitle));
        ((Spinner) settings.findViewById(R.id.spin1)).setSelection(3);
        ((TextView) settings.findViewById(R.id.tCustomTitle)).setText("Cairn");
        Host.tap(settings, str(R.string.imperial));
        Host.tap(settings, str(R.string.decimal));
        Host.tap(settings, str(R.string.expand_all));
        // Values are written on pause, so the preferences are checked only after it.
        controller.pause();

        assertTrue(Host.prefs().getBoolean("EXPAND", false));
        assertEquals(3, Host.prefs().getInt("LOC_CAT", -1));
        assertEquals("Cairn", Host.prefs().getString("LOC_TITLE", ""));
        assertFalse(Host.prefs().getBoolean("DISTANCE", true));
        assertFalse(Host.prefs().getBoolean("COORDS", true));

        // A fix passed as extras; SaveSpot stores a spot straight away, read back below as spot 1.
        Intent fix = new Intent(app(), SaveSpot.class).putExtra("LAT", 45.5).putExtra("LNG", 5.25)
                .putExtra("ALT", 100).putExtra("ACC", 4f);
        SaveSpot save = Robolectric.buildActivity(SaveSpot.class, fix).setup().get();
        Spot stored = Host.findSpot(1);
        // The custom title gets a number appended, and the category is spinner position 3 as saved
        // in LOC_CAT.
        assertEquals("Cairn 1", stored.title);
        assertEquals(3, stored.categoryId);
        // In imperial units, 100 m at about 3.28 ft per metre shows as 328 ft; decimal coordinates
        // show 45.5 as it is.
        assertEquals("328 ft", Host.text(save, R.id.tAlt));
        assertEquals("45.5", Host.text(save, R.id.tLat));
    }

    @Test
    public void backupNeedsSpotsThenWritesEverySpotAndFullCopiesThePhotos() throws Exception {
        SettingsActivity settings = openSettings().get();
        Host.tap(settings, str(R.string.backup));
        // With no spots, backup only shows the backup_nothing message.
        assertEquals(str(R.string.backup_nothing), message(ShadowAlertDialog.getLatestAlertDialog()));

        Host.addSpot("Old oak", 45, 5, 3, new Date());
        Spot ceps = richSpot();
        Host.tap(settings, str(R.string.backup));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the mode choice gives a full backup, as the root element's backup attribute
        // shows below.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog result = awaitDialog(R.string.backup_result);
        File file = backupFile();
        assertEquals(str(R.string.backup_ok) + "\n" + str(R.string.backup_info) + file.getPath(), message(result));
        String xml = read(file);
        assertTrue(xml.contains("<spots backup=\"full\">"));
        // Splitting on "<spot>" with limit -1 yields one more piece than there are occurrences, so
        // 3 means exactly two spots.
        assertEquals(3, xml.split("<spot>", -1).length);
        assertTrue(xml.contains("<title>Old oak</title>"));
        assertTrue(xml.contains("<title>Ceps</title>"));
        assertTrue(xml.contains("<photo>" + ceps.photoName + "</photo>"));
        // Full mode embeds the thumbnail as Base64 in CDATA and copies the photo itself into the
        // backup folder under its own file name.
        assertTrue(xml.contains("<pdata><![CDATA[" + Base64.encodeToString(THUMB, Base64.DEFAULT) + "]]></pdata>"));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(backupDir(), "IMG_1.jpg").toPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted external storage, backup returns the resto_no_storage message.
        assertEquals(str(R.string.resto_no_storage), new BackupManager(app()).backup(BackupManager.BackupMode.NORMAL));
    }

    @Test
    public void aBackupEndingOnceTheScreenIsGoneShowsNoDialog() throws Exception {
        Host.addSpot("Old oak", 45, 5, 3, new Date());
        ActivityController<SettingsActivity> controller = openSettings();
        Host.tap(controller.get(), str(R.string.backup));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();
        // Waits up to about five seconds, while the main looper stays idle, for the backup work to
        // post its end; idling then runs that with the activity already destroyed.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        Host.idle();
        // The file is still written; only the result dialog is missing.
        backupFile();
        assertNotEquals(str(R.string.backup_result), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void restorePicksABackupInTheChooserAndInsertsEverySpotAgain() throws Exception {
        Spot ceps = richSpot();
        Spot oak = Host.findSpot(Host.addSpot("Old oak", 44.5, 4.25, 0, new Date()).spotId);
        new BackupManager(app()).backup(BackupManager.BackupMode.FULL);
        File backup = backupFile();
        // Kept is added after the backup, so the file lacks it, and it must still be there after
        // the restore.
        Host.addSpot("Kept", 46, 6, 2, new Date());
        deleteSpots(ceps.spotId, oak.spotId);
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        // A plain text file and an empty folder test what the chooser lists.
        write("notes.txt", "not a backup");

        SettingsActivity settings = openSettings().get();
        Host.tap(settings, str(R.string.restore));
        ActivityController<FileChooserActivity> run = Host.nextController(settings, FileChooserActivity.class);
        FileChooserActivity chooser = run.get();
        ListView lv = chooser.findViewById(R.id.listView);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Host.text(chooser, R.id.tCurDir));
        // The chooser starts at the storage root with ".." first; folders are listed, even the
        // empty Music, but notes.txt is not.
        assertEquals(List.of("..", "DCIM", str(R.string.backup_dir), "Music"), rows(lv));
        assertFalse(highlighted(lv, 1));
        // Of the folders, only the one holding backups is highlighted.
        assertTrue(highlighted(lv, 2));

        // Tapping a folder row enters it; tapping the XML row then finishes the chooser with its
        // path in the PATH extra.
        lv.performItemClick(row(lv, 2), 2, 2);
        assertEquals(backupDir().getPath(), Host.text(chooser, R.id.tCurDir));
        assertEquals(List.of("..", backup.getName()), rows(lv));
        assertTrue(highlighted(lv, 1));
        lv.performItemClick(row(lv, 1), 1, 1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent data = shadowOf(chooser).getResultIntent();
        assertEquals(backup.getPath(), data.getStringExtra("PATH"));

        // Hands the chooser's result to the settings screen, which asks for confirmation naming
        // the chosen file.
        shadowOf(settings).receiveResult(run.getIntent(), Activity.RESULT_OK, data);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(str(R.string.resto_mess), backup.getPath()), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog result = awaitDialog(R.string.resto_result);
        // The info line counts the two restored spots.
        assertEquals(str(R.string.resto_ok) + "\n" + String.format(str(R.string.resto_info), "2"), message(result));
        List<Spot> spots = spotsById();
        assertEquals(3, spots.size());
        Spot newCeps = spots.get(1);
        Spot newOak = spots.get(2);
        // Restored spots are inserted as new rows with ids above 3 instead of reusing their old
        // ids.
        assertTrue(newCeps.spotId > 3 && newOak.spotId > 3);
        // After restore the photo path points at the copy in the backup folder, not at the
        // original under DCIM.
        ceps.photoName = new File(backupDir(), "IMG_1.jpg").getAbsolutePath();
        assertEquals(fields(ceps), fields(newCeps));
        assertEquals(fields(oak), fields(newOak));
        assertArrayEquals(THUMB, Files.readAllBytes(thumbFile(newCeps.spotId).toPath()));
        // The oak had no thumbnail, so none is created for its copy.
        assertFalse(thumbFile(newOak.spotId).exists());
    }

    @Test
    public void optionalFieldsAreLeftOutAndRestoreToTheirDefaults() throws Exception {
        Spot plain = Host.findSpot(Host.addSpot("Plain", 45, 5, 0, new Date()).spotId);
        BackupManager manager = new BackupManager(app());
        manager.backup(BackupManager.BackupMode.NORMAL);
        File backup = backupFile();
        String xml = read(backup);
        assertTrue(xml.contains("<title>Plain</title>"));
        // Plain has category 0 and no group, origin, update date, description or photo, so a
        // normal backup leaves all those tags out.
        for (String tag : new String[]{"cat_id", "group_id", "origin_id", "dtLastUpd", "desc", "photo", "pdata"})
            assertFalse(tag, xml.contains("<" + tag + ">"));

        deleteSpots(plain.spotId);
        // restore returns its message; the second line counts one restored spot, and the missing
        // fields come back with the values they had.
        assertEquals(String.format(str(R.string.resto_info), "1"), manager.restore(backup.getPath()).split("\n")[1]);
        assertEquals(fields(plain), fields(spotsById().get(0)));
    }

    @Test
    public void aFileWithoutSpotListIsEmptyAndABrokenOneFails() throws Exception {
        BackupManager manager = new BackupManager(app());
        File other = write("other.xml", "<?xml version='1.0'?><settings><expand>true</expand></settings>");
        // XML without a spot list restores nothing and reports resto_empty.
        assertEquals(str(R.string.resto_empty), manager.restore(other.getPath()));
        // The file is cut off inside the second spot; even though the first spot is complete, the
        // failure leaves no spots in the database.
        File broken = write("broken.xml", "<spots backup=\"normal\"><spot><title>A</title></spot><spot><lat>4");
        assertEquals(str(R.string.resto_failed), manager.restore(broken.getPath()));
        assertEquals(0, spotsById().size());
    }
}
