/*
 * Shows and edits one saved GPS spot. onCreate either loads an existing spot by id or builds a new
 * one from the launch coordinates and saves it at once, then fillFields copies it into the views.
 * onPause reads the title, details and category back and saves them, so leaving the screen keeps
 * the edits unless the spot was deleted. A picture from the gallery or the camera comes back
 * through onActivityResult and becomes a square thumbnail in private storage. The spot id and the
 * pending picture address survive recreation through onSaveInstanceState.
 */
package com.solverel.mygpssecrets;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveSpot extends Activity {

	private TextView latView;
	private TextView lngView;
	private TextView altView;
	private TextView precView;
	private TextView dateView;
	private EditText titleEdit;
	private EditText detailsEdit;
	private ImageView pictureView;
	private Spinner categorySpinner;
	/**
	 * The spot on screen. It is set in onCreate, changed by the handlers and written back to the
	 * database by saveSpot.
	 */
	private Spot spot  = null;
	/**
	 * Set once the spot is deleted, so that the onPause which follows finishing does not write the
	 * deleted spot back.
	 */
	private boolean spotDeleted = false;
	/**
	 * These request codes tell onActivityResult whether a result came from the camera (12) or from
	 * the gallery picker (13).
	 */
	private final int captureRequestCode = 12;
	private final int galleryRequestCode = 13;
	/**
	 * Address of the picture being added. For the camera it is the target file chosen before
	 * capture. For the gallery it is the real file path resolved from the returned content.
	 * makeThumbnail decodes from its path.
	 */
	private Uri pictureUri;
	/**
	 * Title as loaded from the database. onPause puts it back when the user empties the title of
	 * an existing spot.
	 */
	private String originalTitle = "";
	/**
	 * Unit flags read from the DISTANCE and COORDS preferences in onCreate and passed to the
	 * SpotUtils formatters. Both default to true.
	 */
	private boolean showDistance = true;
	private boolean showCoords = true;
	private AdView adView = null;

	
	/**
	 * Maps the EXIF orientation tag to an angle: rotate-90 gives 90, rotate-180 gives 180 and
	 * rotate-270 gives 270. Every other value, including mirrored orientations and a file that
	 * cannot be read (the IOException path sets 0), gives 0, so the caller skips rotation.
	 */
	private static int getExifRotation(String path)
	{
		int orientation;
		try {
		    File file = new File(path);
		    ExifInterface exif = new ExifInterface(file.getAbsolutePath());

		    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,

		        ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
		    orientation = 0;
		}
		
		int rotationInDegrees = 0;
		switch (orientation) {
		    case ExifInterface.ORIENTATION_ROTATE_90:     rotationInDegrees = 90; break;
		    case ExifInterface.ORIENTATION_ROTATE_180:    rotationInDegrees = 180; break;
		    case ExifInterface.ORIENTATION_ROTATE_270:    rotationInDegrees = 270; break;
		}		
		
		return rotationInDegrees;
	}
	
	/**
	 * Copies the spot into the views and does nothing when spot is null. categoryId is used
	 * directly as the spinner position, so category ids must follow the order of the SpotStore
	 * name arrays.
	 */
	private void fillFields()
	{
		if (spot != null)
		{
			titleEdit.setText(spot.title);
			detailsEdit.setText(spot.description);
			latView.setText(SpotUtils.formatCoordinate(spot.latitude, showCoords));
			lngView.setText(SpotUtils.formatCoordinate(spot.longitude, showCoords));			
			altView.setText(SpotUtils.formatDistance(spot.altitude, showDistance));
			precView.setText(SpotUtils.formatDistance((float)spot.accuracy, showDistance));
			categorySpinner.setSelection(spot.categoryId);
			
			//Date + date dernière mise à jour
			if (spot.dateCreated != null)
			{
				// If a last-update date exists, the text becomes two HTML lines: the update date
				// with its small label, a line break, then the creation date with its label.
				// Otherwise only the creation date is shown, with no label.
				String strDate = SpotUtils.formatDateTime(spot.dateCreated, true);
				if (spot.dateLastUpdated != null)
				{
					strDate = SpotUtils.formatDateTime(spot.dateLastUpdated, true) + " <small>(" + getResources().getString(R.string.info_dtLastUpd) + ")</small><br/>" +
							strDate + " <small>(" + getResources().getString(R.string.info_dtCreation) + ")</small>";
				}
	
				dateView.setText(Html.fromHtml(strDate));
			}
			
			//image
			if (!spot.photoName.equals(""))
			{
				// The button switches to its change-picture label only when the bitmap actually
				// loads.
				Bitmap bm = spot.loadImage(this);
				if (bm != null)
				{
					pictureView.setImageBitmap(bm);	
					Button btn = (Button)findViewById(R.id.butAddPict);
					btn.setText(getString(R.string.change_pict));
				}				
			}
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 90 to the app's private files, under a name built
	 * from the spot id. An existing file of that name is overwritten. Any failure is swallowed, so
	 * the thumbnail may simply be missing.
	 */
	private void saveThumbnail(Bitmap thumb)
	{
		try {
			//save thumbnail as a file
            String fileName = SpotUtils.imageFileName(spot.spotId);  
			FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE); 				
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {}
	}	
	
	/**
	 * Stores the spot through SpotDbHelper and remembers its category under LAST_CAT. Called on
	 * creation, after a coordinate update and in every onPause.
	 */
	private void saveSpot()
	{	
		SpotDbHelper db = new SpotDbHelper(this);
		db.saveSpot(spot);
		db.close();
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
		prefs.edit().putInt("LAST_CAT", spot.categoryId).commit(); //synchrone
	}
	
	/**
	 * Removes the spot's row, forgets LAST_SPOT and clears the shared spot list, then returns
	 * result code 99 and finishes. The id goes into the SQL as a plain number.
	 */
	private void deleteSpot()
	{
		SpotDbHelper db = new SpotDbHelper(this);
		SQLiteDatabase sql = db.getWritableDatabase();
		sql.execSQL("DELETE FROM spot WHERE spot_id=" + spot.spotId);
		sql.close();
		db.close();
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("LAST_SPOT");
		editor.apply();
		SpotStore.spots = null; //doit être rechargé

		setResult(99);
		super.finish();
	}
	
	/**
	 * Shows a two-item chooser: item 0 opens the gallery and item 1 opens the camera. The picture
	 * itself arrives later in onActivityResult.
	 */
	public boolean AddPict(View v)
	{
		final String[] items = new String[2];
		items[0] = getString(R.string.pict_gallery);
		items[1] = getString(R.string.pict_new);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(getString(R.string.pict_add));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item)
				{
					case 0:
						openGalleryPicker();
						break;
					case 1:
						openCamera();
						break;
				}
			}
		};			
		builder.setItems(items, listener);
		builder.show();		
		
		return true;
	}
	
	/**
	 * Only closes the screen. The onPause that follows still saves the edits.
	 */
	public boolean Back(View v)
	{
		super.finish();
		return true;
	}

	/**
	 * Deletes only after the user confirms. Cancelling leaves the spot untouched.
	 */
	public boolean Delete(View v)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(SaveSpot.this);
        builder.setMessage(getResources().getString(R.string.delete_spot))
               .setCancelable(true)
               .setPositiveButton(getResources().getString(R.string.OUI), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                 	  deleteSpot(); //cela appelle super.finish();                	                  	 
                 	  // finish only schedules the pause, and onPause runs after this click handler
                 	  // returns, so the flag is already true when onPause checks it.
                 	  spotDeleted = true;
                   }
               })
               .setNegativeButton(getResources().getString(R.string.NON), null );
        
        AlertDialog alert = builder.create();
        alert.show();				
		return true;
	}
	
	/**
	 * Opens Find for this spot and closes this screen. With no spot it only closes.
	 */
	public boolean Direction(View v)
	{
		if (spot != null)
		{
	    	Intent intent = new Intent(this, Find.class);
	    	intent.putExtra("SPOT_ID", spot.spotId);
	    	startActivity(intent);
		}

		super.finish();
		return true;
	}	
	
	/**
	 * Opens Find for this spot with UPDATE set to true, then closes. onCreate handles the UPDATED,
	 * LAT, LNG, ALT and ACC extras that a later launch may carry.
	 */
	public boolean MAJ(View v)
	{	
    	Intent intent = new Intent(this, Find.class);
    	intent.putExtra("SPOT_ID", spot.spotId);
    	intent.putExtra("UPDATE", true);
    	startActivity(intent);		
		super.finish();
		return true;
	}
	
	/**
	 * Opens the stored picture path only when the spot has one.
	 */
	public boolean OpenImg(View v)
	{
		if (!spot.photoName.equals(""))
			SpotUtils.OpenImg(this, spot.photoName);
		return true;
	}	
	
	/**
	 * Opens the map for this spot and closes this screen; onPause saves first.
	 */
	public boolean ShowGMap(View v)
	{
    	Intent intent = new Intent(SaveSpot.this, MapsActivity.class);
    	intent.putExtra("SPOT_ID", spot.spotId);
    	startActivity(intent);					
		super.finish();
		return true;
	}	
	
	/**
	 * Asks for content of any image type. onActivityResult turns the returned content address into
	 * a file path.
	 */
	private void openGalleryPicker() {
		Intent pickPhoto = new Intent();
		pickPhoto.setType("image/*");
		pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(pickPhoto , galleryRequestCode);
	}
	
	/**
	 * Does nothing when no app can capture. The target address is stored before launch so that
	 * onActivityResult, and a recreated screen through onSaveInstanceState, can find the file the
	 * camera writes.
	 */
	private void openCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        pictureUri = createImageUri();
	        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);	        
	        startActivityForResult(takePictureIntent, captureRequestCode);
	    }
	}	
	
	/**
	 * Broadcasts a scan request for the camera file so that gallery apps list it. Called before
	 * the file's existence is checked.
	 */
	private void notifyMediaScanner()
	{
		//notifie la gallery
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(pictureUri);
		sendBroadcast(mediaScanIntent);		
	}	
	
	/**
	 * Builds a file address in the public Pictures folder, named from the current local time as
	 * yyyyMMdd_HHmmss.jpg. The file is not created here. Two captures in the same second get the
	 * same name. Any exception returns null.
	 */
	private Uri createImageUri()
	{
        String currentPhotoPath;
        Uri uri = null;
        
		try {
			File imageFile;
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			currentPhotoPath = storageDir.getAbsolutePath() + File.separator + timeStamp + ".jpg";
		    imageFile = new File(currentPhotoPath);
		    uri = Uri.fromFile(imageFile);
		} catch (Exception e) {}
		
		return uri;
	}	
	
	/**
	 * First decodes only the image bounds, then decodes again with a sample size, applies the EXIF
	 * rotation and crops a centred square. Example with a thumbnail size of 500 and a 4000×3000
	 * photo: min(8, 6) = 6, which the decoder rounds down to 4, giving 1000×750. The crop then
	 * keeps 750×750 starting at x = 500 − 375 = 125.
	 */
	private void makeThumbnail()
	{
		int maxSize = getResources().getInteger(R.integer.img_thumb_size);
		
		BitmapFactory.Options bounds = new BitmapFactory.Options();
	    bounds.inJustDecodeBounds = true;
	    
	    //Calcul de la rotation par rapport aux données EXIF
	    int rotationInDegrees = getExifRotation(pictureUri.getPath());
	    
	    // With inJustDecodeBounds set, the decoder fills only outWidth and outHeight and returns
	    // no pixels.
	    Bitmap bm = BitmapFactory.decodeFile(pictureUri.getPath(), bounds);

	    int w = bounds.outWidth;
	    int h = bounds.outHeight;
	    
	    //on calcule le sample size
	    int sample_size = Math.min(w/maxSize, h/maxSize);
	    
	    bounds.inJustDecodeBounds = false;
	    bounds.inSampleSize = sample_size;

	    bm = BitmapFactory.decodeFile(pictureUri.getPath(), bounds);
	    
	    // Rotating before the crop ensures the square is taken from the image's upright width and
	    // height.
	    if (rotationInDegrees > 0)
	    {
		    Matrix matrix = new Matrix();
		    matrix.postRotate(rotationInDegrees);		    
		    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	    }
	    
	    //recadrage carré centré
	    if (bm.getWidth() > bm.getHeight())
	    {
	    	 int size = bm.getHeight();
	    	 int x = (bm.getWidth() / 2) - (size / 2);
	    	 bm = Bitmap.createBitmap(bm, x, 0, size, size);
	    }
	    else
	    {
	    	int size = bm.getWidth();
	    	int y = (bm.getHeight() / 2) - (size / 2);
	    	bm = Bitmap.createBitmap(bm, 0, y, size, size);
	    }	   
	    
	    //save thumbnail as a file
	    saveThumbnail(bm);	    
	    
	    //Modif image view
		pictureView.setImageBitmap(bm);	
		Button btn = (Button)findViewById(R.id.butAddPict);
		btn.setText(getString(R.string.change_pict));		    
	}	

    /**
     * Cancelled results are ignored. For both sources, photoName is set only after the file exists
     * and makeThumbnail has returned, so an exception leaves the old photo in place. The new path
     * is saved with the spot in the next onPause.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {  
      if (resultCode==RESULT_OK)
      { 
	      switch(requestCode) 
	      {   
	          case captureRequestCode:
	           try
	           {
		           notifyMediaScanner();
		           
		           File f = new File(pictureUri.getPath());
		           if (f.exists())
		           {
		        	   makeThumbnail();
		        	   spot.photoName = pictureUri.getPath();
		           }	           
	           }
	           catch (Exception e){}
	           break;
	           
	          case galleryRequestCode:
	           try{
	        	   // getRealPathFromUri gives a file path. Parsing it back makes getPath return
	        	   // that same path for the later file checks.
	        	   pictureUri = Uri.parse(SpotUtils.getRealPathFromUri(this, returnedIntent.getData()));

	        	   File f = new File(pictureUri.getPath());
		           if (f.exists())
		           {
		        	   makeThumbnail();
		        	   spot.photoName = pictureUri.getPath();
		           }		    	   
	           }
	           catch (Exception e){}
	           break;
	      }
      }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Full screen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        } else {
        	View decorView = this.getWindow().getDecorView();        	
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;       	        	
            decorView.setSystemUiVisibility(uiOptions);
        }		
        
        setContentView(R.layout.activity_save_spot);
        
  	  	ActionBar actionBar = getActionBar();
  	  	if (actionBar != null)
  	  		actionBar.hide();
        
        //contrôles
        titleEdit = (EditText)findViewById(R.id.eTitle);
        detailsEdit = (EditText)findViewById(R.id.eDetails);
        latView = (TextView)findViewById(R.id.tLat);        
        lngView = (TextView)findViewById(R.id.tLng);
        altView = (TextView)findViewById(R.id.tAlt);
        precView = (TextView)findViewById(R.id.tPrec);
        dateView = (TextView)findViewById(R.id.tDate);
        categorySpinner = (Spinner)findViewById(R.id.spinCat);
        pictureView = (ImageView)findViewById(R.id.imPict);
        
		SpotCategoryAdapter adapterSpinCat;
		// The spinner shows French category names when the device language is French, and English
		// names otherwise.
		if (Locale.getDefault().getLanguage().equals("fr"))
			adapterSpinCat = new SpotCategoryAdapter(this, R.layout.list_categ, SpotStore.categoryNamesFr);
		else
			adapterSpinCat = new SpotCategoryAdapter(this, R.layout.list_categ, SpotStore.categoryNamesEn);
		categorySpinner.setAdapter(adapterSpinCat);    
        
		// The camera may still be writing to the picture address when the screen is recreated.
		if (savedInstanceState != null)
			pictureUri = savedInstanceState.getParcelable("PICTURE_URI");

		Intent intent = getIntent();
        Bundle extras = intent.getExtras();   
        // Without extras there is no spot to show or coordinates to save, so the screen closes.
        if(extras == null) {  
            super.finish();
        } 
        else
        {
        	// A recreated screen, as after a rotation, shows the spot it had saved, so a new spot
        	// is not created twice.
        	if (intent.hasExtra("SPOT_ID") || savedInstanceState != null)
        	{
	        	//version affichage
	            SpotDbHelper db = new SpotDbHelper(this);
	            // After recreation, the saved id takes precedence over the intent, because a new
	            // spot has been saved by then.
	            spot = db.findSpot(savedInstanceState != null ? savedInstanceState.getInt("SPOT_ID") : extras.getInt("SPOT_ID"));
	            originalTitle = spot.title;
	            db.close();
	            
	            // When UPDATED is present and true, LAT, LNG, ALT and ACC replace the stored
	            // position and are saved at once. When it is false, only a toast says that nothing
	            // changed.
	            if (intent.hasExtra("UPDATED"))
	            {
	            	if (extras.getBoolean("UPDATED") == true)
	            	{
	            		spot.latitude = extras.getDouble("LAT");
	            		spot.longitude = extras.getDouble("LNG");
	            		spot.altitude = extras.getInt("ALT");
	            		spot.accuracy = extras.getFloat("ACC");	            		
	            		saveSpot();
	            		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.coord_upd), Toast.LENGTH_LONG);
	            		toast.show();
	            	}
	            	else
	            	{
	            		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.coord_no_upd), Toast.LENGTH_LONG);
	            		toast.show();
	            	}
	            }
        	}
        	else
        	{
        		//version nouvelle fiche
        		spot = new Spot();
        		spot.setDefaultTitle(this);
        		spot.loadCategory(this);

        		// A new spot takes the coordinates from the launch intent and is saved right away,
        		// before any user edit.
        		spot.latitude = extras.getDouble("LAT");
        		spot.longitude = extras.getDouble("LNG");
        		spot.altitude = extras.getInt("ALT");
        		spot.accuracy = extras.getFloat("ACC");

        		saveSpot();	
        	}
        }   
        
        // The unit flags are read after the spot is loaded and before fillFields, which formats
        // with them.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
        showDistance = prefs.getBoolean("DISTANCE", true);
        showCoords = prefs.getBoolean("COORDS", true);
        fillFields();
		
		//Google admob ad
		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Releases the ad view along with the activity.
     */
    @Override
    public void onDestroy() {
      super.onDestroy();
		if (adView != null)
			adView.destroy();
    }	
	
	/**
	 * Saves the edited fields on every pause unless the spot was deleted.
	 */
	@Override
	protected void onPause() { 
		super.onPause();

		if (!spotDeleted)
		{
			spot.title = titleEdit.getText().toString().trim();
			// An empty title falls back on the default title when spotId is 0. Otherwise it falls
			// back on the title that was loaded.
			if (spot.title.equals(""))
			{
				if (spot.spotId == 0)
					spot.setDefaultTitle(this);
				else
					spot.title = originalTitle;
			}
			spot.description = detailsEdit.getText().toString().trim();			
			// The spinner position is stored as the category id, the same mapping fillFields uses.
			spot.categoryId = (byte) categorySpinner.getSelectedItemPosition();
			saveSpot();
		}

		//admob
		if (adView != null)
			adView.pause();
	} 
	
	/**
	 * Keeps the spot id, so onCreate reloads the spot instead of creating one. Also keeps the
	 * camera target address.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SPOT_ID", spot.spotId);
		outState.putParcelable("PICTURE_URI", pictureUri);
	}

	@Override
    public void onResume() { //La fenêtre passe au premier-plan	
        super.onResume();
		
		//admob
		if (adView != null)
			adView.resume();		
    }	

	/**
	 * Builds category rows from fresh inflations, ignoring convertView. The closed spinner uses
	 * list_categ and the drop-down uses list_categ_dropdown. The label and the icon come from the
	 * same position in SpotStore's arrays, so these arrays must stay aligned.
	 */
	public class SpotCategoryAdapter extends ArrayAdapter<String> {
		public SpotCategoryAdapter(Context context, int layoutResourceId, String[] data) {
			super(context, layoutResourceId, data);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return buildView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.list_categ, parent, false);
			TextView label = (TextView)view.findViewById(R.id.categ_lib);
			if (Locale.getDefault().getLanguage().equals("fr"))
				label.setText(SpotStore.categoryNamesFr[position]);
			else
				label.setText(SpotStore.categoryNamesEn[position]);
			ImageView icon = (ImageView)view.findViewById(R.id.image);
			icon.setImageResource(SpotStore.bigCategoryIcons[position]);

			return view;
		}

		//vue de la liste déroulante
		public View buildView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.list_categ_dropdown, parent, false);
			TextView label = (TextView)view.findViewById(R.id.categ_lib);
			if (Locale.getDefault().getLanguage().equals("fr"))
				label.setText(SpotStore.categoryNamesFr[position]);
			else
				label.setText(SpotStore.categoryNamesEn[position]);
			ImageView icon = (ImageView)view.findViewById(R.id.image);
			icon.setImageResource(SpotStore.bigCategoryIcons[position]);

			return view;
		}
	}	
}
