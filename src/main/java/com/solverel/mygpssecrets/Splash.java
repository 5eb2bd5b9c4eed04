/*
 * Shows the splash layout, loads all spots through SpotStore in the sort mode saved in
 * preferences, then opens ListSpots after a fixed delay and closes itself.
 */
package com.solverel.mygpssecrets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class Splash extends Activity{

	private final String groupKey = "GROUP";
	/**
	 * Used when the preferences hold no value for groupKey.
	 */
	private final int defaultGroup = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		//Load all spots in a whack
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREF_FILE), Context.MODE_PRIVATE);
		int sortModeCode = pref.getInt(groupKey, defaultGroup);		
		// The stored integer is mapped to a SortMode by SpotStore.toSortMode.
		SpotStore.SortMode mode = SpotStore.toSortMode(sortModeCode);
		SpotStore.loadSpots(this, mode);
		
		//Start the main activity
		Handler h = new Handler();
		// After 1200 ms ListSpots is started and finish removes the splash from the back stack.
		h.postDelayed(new Runnable() {			
			@Override
			public void run() {
				Intent main = new Intent(Splash.this, ListSpots.class);
				startActivity(main);
				finish();
			}
		}, 1200);  	
	}



}
