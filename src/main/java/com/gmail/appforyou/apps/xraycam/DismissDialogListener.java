package com.gmail.appforyou.apps.xraycam;

import android.content.DialogInterface;

/**
 * Positive-button handler for ActivityView's missing-file alert. Clicking only dismisses the
 * dialog.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
	final ActivityView activity;

	DismissDialogListener(ActivityView activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog closes itself; nothing else to do
	}
	
	
}
