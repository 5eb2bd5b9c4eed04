/*
 * Shared helpers for spot screens and data. They open images and build the spot detail dialog from
 * a Spot, and they format coordinates, distances, accuracy ratings and dates for display. Two
 * methods write and read the "yyyy-MM-dd HH:mm" date text stored in the database. Others resolve a
 * media content Uri to a file path and smooth sensor values with a low-pass filter.
 */
package com.solverel.mygpssecrets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class SpotUtils {

    static void OpenImg(Context context, String fullImageName) {

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // Wraps the given path as a file Uri with a generic image type, so any installed image
        // viewer can resolve it.
        intent.setDataAndType(Uri.fromFile(new File(fullImageName)), "image/*");

        // Start an activity only if one can handle the intent
        if (intent.resolveActivity(context.getPackageManager()) != null) {

            context.startActivity(intent);
        }
    }


    /**
     * Integer division truncates: 179 seconds since ref gives 2. A future ref gives a negative
     * count.
     */
    static long minutesSince(Date ref) {
        Date now = Calendar.getInstance().getTime();
        long duration = now.getTime() - ref.getTime();

        return (duration / (60 * 1000));
    }


    /**
     * Builds but does not show the dialog; the caller calls show(). The dialog has a title, HTML
     * details with an optional bold description, the effective date, and the photo or a category
     * icon.
     */
    static Dialog createSpotDialog(final Context context, final Spot spot, boolean dms,
                                   boolean metric, boolean showFind) {

        final Dialog dialog;

        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0xEEFFFFFF));

        dialog.setContentView(R.layout.custom_alert_spot);

        String details = "";

        TextView tText = (TextView) dialog.findViewById(R.id.tTitle);

        tText.setText(spot.title);

        details = spot.formatDetails(context, dms, metric);

        if (!spot.description.equals("")) {
            details += "<br/><b>" + spot.description + "</b>";
        }


        TextView tDet = (TextView) dialog.findViewById(R.id.tDesc);
        tDet.setText(Html.fromHtml(details));

        tText = (TextView) dialog.findViewById(R.id.tDate);
        tText.setText(spot.formatDate());

        ImageView im = (ImageView) dialog.findViewById(R.id.im1);

        if (!spot.photoName.equals("")) {
            // The bitmap comes from spot_<id>.jpg, while a tap opens the path held in photoName.
            Bitmap bitmap = spot.loadImage(context);
            if (bitmap != null) {

                im.setImageBitmap(bitmap);
                im.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        OpenImg(context, spot.photoName);
                    }
                });

            } else
                im.setImageResource(SpotStore.categoryIcons[spot.categoryId]);
        } else
            im.setImageResource(SpotStore.categoryIcons[spot.categoryId]);

        Button bOk = (Button) dialog.findViewById(R.id.bOk);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button bFind = (Button) dialog.findViewById(R.id.bFind);
        // This method sets only the visibility of the Find button; no click handler is attached
        // here.
        if (showFind) {
            bFind.setVisibility(View.VISIBLE);
        } else {
            bFind.setVisibility(View.GONE);
        }

        return dialog;
    }

    static String formatCoordinate(double coord, boolean dms) {
        // With dms, Location.convert gives degrees, minutes and seconds separated by colons;
        // otherwise the raw decimal degrees.
        return dms ? Location.convert(coord, Location.FORMAT_SECONDS) : String.valueOf(coord);
    }

    /**
     * Rates accuracy in metres from "Excellent" (at most 1) down to "Very Low", as a colored HTML
     * font tag.
     */
    static String formatAccuracyHtml(float acc) {
        String[] titleEn = new String[]{"Very Low", "Low", "Medium", "Good", "Very Good", "Excellent"};
        String[] titleFr = new String[]{"Très faible", "Faible", "Moyen", "Bon", "Très bon", "Excellent"};
        int[] limit = new int[]{-1, 20, 9, 4, 2, 1};
        String[] colors = new String[]{"#C00000", "#C00000", "#005FC0", "#008000", "#008000", "#008000"};

        String[] titles;
        if (!Locale.getDefault().getLanguage().equals("fr")) {
            titles = titleEn;
        } else {
            titles = titleFr;
        }

        // best level whose limit the accuracy satisfies, lowest level otherwise
        int i = titles.length - 1;
        // Walks from the best level down until the accuracy fits its limit. 3 fails limits 1 and 2
        // and fits 4, giving "Good"; 25 fits none and ends at index 0, "Very Low", whose -1 limit
        // is never tested.
        while (i > 0 && !(acc <= limit[i])) {
            i--;
        }

        return "<font color='" + colors[i] + "'>" + titles[i] + "</font>";
    }

    /**
     * Input is in metres. Metric picks km above 1000, whole metres from 20 to 1000 and one decimal
     * below 20. For example, 1500 gives "1.5 km", 1000 gives "1000 m" and 0.5 gives "0.5 m".
     */
    static String formatDistance(float distance, boolean metric) {
        String result = "";
        if (!metric) {
            float miles = distance / 1609.344f;
            float feet = distance / 0.3048f;

            // Imperial: 500 m is about 0.31 mi and gives "0.3 mi"; 100 m is about 0.06 mi, below
            // 0.2, so it falls to feet and gives "328 ft".
            if (miles >= 5.0f) {
                int i = (int) miles;
                result = i + " mi";
            } else if (miles < 5.0f && miles >= 0.2) {
                result = new DecimalFormat("0.#").format(miles) + " mi";
            } else if (miles < 0.2) {
                int j = (int) feet;
                result = j + " ft";

            }
        } else {
            if (distance >= 20000.0f) {
                int km = (int) (distance / 1000.0f);
                result = km + " km";
            } else if (distance > 1000.0f && distance < 20000.0f) {
                // DecimalFormat uses the default locale, so the decimal separator may be a comma.
                DecimalFormat df = new DecimalFormat("#.#");
                result = df.format(distance / 1000.0f) + " km";
            } else if (distance >= 20.0f && distance <= 1000.0f) {
                int m = (int) distance;
                result = m + " m";
            } else if (distance >= 1.0f && distance < 20.0f) {
                DecimalFormat df = new DecimalFormat("#.#");
                result = df.format(distance) + " m";
            } else if (distance < 1.0f) {
                DecimalFormat df = new DecimalFormat("0.#");
                result = df.format(distance) + " m";
            }
        }
        return result;
    }


    static String imageFileName(int id) {
        return "spot_" + id + ".jpg";
    }

    /**
     * Asks the content resolver for the DATA column of the Uri. A null cursor, missing column or
     * empty result throws, which returns "".
     */
    static String getRealPathFromUri(Context context, Uri contentUri)
    {
        Cursor cursor = null;

        try {
            String proj[] = {MediaStore.Images.Media.DATA};

            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		    int    column_index  = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
        return  cursor.getString(column_index);

        }
        catch (Exception e)
        {
            return "";


        } finally
        {
            // Runs on both the success and the failure path, so the cursor is released either way.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Exponential smoothing: each output moves 5% toward its input, so 10 with input 20 becomes
     * 10.5. The output array is updated in place and returned.
     */
    static float[] lowPass(float[] input, float[] output) {

        float LOWPASS_ALPHA = 0.05f;

        // On the first call there is no history, so the input array itself is returned and becomes
        // the caller's running output.
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + LOWPASS_ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    static String formatDateTime(Date date, boolean longFormat){
        // Null gives "". The long form is a medium date with a short time; the short form is a
        // medium date only, both in the default locale.
        return (date!=null) ? (longFormat ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date))  :  "";
    }

    /**
     * Reads the storage format written by formatStorageDate. Null or unparsable text yields null
     * because every exception is caught.
     */
    static Date parseDate (String dtStart) {
        SimpleDateFormat sdftmp = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
        Date date = null; // null in case conversion failed
        try {
            date = sdftmp.parse(dtStart);
        }
        catch (Exception ignored) {
        }
        return date;
    }

    /**
     * Minute precision in the default time zone, so seconds are dropped and a parse of this text
     * gives back the start of the minute.
     */
    static String formatStorageDate(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Null means the current time, as saveSpot uses for dtLastUpd.
        if (date == null)   date = Calendar.getInstance().getTime();
        return sdf.format(date);
    }
}
