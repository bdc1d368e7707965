package com.gmail.appforyou.apps.xraycam;

import android.content.Context;
import android.util.Log;

import org.opencv.android.g;

class OpenCvLoaderCallback extends g {
	final ActivityXrayCam activity;

	OpenCvLoaderCallback(ActivityXrayCam activity, Context appContext) {
		super(appContext);
		this.activity = activity;
	}

	@Override
	public void a(int status) {
		switch (status) {
		// Status 0 is the success case; it creates frameProcessor and starts the camera view.
		// Every other status is passed to the base handler.
		case 0: {
			// OpenCV loaded successfully
			Log.i(ActivityXrayCam.LOG_TAG, "OpenCV loaded successfully");

			if (activity.frameProcessor != null)
				activity.frameProcessor.release();
			activity.frameProcessor = new XRayPipeline(activity);
			activity.cameraView.a();
		}
			break;
		default: {
			super.a(status);
		}
			break;
		}
	}
};
