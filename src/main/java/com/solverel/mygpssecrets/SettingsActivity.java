/*
 * Edits the app's preferences and runs backup and restore. loadPreferences copies the stored
 * values into the views in onCreate, and onPause writes every value back, so changes are kept when
 * the screen is left. Backup and restore each run on a new thread behind a progress dialog. They
 * post their result text to the handler, which closes the dialog and shows the result. In the
 * stored values, LOC_CAT −1 and an empty LOC_TITLE mean the category and title are chosen
 * automatically.
 */
package com.solverel.mygpssecrets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends Activity {

	private Switch expandSwitch;
	private CheckBox categoryAutoCheck;
	private CheckBox titleAutoCheck;
	private LinearLayout titleLayout;
	private TextView customTitleView;
	private Spinner categorySpinner;
	/**
	 * Marks the file chooser's result in onActivityResult.
	 */
	private final int RESTORE_REQUEST = 42;
	/**
	 * Created by runBackup or runRestore before their thread starts, and dismissed by the handler.
	 */
	private ProgressDialog progressDialog;
	private AdView adView = null;
	/**
	 * Set in onDestroy and read by the handler.
	 */
	private boolean destroyed = false;

	//reçoit le résultat de la sauvegarde (arg1 = 1) ou de la restauration (arg1 = 2)
	private final Handler handler = new Handler () {
	    @Override
	    public void handleMessage(Message message) {
	    	// The Handler is created with the activity, so this runs on the main thread. Worker
	    	// threads only post here. Any arg1 other than 1 or 2 just closes the progress dialog.
	    	// A result that arrives once the activity is destroyed, as after a rotation, is
	    	// dropped: its dialogs have no window left.
	    	if (destroyed)
	    		return;
	    	progressDialog.dismiss();
	        // obj is the text from BackupManager, or the restore error text.
	        String msg = (String) message.obj;
	        if (message.arg1 == 1)
	        	showResultDialog(getString(R.string.backup_result), msg);
	        else if (message.arg1 == 2)
	        	showResultDialog(getString(R.string.resto_result), msg);
	    }
	};
	
	/**
	 * Defaults when a key is absent: EXPAND false, automatic category, automatic title, and the
	 * first radio button for both distance and coordinates. onCreate sets the spinner adapter
	 * first, which setSelection needs.
	 */
	private void loadPreferences()
	{
        SharedPreferences prefs = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
		//expand
		expandSwitch.setChecked(prefs.getBoolean("EXPAND", false));
		
		//cat
		int cat = prefs.getInt("LOC_CAT", -1);
		String customTitle = prefs.getString("LOC_TITLE", "");
		
		// −1 means automatic: the box is ticked and the spinner hidden. Any other value is a
		// spinner position.
		if (cat == -1)
		{
			categoryAutoCheck.setChecked(true);
			categorySpinner.setVisibility(ImageView.GONE);
		}
		else
		{
			categoryAutoCheck.setChecked(false);
			categorySpinner.setVisibility(ImageView.VISIBLE);
			categorySpinner.setSelection(cat);
		}

		//title
		if (customTitle.equals(""))
		{
			titleAutoCheck.setChecked(true);
			titleLayout.setVisibility(LinearLayout.GONE);
		}
		else
		{
			titleAutoCheck.setChecked(false);
			titleLayout.setVisibility(LinearLayout.VISIBLE);		
			customTitleView.setText(customTitle);
		}		
		
		//Distance unit
		boolean unit = prefs.getBoolean("DISTANCE", true);
		// true ticks radDist1 and false ticks radDist2. onPause stores whether radDist1 is ticked,
		// so the pair reads back unchanged. The coordinate pair below works the same way.
		if (unit)
		{
			RadioButton radbut = (RadioButton)findViewById(R.id.radDist1);		
			radbut.setChecked(true);
		}
		else
		{
			RadioButton radbut = (RadioButton)findViewById(R.id.radDist2);		
			radbut.setChecked(true);			
		}		
		
		//Coordinates unit
		unit = prefs.getBoolean("COORDS", true);
		if (unit)
		{
			RadioButton radbut = (RadioButton)findViewById(R.id.radCoord1);		
			radbut.setChecked(true);
		}
		else
		{
			RadioButton radbut = (RadioButton)findViewById(R.id.radCoord2);		
			radbut.setChecked(true);			
		}
	}	

	
	/**
	 * The progress dialog is shown on the main thread before the worker starts. The worker reports
	 * through the handler with arg1 = 1, since dialogs must be touched on the main thread.
	 */
	private void runBackup(final BackupManager.BackupMode mode)
	{
		progressDialog = ProgressDialog.show(SettingsActivity.this, getString(R.string.backup_cur),
                getString(R.string.please));
	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	    		BackupManager man = new BackupManager(SettingsActivity.this);
	    		String result = man.backup(mode);
	    		Message msg = new Message();
	            msg.arg1 = 1;
	    		msg.obj = result;
	    		handler.sendMessage(msg);
	    	}
	    }).start();		
	}
	
	/**
	 * Same pattern as runBackup, with arg1 = 2. Any exception from restore becomes the resto_error
	 * text, so the dialog is still closed.
	 */
	private void runRestore(final String path)
	{
		progressDialog = ProgressDialog.show(SettingsActivity.this, getString(R.string.resto_cur),
                getString(R.string.please));
	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	    		BackupManager man = new BackupManager(SettingsActivity.this);	    		
	    		String result;
	    		try {
	    			result = man.restore(path);
	    		} catch (Exception e){
	    			result = getString(R.string.resto_error);
	    		} 
	    		Message msg = new Message();
	            msg.arg1 = 2;
	    		msg.obj = result;
	    		handler.sendMessage(msg);
	    	}
	    }).start();			
	}	
	
	/**
	 * Shows a title, a message and a single OK button.
	 */
	private void showResultDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(message)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	/**
	 * Uses the drop-down layout for both the closed spinner and its list. Labels follow the device
	 * language, and icons come from the same position in bigCategoryIcons.
	 */
	public class SettingsCategoryAdapter extends ArrayAdapter<String> {
		public SettingsCategoryAdapter(Context context, int layoutResourceId, String[] data) {
			super(context, layoutResourceId, data);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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
	
	/**
	 * Loads the spot list if it is not cached. With no spots it only shows a message. Otherwise it
	 * offers normal or full backup.
	 */
	public boolean Backup(View v)
	{
		if (SpotStore.spots == null)
			SpotStore.loadSpots(this, SpotStore.SortMode.NONE_DATE);
		if (SpotStore.spots.size() > 0)
		{
			final String[] items = new String[2];
			items[0] = getString(R.string.backup_normal);
			items[1] = getString(R.string.backup_full);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);  

			builder.setTitle(getString(R.string.backup_select))
			.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
				// Nothing to do on selection: the OK button reads the checked position from the
				// list.
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.setNeutralButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})			
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					AlertDialog alert = ((AlertDialog)dialog);
					ListView list = alert.getListView();
					// Position 0 runs a normal backup. Any other position, including none checked,
					// runs a full backup.
					int select = list.getCheckedItemPosition();
					if (select == 0)
						runBackup(BackupManager.BackupMode.NORMAL);
					else
						runBackup(BackupManager.BackupMode.FULL);
				}
			})			
			.show();		

		}
		else 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.backup_nothing))
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.show();			
		}					
		return true;
	}

	
	
	/**
	 * Hides the category spinner or the title editor while its automatic box is ticked. The values
	 * themselves are stored in onPause.
	 */
	public boolean OnCheckboxClick(View v)
	{
		CheckBox check = (CheckBox)v;
		switch (check.getId())
		{
			case R.id.chkCatAuto:
				if (check.isChecked())
					categorySpinner.setVisibility(Spinner.GONE);					
				else
					categorySpinner.setVisibility(Spinner.VISIBLE);
				break;
			case R.id.chkTitAuto:
				if (check.isChecked())
					titleLayout.setVisibility(LinearLayout.GONE);
				else
					titleLayout.setVisibility(LinearLayout.VISIBLE);
				break;
		}
		return true;
	}	
	
	/**
	 * Opens the file chooser. The chosen path arrives in onActivityResult.
	 */
	public boolean Restore(View v)
	{
		Intent intent = new Intent(this, FileChooserActivity.class);
		startActivityForResult(intent, RESTORE_REQUEST);
		return true;
	}	
	
	/**
	 * Only the back control is handled; it closes the screen, and onPause stores the settings.
	 */
	public void myInteraction(View v) 
	{
	    switch (v.getId())
	    {
	    	case R.id.iBack:
				super.finish();
	    		break;
	    	default: break;
	    }
	}		
	
    /**
     * Reads the PATH extra and asks for confirmation only if that file exists. Restore starts only
     * after OK.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
      if (resultCode==RESULT_OK && requestCode == RESTORE_REQUEST)
      { 
    	  Bundle b = returnedIntent.getExtras();
    	  final String strPath = b.getString("PATH");
    	  if (strPath != null)
    	  {
    		  File file = new File(strPath);
    		  if (file.exists())
    		  {
	    		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		 builder.setTitle(getString(R.string.restore))
	    		 .setMessage(String.format(getString(R.string.resto_mess), strPath))
	    		 .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
	    			 @Override
	    			 public void onClick(DialogInterface dialog, int id) {
	    				 dialog.dismiss();  
	    			 }
	    		 })
	    		 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						runRestore(strPath);
					}
	    		 })
	    		 .show();
    		  }
    	  }
      }
    }	
	
	/**
	 * The adapter is set before loadPreferences so the stored category position can be selected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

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


		setContentView(R.layout.activity_settings);

		expandSwitch = (Switch)findViewById(R.id.swExp);
		categoryAutoCheck = (CheckBox)findViewById(R.id.chkCatAuto);
		titleAutoCheck =(CheckBox)findViewById(R.id.chkTitAuto);
		titleLayout = (LinearLayout)findViewById(R.id.linTitle);
		customTitleView = (TextView)findViewById(R.id.tCustomTitle);

		categorySpinner = (Spinner)findViewById(R.id.spin1);
		SettingsCategoryAdapter adapterSpinCat;
		if (Locale.getDefault().getLanguage().equals("fr"))
			adapterSpinCat = new SettingsCategoryAdapter(this, R.layout.list_categ, SpotStore.categoryNamesFr);
		else
			adapterSpinCat = new SettingsCategoryAdapter(this, R.layout.list_categ, SpotStore.categoryNamesEn);
		categorySpinner.setAdapter(adapterSpinCat);          

		loadPreferences();
		
		//Google admob ad
		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setVisibility(View.VISIBLE);		
	}
	
    @Override
    public void onDestroy() {
      super.onDestroy();
		destroyed = true;
		if (adView != null)
			adView.destroy();
    }	

	/**
	 * Writes every setting on each pause. apply stores them without blocking.
	 */
	@Override
	protected void onPause() { //La fenêtre passe au second-plan
		super.onPause();
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("EXPAND", expandSwitch.isChecked());
		
		// An automatic category is stored as −1 and an automatic title as an empty string, the
		// markers loadPreferences checks for.
		if (categoryAutoCheck.isChecked())
			editor.putInt("LOC_CAT", -1);
		else
			editor.putInt("LOC_CAT", categorySpinner.getSelectedItemPosition());
		
		if (titleAutoCheck.isChecked())
			editor.putString("LOC_TITLE", "");
		else
			editor.putString("LOC_TITLE", customTitleView.getText().toString().trim());		
		
		//Distance
		RadioButton radbut = (RadioButton)findViewById(R.id.radDist1);
		editor.putBoolean("DISTANCE", radbut.isChecked());
		
		//Coordinates
		radbut = (RadioButton)findViewById(R.id.radCoord1);
		editor.putBoolean("COORDS", radbut.isChecked());		
		
		editor.apply();
		
		//admob
		if (adView != null)
			adView.pause();		
	}

	@Override
	public void onResume() { //La fenêtre passe au premier-plan	
		super.onResume();
		
		//admob
		if (adView != null)
			adView.resume();
	}		
}
