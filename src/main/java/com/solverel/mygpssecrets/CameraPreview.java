package com.solverel.mygpssecrets;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/***
 * Preview in the camera
 * 
 * 
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final SurfaceHolder holder;
	private final Camera camera;
	
	public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
   
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder sholder, int format, int w, int h) {
		// Restart the preview on the changed surface.
		if (holder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        // stop preview before making changes
        try {
            // The preview has to be stopped before it is attached to the changed surface. An error
            // here only means no preview was running.
            camera.stopPreview();
        } catch (Exception e){
          // ignore: tried to stop a non-existent preview
        }

        // start preview again
        try {
            // Any failure is ignored, and the view then shows no preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e){
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder sholder) {
		// The Surface has been created, now tell the camera where to draw the preview.
        try {
            // Preview errors are ignored here too.
            camera.setPreviewDisplay(sholder);
            camera.startPreview();
        } catch (Exception e) {
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sholder) {
	}

	
	
}
