/*
 * Finishes the photo viewer when the interstitial shown on back press is closed.
 */
package com.gmail.appforyou.apps.xraycam;

import com.google.android.gms.ads.AdListener;

class ViewAdCloseListener extends AdListener {
	final ActivityView activity;

	ViewAdCloseListener(ActivityView activity) {
		this.activity = activity;
	}

	@Override
	public void onAdClosed() {
		activity.finish();
	}
}
