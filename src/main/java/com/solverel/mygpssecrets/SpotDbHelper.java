/*
 * Owns the SQLite database that stores spots: it creates the spot table, migrates older schema
 * versions and maps rows to Spot objects and back. findSpot and querySpots share the same column
 * list, and their cursor indexes depend on that order. saveSpot skips unchanged spots, stamps an
 * update time on later edits, replaces the whole row and clears the SpotStore cache. queryForInt
 * runs any scalar query, for example the next-id query in Spot.setDefaultTitle.
 */
package com.solverel.mygpssecrets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class SpotDbHelper extends SQLiteOpenHelper {

    private final Context context;
    private String publicKey = "YOUR_LICENSE_PUBLIC_KEY";

    SpotDbHelper(Context context) {
        // Database version 3; raising it runs onUpgrade on existing installs, and onCreate must
        // keep matching the latest schema.
        super(context, "MyNatureDB.db", null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the full current schema directly, so a fresh install never passes through
        // onUpgrade.
        db.execSQL("CREATE TABLE spot ("

                + "  spot_id          INTEGER PRIMARY KEY, "

                + "  lat              REAL, "
                + "  lng              REAL, "
                + "  alt              INTEGER, "
                + "  acc              REAL, "
                + "  dtCreated        TEXT, "
                + "  dtLastUpd        TEXT, "
                + "  title            TEXT, "
                + "  desc             TEXT, "
                + "  photo            TEXT, "
                + "  cat_id           INTEGER, "

                + "  group_id         INTEGER, "
                + "  origin_id        INTEGER "

                + "  )");
    }

    /**
     * Steps are cumulative: a version 1 database gets both acc and group_id, while a version 2
     * database gets only group_id.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE spot ADD acc REAL");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE spot ADD group_id INTEGER");
            // Existing rows get group 1, the same default a new Spot carries.
            db.execSQL("UPDATE spot SET group_id=1 WHERE group_id IS NULL");
        }
    }

    /**
     * Returns a default Spot with spotId 0 when no row matches, so callers cannot tell "absent"
     * from "empty" by a null check.
     */
    Spot findSpot(int id) {
        String query = "SELECT spot_id, lat, lng, alt, dtCreated, dtLastUpd, title, desc, photo, cat_id, origin_id, acc, group_id FROM spot WHERE spot_id=" + id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        Spot s = new Spot();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                s = new Spot();
                s.spotId = cursor.getInt(0);
                s.latitude = cursor.getDouble(1);
                s.longitude = cursor.getDouble(2);
                s.altitude = cursor.getInt(3);
                s.dateCreated = SpotUtils.parseDate(cursor.getString(4));
                s.dateLastUpdated = SpotUtils.parseDate(cursor.getString(5));
                s.title = cursor.getString(6);
                // NULL text columns become "" so later equals comparisons in saveSpot work on
                // description and photo.
                s.description = cursor.getString(7) == null ? "" : cursor.getString(7);
                s.photoName = cursor.getString(8) == null ? "" : cursor.getString(8);
                s.categoryId = (byte) cursor.getInt(9);
                s.originId = (byte) cursor.getInt(10);
                // Accuracy is read with getFloat, so it holds float precision rather than the
                // double stored.
                s.accuracy = cursor.getFloat(11);
                s.groupId = cursor.getInt(12);
            }
            cursor.close();
        }
        return s;
    }

    /**
     * The argument is appended after "FROM spot" and so must be a complete clause such as an ORDER
     * BY or WHERE. An empty string sorts by the latest date, update first, then creation.
     */
    ArrayList<Spot> querySpots(String sql) {
        ArrayList<Spot> result = new ArrayList<>();
        String query = "SELECT spot_id, lat, lng, alt, dtCreated, dtLastUpd, title, desc, photo, cat_id, origin_id, acc, group_id FROM spot ";

        if (sql.equals("")) {
            sql = " ORDER BY ifnull(dtLastUpd, dtCreated) DESC";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // Concatenated directly into the SQL text, with no bound arguments.
        query += sql;


        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Spot s = new Spot();

                    s.spotId = cursor.getInt(0);
                    s.latitude = cursor.getDouble(1);
                    s.longitude = cursor.getDouble(2);
                    s.altitude = cursor.getInt(3);
                    s.dateCreated = SpotUtils.parseDate(cursor.getString(4));
                    s.dateLastUpdated = SpotUtils.parseDate(cursor.getString(5));
                    s.title = cursor.getString(6);
                    s.description = cursor.getString(7) == null ? "" : cursor.getString(7);
                    s.photoName = cursor.getString(8) == null ? "" : cursor.getString(8);

                    s.categoryId = (byte) cursor.getInt(9);
                    s.originId = (byte) cursor.getInt(10);
                    s.accuracy = cursor.getFloat(11);
                    s.groupId = cursor.getInt(12);

                    result.add(s);


                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * For an existing id, the stored row is reloaded and compared field by field. Nothing is
     * written when all compared fields match; dates are not compared.
     */
    void saveSpot(Spot s) {

        boolean modif = true;

        if (s.spotId != 0) {
            Spot sref = findSpot(s.spotId);
            // check if the spot had been modified

            if (sref.title.equals(s.title) && sref.description.equals(s.description)
                    && sref.categoryId == s.categoryId && sref.groupId == s.groupId
                    && sref.originId == s.originId
                    && sref.latitude == s.latitude && sref.longitude == s.longitude
                    && sref.altitude == s.altitude && sref.accuracy == s.accuracy
                    && sref.photoName.equals(s.photoName)) {
                modif = false;
            }
        }


        if (modif) {

            ContentValues values = new ContentValues();

            if (s.spotId != 0) {
                values.put("spot_id", s.spotId);

                // Whole minutes, truncated, so 3 minutes 59 seconds still counts as 3, and an edit
                // needs at least 4 minutes since creation to set an update time.
                if (SpotUtils.minutesSince(s.dateCreated) > 3) // more than 3 minutes after creation
                {
                    String sDtLastUpd = SpotUtils.formatStorageDate(null);  // null = now

                    values.put("dtLastUpd", sDtLastUpd);
                }
            }

            // dtCreated is rewritten on every save because REPLACE deletes the old row and inserts
            // a fresh one; any column left out here becomes NULL, including a previous dtLastUpd.
            String sDtCreated = SpotUtils.formatStorageDate(s.dateCreated);

            values.put("dtCreated", sDtCreated);

            values.put("lat", s.latitude);
            values.put("lng", s.longitude);
            values.put("alt", s.altitude);
            values.put("acc", s.accuracy);
            values.put("title", s.title);
            values.put("desc", s.description);
            values.put("cat_id", s.categoryId);
            values.put("origin_id", s.originId);
            values.put("group_id", s.groupId);
            values.put("photo", s.photoName);


            SQLiteDatabase db = this.getWritableDatabase();
            // With no spot_id in the values, SQLite assigns a new rowid and returns it; with an
            // id, the matching row is replaced.
            long id_row = db.insertWithOnConflict("spot", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (s.spotId == 0) {
                s.spotId = (int) id_row;
            }
            db.close();

            // Forces SpotStore.loadSpots to be called again before indexOfSpot or the cached list
            // is used.
            SpotStore.spots = null; // invalidate the cached list
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when there is no row or the value
     * is NULL.
     */
    int queryForInt(String sql) {
        int result = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        db.close();

        return result;
    }
}
