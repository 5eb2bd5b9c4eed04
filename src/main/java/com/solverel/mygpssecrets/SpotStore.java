/*
 * Keeps the in-memory list of spots and the static tables that describe categories. loadSpots
 * records the chosen sort mode, turns it into an ORDER BY clause and loads the list through
 * SpotDbHelper. That list stays cached until saveSpot sets it to null. The category name and icon
 * arrays are parallel and indexed by Spot.categoryId, so their order must stay aligned.
 */
package com.solverel.mygpssecrets;

import android.content.Context;

import java.util.ArrayList;

public class SpotStore {

    enum SortMode {
        NONE_DATE,
        ALPHA, CATEG, DATE_YEAR, DATE_MONTH, DATE_DAY,
        CUSTOMGROUP,
    }

    /**
     * Shared by every caller and read by buildOrderClause, so it must be set before that clause is
     * built.
     */
    static SortMode sortMode = SortMode.DATE_DAY;

    /**
     * ALPHA sorts titles ignoring case; CATEG and CUSTOMGROUP sort by their key and then newest
     * first; every date mode and the default share the newest-first order.
     */
    private static String buildOrderClause(){

        String sql = "";

        switch (sortMode) {
        case ALPHA:
            sql += " ORDER BY title COLLATE NOCASE";
            break;

        case CATEG:
            sql += " ORDER BY cat_id ASC, IFNULL(dtLastUpd, dtCreated) DESC";
            break;


        case CUSTOMGROUP:
            sql += " ORDER BY group_id ASC, IFNULL(dtLastUpd, dtCreated) DESC";
            break;

        case DATE_YEAR:
        case DATE_MONTH:
        case DATE_DAY:
        case NONE_DATE:
        default:
            sql += " ORDER BY IFNULL(dtLastUpd, dtCreated) DESC";
        }
        return sql;
    }

    /**
     * Null means not loaded or invalidated by a save; callers must run loadSpots before reading
     * it.
     */
    static ArrayList<Spot> spots = null;


    /**
     * Maps a stored integer to a mode: 1 is CATEG, 2 to 4 the date modes, 5 CUSTOMGROUP, 6 ALPHA,
     * and 0 or any other value NONE_DATE.
     */
    static SortMode toSortMode(int i) {
        switch (i){
            case 1:
                return SortMode.CATEG;
            case 2:
                return SortMode.DATE_YEAR;
            case 3:
                return SortMode.DATE_MONTH;
            case 4:
                return SortMode.DATE_DAY;
            case 5:
                return SortMode.CUSTOMGROUP;
            case 6:
                return SortMode.ALPHA;
            default:
                return SortMode.NONE_DATE;
        }
    }

    /**
     * Lists category ids 0 to 17 in order, one per entry of the name and icon arrays.
     */
    static final byte[] categoryIndexes = {
            0, 1, 2, 3, 4, 5,
            6, 7, 8, 9, 10, 11,
            12, 13, 14, 15,
            16, 17};

    /**
     * French names, used when the default locale language is "fr"; same order as the English names
     * and icons.
     */
    static final String[] categoryNamesFr = {"Localisation", "Champignons", "Fleurs", "Arbre",
            "Cueillette", "Végétation", "Empreintes", "Gibier", "Pêche", "Monument", "Trésor",
            "Vue", "Point d'eau", "Habitation", "Animal", "Singularité", "Danger", "Chemin"};
    static final String[] categoryNamesEn = {"Location", "Mushrooms", "Flowers", "Tree", "Picking",
            "Vegetal", "Footprints", "Game", "Fishing", "Monument", "Treasure", "View", "Water",
            "House", "Animal", "Singularity", "Danger", "Path"};

    /**
     * Map marker icons, one per category in the same order as the names.
     */
    final static int[] mapCategoryIcons = {R.drawable.map_categ_remarkable, R.drawable.map_categ_champ,
            R.drawable.map_categ_flower, R.drawable.map_categ_tree, R.drawable.map_categ_food,
            R.drawable.map_categ_vegetal, R.drawable.map_categ_footprint, R.drawable.map_categ_game,
            R.drawable.map_categ_fishing, R.drawable.map_categ_monument, R.drawable.map_categ_treasure,
            R.drawable.map_categ_view, R.drawable.map_categ_water, R.drawable.map_categ_house,

            R.drawable.map_categ_animal, R.drawable.map_categ_singularity, R.drawable.map_categ_danger,
            R.drawable.map_categ_path};

    static final int[] categoryIcons = {R.drawable.categ_remarkable, R.drawable.categ_champ,
            R.drawable.categ_flower, R.drawable.categ_tree, R.drawable.categ_food,
            R.drawable.categ_vegetal, R.drawable.categ_footprint, R.drawable.categ_game,
            R.drawable.categ_fishing, R.drawable.categ_monument, R.drawable.categ_treasure,
            R.drawable.categ_view, R.drawable.categ_water, R.drawable.categ_house,

            R.drawable.categ_animal, R.drawable.categ_singularity, R.drawable.categ_danger,
            R.drawable.categ_path};

    static final int[] bigCategoryIcons = {R.drawable.categ_big_remarkable, R.drawable.categ_big_champ,
            R.drawable.categ_big_flower, R.drawable.categ_big_tree, R.drawable.categ_big_food,
            R.drawable.categ_big_vegetal, R.drawable.categ_big_footprint, R.drawable.categ_big_game,
            R.drawable.categ_big_fishing, R.drawable.categ_big_monument, R.drawable.categ_big_treasure,
            R.drawable.categ_big_view, R.drawable.categ_big_water, R.drawable.categ_big_house,

            R.drawable.categ_big_animal, R.drawable.categ_big_singularity, R.drawable.categ_big_danger,
            R.drawable.categ_big_path};


    /**
     * Updates the shared sort mode first because buildOrderClause reads it, then replaces the
     * cached list with a fresh query.
     */
    static void loadSpots(Context context, SortMode sortMode) {

        SpotStore.sortMode = sortMode;

        SpotDbHelper sql = new SpotDbHelper(context);
        spots = sql.querySpots(buildOrderClause());
        sql.close();

    }


    /**
     * Linear search of the cached list; returns -1 when the id is absent, and fails if spots is
     * null.
     */
    static int indexOfSpot(int spotId) {
        int result = -1;
        for (int i = 0, size = spots.size(); i < size; i++) {
            if (spots.get(i).spotId == spotId) {
                result = i;
                break;
            }
        }
        return result;
    }


}
