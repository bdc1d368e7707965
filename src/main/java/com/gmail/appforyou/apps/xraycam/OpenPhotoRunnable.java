/*
 * Starts the intent that opens the last saved photo in ActivityView, posted by
 * CameraButtons.handleGalleryTap with a 100 ms delay.
 */
package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.content.Intent;

class OpenPhotoRunnable implements Runnable {

	final CameraButtons camera;
	final Activity context;
	final Intent intent;
	
	OpenPhotoRunnable(CameraButtons camera, Activity context, Intent intent) {
		this.camera = camera;
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
