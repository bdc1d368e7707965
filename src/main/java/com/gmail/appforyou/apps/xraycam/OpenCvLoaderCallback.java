package com.gmail.appforyou.apps.xraycam;

import android.content.Context;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;

class OpenCvLoaderCallback extends BaseLoaderCallback {
	final ActivityXrayCam activity;

	OpenCvLoaderCallback(ActivityXrayCam activity, Context appContext) {
		super(appContext);
		this.activity = activity;
	}

	@Override
	public void onManagerConnected(int status) {
		switch (status) {
		// SUCCESS creates frameProcessor and starts the camera view. Every other status is passed
		// to the base handler.
		case SUCCESS: {
			// OpenCV loaded successfully
			Log.i(ActivityXrayCam.LOG_TAG, "OpenCV loaded successfully");

			if (activity.frameProcessor != null)
				activity.frameProcessor.release();
			activity.frameProcessor = new XRayPipeline(activity);
			activity.cameraView.enableView();
		}
			break;
		default: {
			super.onManagerConnected(status);
		}
			break;
		}
	}
}
