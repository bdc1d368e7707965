/*
 * Finishes the camera screen when the interstitial shown on back press is closed.
 */
package com.gmail.appforyou.apps.xraycam;

import com.google.android.gms.ads.AdListener;

class XrayAdCloseListener extends AdListener {
	final ActivityXrayCam activity;

	XrayAdCloseListener(ActivityXrayCam activity) {
		this.activity = activity;
	}

	@Override
	public void onAdClosed() {
		activity.finish();
	}
}
