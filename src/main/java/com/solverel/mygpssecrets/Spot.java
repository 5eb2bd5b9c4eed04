/*
 * Holds one saved location in memory: position, altitude, accuracy, category, title, description,
 * dates, photo name, origin and group. SpotDbHelper fills these fields from the spot table and
 * writes them back. The format methods turn them into display text, using the last update date
 * when there is one and the creation date otherwise. Shared preferences supply the category and
 * default title of a new spot, and its photo is read from a private app file named after the spot
 * id.
 */
package com.solverel.mygpssecrets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Spot {

    /**
     * Zero means the spot has no row yet; SpotDbHelper.saveSpot then inserts it and writes the new
     * row id back here.
     */
    int spotId = 0;
    double latitude = 0;
    double longitude = 0;
    int altitude = 0;
    double accuracy = 0;
    /**
     * Index into the parallel category arrays of SpotStore, which hold 18 entries, so valid values
     * are 0 to 17.
     */
    byte categoryId = 0;
    String title = "";
    String description = "";
    /**
     * Creation time is taken when the object is built; findSpot and querySpots overwrite it with
     * the stored value.
     */
    Date dateCreated = Calendar.getInstance().getTime();
    /**
     * Stays null until saveSpot records an update; getEffectiveDate falls back to dateCreated
     * while it is null.
     */
    Date dateLastUpdated = null;

    String photoName = "";
    byte originId = 0;
    int groupId = 1; //1 = default

    Spot() {
    }

    private Date getEffectiveDate() {
        return (dateLastUpdated == null) ? dateCreated : dateLastUpdated;
    }

    /**
     * Medium date plus short time, taken from the effective date.
     */
    String formatDate() {
        return (dateLastUpdated == null) ? SpotUtils.formatDateTime(dateCreated, true) : SpotUtils.formatDateTime(dateLastUpdated, true);
    }

    String formatYear() {
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
        return sdfYear.format(getEffectiveDate());
    }

    String formatYearMonth() {
        SimpleDateFormat sdfYearMonth = new SimpleDateFormat("yyyy MMMM");
        return sdfYearMonth.format(getEffectiveDate());
    }

    /**
     * Medium date only, with no time, unlike formatDate.
     */
    String formatDateTime() {
        return SpotUtils.formatDateTime(getEffectiveDate(), false);
    }

    /**
     * Builds HTML with <br/> separators for Html.fromHtml. Accuracy is truncated to whole metres
     * for the distance text but rated as a float, so 4.7 m shows "4 m" with the "Medium" rating.
     */
    String formatDetails(Context context, boolean dms, boolean metric) {
        StringBuilder sb = new StringBuilder();
        sb.append("Lat: ");
        sb.append(SpotUtils.formatCoordinate(latitude, dms));

        sb.append("<br/>");
        sb.append("Lng: ");
        sb.append(SpotUtils.formatCoordinate(longitude, dms));

        sb.append("<br/>");
        sb.append("Alt: ");
        sb.append(SpotUtils.formatDistance(altitude, metric));

        sb.append("<br/>");
        sb.append(context.getString(R.string.info_precision) + " ");
        sb.append(SpotUtils.formatDistance((int) accuracy, metric));
        sb.append(" (" + SpotUtils.formatAccuracyHtml((float) accuracy) + ")");

        return sb.toString();
    }

    /**
     * Prefers LOC_CAT, falls back to LAST_CAT and then to 0 when neither preference is set; the
     * value is narrowed to a byte.
     */
    void loadCategory(Context context) {
        int catId = context.getSharedPreferences(context.getString(R.string.PREF_FILE), Context.MODE_PRIVATE)
                .getInt("LOC_CAT", -1);
        if (catId == -1) {
            catId = context.getSharedPreferences(context.getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_CAT", 0);
        }
        categoryId = (byte) catId;
    }

    /**
     * Title is a base name plus the next id. With stored ids up to 7 and a flower category and no
     * LOC_TITLE, the title becomes "Flowers 8".
     */
    void setDefaultTitle(Context context) {
        String defName = "";

        SpotDbHelper sql = new SpotDbHelper(context);
        int iTitre = sql.queryForInt("SELECT MAX(spot_id)+1 FROM spot");
        sql.close();

        // MAX over an empty table is NULL, which queryForInt reads as 0, so the first spot is
        // numbered 1.
        if (iTitre == 0) {
            iTitre = 1;
        }

        String sTitre = context.getSharedPreferences(context.getString(R.string.PREF_FILE), Context.MODE_PRIVATE)
                .getString("LOC_TITLE", "");
        if (sTitre.equals("")) //no recent title
        {
            int catId = context.getSharedPreferences(context.getString(R.string.PREF_FILE), Context.MODE_PRIVATE)
                    .getInt("LOC_CAT", -1);

            if (catId == -1) // never inserted
            {
                catId = context.getSharedPreferences(context.getString(R.string.PREF_FILE), Context.MODE_PRIVATE).getInt("LAST_CAT", 0);
            }

            if (Locale.getDefault().getLanguage().equals("fr")) {
                // Category name is looked up by index, so catId must lie within the 18 entries.
                defName = SpotStore.categoryNamesFr[catId];
            } else {
                defName = SpotStore.categoryNamesEn[catId];
            }
        } else // use most recent title
        {
            defName = sTitre;
        }
        title = defName + " " + iTitre;
    }

    /**
     * Reads spot_<id>.jpg from app-private storage; returns null when the file is absent, cannot
     * be decoded or any exception occurs.
     */
    Bitmap loadImage(Context context) {
        Bitmap bitmap = null;
        try {
            File imageFile = context.getFileStreamPath(SpotUtils.imageFileName(spotId));
            if (imageFile.exists()) {
                FileInputStream inputStream = new FileInputStream(imageFile);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }
}
