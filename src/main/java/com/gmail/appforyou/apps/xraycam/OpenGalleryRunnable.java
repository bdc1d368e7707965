/*
 * Starts the image-viewing intent that CameraButtons.handleGalleryTap posts with a 100 ms delay
 * when no photo has been saved yet.
 */
package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.content.Intent;

class OpenGalleryRunnable implements Runnable {

	final CameraButtons camera;
	final Activity context;
	final Intent intent;
	
	OpenGalleryRunnable(CameraButtons camera, Activity context, Intent intent) {
		this.camera = camera;
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
