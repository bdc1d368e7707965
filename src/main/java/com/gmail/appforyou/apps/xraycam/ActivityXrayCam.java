/*
 * Runs the camera screen. Each OpenCV camera frame goes through XRayPipeline, an unannotated copy
 * is kept in scratchMat, and CameraButtons then paints the shutter and gallery buttons onto the
 * frame that is displayed. Touches on the camera view go to CameraButtons: the shutter saves
 * scratchMat and the gallery button opens the last photo or the gallery. The order of calls
 * matters: onResume loads OpenCV, and only a SUCCESS status creates frameProcessor and enables the
 * view, which in turn triggers onCameraViewStarted to load the button images. The last photo URI
 * is kept across recreation under the "path_foto" key.
 */
package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class ActivityXrayCam extends Activity implements CvCameraViewListener2, View.OnTouchListener {

	static final String LOG_TAG = "XRayCam";
	CameraBridgeViewBase cameraView;
	XRayPipeline frameProcessor;
	InterstitialAd interstitialAd;
	
	private Mat scratchMat;
	private CameraButtons cameraButtons;
	/**
	 * Set by the touch handler and read by onCameraFrame, which clears them after drawing, so a
	 * pressed button shows for exactly one frame.
	 */
	private boolean pressedShutter = false;
	private boolean pressedGallery = false;
	
	public ActivityXrayCam() {
		Log.i(LOG_TAG, "Instantiated new " + getClass());
	}
	
	private void requestAd() {
		AdRequest adRequest = new AdRequest.Builder()
			    .addTestDevice("YOUR_TEST_DEVICE_ID")
			    .build();
		interstitialAd.loadAd(adRequest);
	}
	
	@Override
	public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
		// frameProcessor is non-null here because the view is enabled only after it is created.
		Mat frame = frameProcessor.process(inputFrame);

		// Allocated once, at the size of the first processed frame.
		if (scratchMat == null) {
			scratchMat = new Mat(frame.size(), CvType.CV_8UC4);
		    
		}
		// This runs before the buttons are drawn onto the frame. scratchMat is what a shutter tap
		// hands to savePhoto; the lock keeps a shutter tap from reading it mid-copy.
		synchronized (this) {
			frame.copyTo(scratchMat);
		}

		cameraButtons.drawShutterButton(frame, pressedShutter);
		cameraButtons.drawGalleryButton(frame, pressedGallery);
		
		// Clearing here means the next frame draws the normal images again unless another tap
		// arrives.
		pressedShutter = false;
		pressedGallery = false;
		
		return frame;
	}

	@Override
	public void onCameraViewStopped() {
	}

	/**
	 * frameProcessor is created only inside this callback, on status SUCCESS.
	 */
	private BaseLoaderCallback openCvLoader = new OpenCvLoaderCallback(this, this);

	@Override
	public void onCameraViewStarted(int width, int height) {
		// release() nulls every image, so it is harmless on the first start and keeps a restarted
		// view from keeping the previous Mats.
		cameraButtons.release();
		cameraButtons.loadButtonImages();
	}

	@Override
    public void onBackPressed() {
		// interstitialAd is always assigned in onCreate, so no null check is needed here.
		if (interstitialAd.isLoaded()) {
		    interstitialAd.show();
		} else {
			super.onBackPressed();
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Uri photoSavedUri = null;
		Log.i(LOG_TAG, "called onCreate");
		super.onCreate(savedInstanceState);

		// Restores the URI that onSaveInstanceState stored under the same key; an empty string is
		// treated as absent.
		if (savedInstanceState != null) {
			String filename = savedInstanceState.getString("path_foto");
			if (filename != null && !filename.isEmpty()) {
				photoSavedUri = Uri.parse(filename);
			}
		}
		// Created before the view is enabled, so onCameraViewStarted and onTouch find it non-null.
		cameraButtons = new CameraButtons(this, photoSavedUri);

		// Keep the screen on while the camera is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Android accepts window features only before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		cameraView = findViewById(R.id.surface_view);
		cameraView.disableFpsMeter();
		cameraView.setVisibility(SurfaceView.VISIBLE);
		cameraView.setCvCameraViewListener(this);
		cameraView.setOnTouchListener(this);
		
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		requestAd();
		// When the ad closes, XrayAdCloseListener finishes this activity.
		interstitialAd.setAdListener(new XrayAdCloseListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cameraView != null)
			cameraView.disableView();
		if (frameProcessor != null) 
			frameProcessor.release();
		if (cameraButtons != null) 
			cameraButtons.release();
		if (scratchMat != null) 
			scratchMat.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The view is disabled on pause and re-enabled only through the loader status in onResume.
		if (cameraView != null)
			cameraView.disableView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both branches end with openCvLoader receiving a status. The camera pipeline exists only
		// after status SUCCESS.
		if (!OpenCVLoader.initDebug()) {
			Log.d(LOG_TAG,
					"Internal OpenCV library not found. Using OpenCV Manager for initialization");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, openCvLoader);
		} else {
			Log.d(LOG_TAG, "OpenCV library found inside package. Using it!");
			openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraButtons != null && cameraButtons.photoUri != null) {
			outState.putString("path_foto", cameraButtons.photoUri.toString());
		}
	}

	boolean initialized = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (cameraButtons != null) {
			switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN: 
		    	Point tapPoint = new Point();
		    	tapPoint.x = event.getX();
		    	tapPoint.y = event.getY();
		        
		    	synchronized (this) {
		    		// A tap hits the shutter only once shutterBounds exists, and that is set by
		    		// the first draw, which comes after scratchMat is allocated, so savePhoto
		    		// never receives a null Mat.
		    		pressedShutter = cameraButtons.handleShutterTap(scratchMat, tapPoint);
		    	}
		    	// Outside the lock because the gallery path does not touch scratchMat.
		    	pressedGallery = cameraButtons.handleGalleryTap(this, tapPoint);
		            
		        break;
		    case MotionEvent.ACTION_MOVE:
		        break;
		    case MotionEvent.ACTION_UP:
		        break;
			}
		}
		
		// Returning false leaves the event unconsumed; only ACTION_DOWN triggers any action.
		return false;
	}
}
