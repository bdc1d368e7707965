/*
 * Reads the viewer's bitmap and imageUri again at every touch, so it follows whatever photo the
 * activity holds at that moment. A down event is mapped into photo pixels and tested against the
 * button's corner, and a hit starts a send intent from the activity.
 */
package com.gmail.appforyou.apps.xraycam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch handler for ActivityView's photo. A touch on the share button, drawn flush with the
 * photo's right edge at its top, shares the shown photo; a touch elsewhere does nothing.
 */
class ShareTouchListener implements View.OnTouchListener {
	final ActivityView activity;
	final Bitmap shareButton;

	ShareTouchListener(ActivityView activity, Bitmap shareButton) {
		this.activity = activity;
		this.shareButton = shareButton;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down is judged and other actions go unconsumed, so one tap shares at most once.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		// The ImageView shows the photo scaled; its inverted image matrix maps the touch back into
		// the photo's pixels.
		Matrix toPhoto = new Matrix();
		((ImageView) v).getImageMatrix().invert(toPhoto);
		float[] point = { event.getX(), event.getY() };
		toPhoto.mapPoints(point);

		// E.g. a 480-wide photo with a 40-wide button gives buttonLeft 440, so photo x 440 to 479
		// with y below the button's height is a hit.
		int buttonLeft = activity.bitmap.getWidth() - shareButton.getWidth();
		if (point[0] < buttonLeft || point[0] >= activity.bitmap.getWidth()
				|| point[1] < 0 || point[1] >= shareButton.getHeight()) {
			return false;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, activity.imageUri);
		activity.startActivity(share);
		return true;
	}
}
