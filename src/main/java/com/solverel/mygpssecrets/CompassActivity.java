/*
 * Shows a compass image turned to the device's heading, worked out from accelerometer and
 * magnetometer readings. onResume registers the activity for both sensors and sets a
 * screen-rotation offset, and onPause unregisters it. Each onSensorChanged call smooths the new
 * reading into the shared gravity or geomagnetic array. Once both sensors have reported, it
 * derives the azimuth and rotates the image. When either sensor is absent, onStart shows a message
 * and dims the image. A banner ad is loaded in onCreate and paused, resumed and destroyed along
 * with the activity.
 */
package com.solverel.mygpssecrets;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CompassActivity extends Activity implements SensorEventListener {

	private TextView  infoText;
	private ImageView compassImage;

	//** Sensors
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	/**
	 * True only when both sensors exist; updateCompassVisibility reads it on every onStart.
	 */
	private boolean hasCompass;

	private float[] gravity = new float[3], geomagnetic = new float[3];
	/**
	 * Both stay false until each sensor has delivered a reading, so no rotation matrix is built
	 * from the zero-filled starting arrays.
	 */
	private boolean hasAccel = false, hasMagnetic = false;
	private float rotationMatrix[] = new float[9];
	private float orientation[] = new float[3];
	private float azimuth = 0f;

	/**
	 * Degrees added to the heading to make up for the screen rotation; recomputed on each onResume
	 * because the rotation can change while paused.
	 */
	private int displayOffset = 0;

	private AdView mAdView = null;
	
	//*********************************************************
	private void updateCompassVisibility(){
		if (!hasCompass){
			infoText.setText(R.string.info_sat_no_compass);
			compassImage.setAlpha(0.40f);
		}
	}
	//*********************************************************
	private int getDisplayRotation(){
		return ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	//***************************************************************
	// M O U S E
	//***************************************************************
	public void myInteraction(View v) {
		// Only the back view is handled: it closes the activity, and clicks from any other id are
		// ignored.
		switch (v.getId()) {
		case R.id.iBack:
			super.finish();
			break;
		}
	}
	//***************************************************************
	// M A I N
	//***************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);
		infoText=(TextView)findViewById(R.id.tInfo);
		infoText.setText("");
		compassImage=(ImageView)findViewById(R.id.imBouss);

		//Compass
		sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		hasCompass=(magnetometer!=null && accelerometer!=null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Before Jelly Bean, fullscreen is set as a window flag; later versions hide the
			// status bar through the decor view's system UI visibility.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		//*** Init Admob
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());
		mAdView.setVisibility(View.VISIBLE);
	}
	//***************************************************************
	protected void onStart(){
		super.onStart();
		updateCompassVisibility();
	}
	//***************************************************************
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdView != null){
			mAdView.destroy();
		}
	}
	//***************************************************************
	protected void onPause(){
		super.onPause();
		//** Unregister with compass
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magnetometer);
		if (mAdView != null){
			mAdView.pause();
		}

	}
	//***************************************************************
	protected void onResume(){
		super.onResume();
		//** Register with compass
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer,SensorManager.SENSOR_DELAY_UI);

		// Reset azimuth offset based on display orientation
		switch (getDisplayRotation()){
		case Surface.ROTATION_0: displayOffset = 0; break;
		// With the device turned a quarter turn so that the display reports ROTATION_90, 90
		// degrees are taken off the heading.
		case Surface.ROTATION_90: displayOffset = -90; break;
		case Surface.ROTATION_180: displayOffset = 180; break;
		case Surface.ROTATION_270: displayOffset = 90; break;
		}

		if (mAdView != null){
			mAdView.resume();
		}

	}

	//***************************************************************
	//* COMPASS
	//***************************************************************
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	//-------------------------------------------------------------------------------------
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == accelerometer) {
			// A copy of the event values and the previous smoothed values go to SpotUtils.lowPass,
			// and its result replaces the stored gravity.
			gravity = SpotUtils.lowPass(event.values.clone(), gravity);
			hasAccel = true;
		}
		else if (event.sensor == magnetometer) {
			geomagnetic = SpotUtils.lowPass(event.values.clone(), geomagnetic);
			hasMagnetic = true;
		}
		if (hasAccel && hasMagnetic) {
			// Needs both smoothed vectors; orientation[0] then holds the azimuth in radians.
			SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
			SensorManager.getOrientation(rotationMatrix, orientation);
			// Azimuth and offset realignment
			azimuth = (-(float)(Math.toDegrees(orientation[0]) + 360) + displayOffset) % 360;
			// Casting to int truncates the angle to whole degrees before the image is rotated.
			compassImage.setRotation((int)azimuth);
		}
	}

}
