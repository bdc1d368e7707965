/*
 * Shows one saved photo full screen, read from the URI passed as the "path" intent extra, with the
 * share icon painted into its top-right corner. A read failure shows an alert and leaves onCreate
 * early, so the interstitial is never created in that case. Back shows the interstitial once it
 * has loaded, and ViewAdCloseListener finishes the activity when it closes; otherwise back behaves
 * normally.
 */
package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

public class ActivityView extends Activity {

	Bitmap bitmap = null;
	Uri imageUri;
	InterstitialAd interstitialAd;
	
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder()
			    .addTestDevice("YOUR_TEST_DEVICE_ID")
			    .build();
		interstitialAd.loadAd(adRequest);
	}
	
	@Override
    public void onBackPressed() {
		// The null check covers the early return in onCreate after a failed read, which skips
		// creating interstitialAd.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
		    interstitialAd.show();
		} else {
			super.onBackPressed();
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view);
		
		Bitmap shareButton = BitmapFactory.decodeResource(getResources(), R.drawable.button_share);

		final ImageView iv = findViewById(R.id.imageView);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			imageUri = Uri.parse(extras.getString("path"));
			try {
				bitmap = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), imageUri);
			} catch (IOException e) {
				e.printStackTrace();
				
				new AlertDialog.Builder(this)
		        .setMessage(getResources().getString(R.string.not_file_exist))
		        .setPositiveButton(android.R.string.yes, new DismissDialogListener(this))
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .show();
		        
				return;
			}

			// Drawing through a Canvas needs a mutable bitmap, so the decoded image is copied with
			// the mutable flag set and the icon goes onto the copy.
			Bitmap b = bitmap.copy(bitmap.getConfig(), true);
			Canvas sizedCanvas = new Canvas(b);
			// x = image width minus icon width and y = 0 put the icon flush with the top-right
			// corner. Example: 1080 wide with a 200-wide icon gives x = 880.
			sizedCanvas.drawBitmap(shareButton, b.getWidth() - shareButton.getWidth(), 0, null);
			iv.setImageBitmap(b);
			iv.setOnTouchListener(new ShareTouchListener(this, shareButton));
		}
		
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		loadInterstitialAd();
		
		interstitialAd.setAdListener(new ViewAdCloseListener(this));
	}

}
