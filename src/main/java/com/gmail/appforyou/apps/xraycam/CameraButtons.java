package com.gmail.appforyou.apps.xraycam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.c;
import org.opencv.core.d;
import org.opencv.imgproc.Imgproc;

/**
 * Draws the shutter and gallery buttons into each frame, maps taps onto them, saves photos, and
 * keeps the URI of the last saved photo.
 */
public class CameraButtons {

	private Mat normalButton;
	private Mat pressedButton;
	private Mat galleryButton;
	private Mat galleryPressedButton;
	private d shutterBounds;
	private d galleryBounds;
	public Uri photoUri;
	private Context context;

	public CameraButtons(Context context, Uri photoUri) {
		this.context = context;
		this.photoUri = photoUri;
	}

	/**
	 * Each temporary Mat is released right after conversion, so only the four button Mats stay
	 * allocated.
	 */
	public void loadButtonImages() {
		try {
			Mat tmp = Utils.a(context, R.drawable.button, -1);
			normalButton = new Mat(tmp.i(), org.opencv.core.a.d);
			Imgproc.a(tmp, normalButton, 9);
			tmp.g();

			tmp = Utils.a(context, R.drawable.button_press, -1);
			pressedButton = new Mat(tmp.i(), org.opencv.core.a.d);
			Imgproc.a(tmp, pressedButton, 9);
			tmp.g();

			tmp = Utils.a(context, R.drawable.button_gallery, -1);
			galleryButton = new Mat(tmp.i(), org.opencv.core.a.d);
			Imgproc.a(tmp, galleryButton, 9);
			tmp.g();

			tmp = Utils.a(context, R.drawable.button_gallery_press, -1);
			galleryPressedButton = new Mat(tmp.i(), org.opencv.core.a.d);
			Imgproc.a(tmp, galleryPressedButton, 9);
			tmp.g();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void drawShutterButton(Mat edges, boolean pressed) {
		// Bounds are computed only once, from the first frame, so later frames must have the same
		// size. Example: shutterBounds.b = 640/2 - 100/2 = 270 centres the button; shutterBounds.a
		// = 480 - 1 - 80 = 399.
		if (shutterBounds == null) {
			shutterBounds = new d();
			shutterBounds.d = normalButton.l();
			shutterBounds.c = normalButton.m();

			shutterBounds.b = edges.l() / 2
					- normalButton.l() / 2;
			shutterBounds.a = edges.m() - 1
					- normalButton.m();
		}
		// This region is built from the stored bounds, so it must fit inside every frame passed in
		// later.
		Mat edgesSub = edges.a(shutterBounds.b, shutterBounds.b
				+ shutterBounds.d, shutterBounds.a,
				shutterBounds.a + shutterBounds.c);
		if (pressed) {
			pressedButton.a(edgesSub);
		} else {
			normalButton.a(edgesSub);
		}
	}

	public void drawGalleryButton(Mat edges, boolean pressed) {
		if (galleryBounds == null) {
			galleryBounds = new d();
			galleryBounds.d = galleryButton.l();
			galleryBounds.c = galleryButton.m();

			// The gallery button sits at 0 on the axis where the shutter is centred, and at the
			// same far edge as the shutter.
			galleryBounds.b = 0;
			galleryBounds.a = edges.m() - 1
					- galleryButton.m();
		}
		Mat edgesSub = edges.a(galleryBounds.b, galleryBounds.b
				+ galleryBounds.d, galleryBounds.a,
				galleryBounds.a + galleryBounds.c);
		if (pressed) {
			galleryPressedButton.a(edgesSub);
		} else {
			galleryButton.a(edgesSub);
		}
	}

	public void release() {
		if (normalButton != null) {
			normalButton.g();
		}
		if (pressedButton != null) {
			pressedButton.g();
		}
		if (galleryButton != null) {
			galleryButton.g();
		}
		if (galleryPressedButton != null) {
			galleryPressedButton.g();
		}
		
		// Nulling the fields lets a second release() call skip Mats that are already released.
		normalButton = null;
		pressedButton = null;
		galleryButton = null;
		galleryPressedButton = null;
	}

	public boolean handleShutterTap(Mat edges, c tapPoint) {
		boolean tappedShutter = false;
		// shutterBounds is null until the first frame is drawn, so earlier taps are ignored.
		if (shutterBounds != null && shutterBounds.a(tapPoint)) {
			tappedShutter = savePhoto(edges);
			if(tappedShutter) {

				Toast.makeText(this.context,
						R.string.save_photo,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		return tappedShutter;
	}

	public boolean handleGalleryTap(Activity context, c tapPoint) {
		boolean tappedGallery = false;
		
		if (galleryBounds != null && galleryBounds.a(tapPoint)) {
			// The tap counts as pressed whether or not an intent is actually posted.
			tappedGallery = true;
			try {
				// With a saved photo, ActivityView opens it. Otherwise a generic image viewer
				// intent is sent.
				if (photoUri != null) {
					String pathFoto = photoUri.toString();
					Intent intent = new Intent(context,
							ActivityView.class);
					intent.putExtra("path", pathFoto);
					new Handler().postDelayed(new OpenPhotoRunnable(this, context, intent), 100);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setType("image/*");
					new Handler().postDelayed(new OpenGalleryRunnable(this, context, intent), 100);
				}
			} catch (Exception e) {
			}
		}
		
		return tappedGallery;
	}
	
	public boolean savePhoto(Mat edges) {
		// saved becomes false when the directory cannot be created or the photo cannot be written.
		boolean saved = true;

		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + this.context.getResources().getString(R.string.app_name) + "/");

		if (!mediaStorageDir.isDirectory() && !mediaStorageDir.mkdirs()) {
			saved = false;
			Toast.makeText(this.context,
					R.string.failed_create_dir,
					Toast.LENGTH_SHORT).show();
		} else {
			// The timestamp has one-second resolution. Two saves in the same second produce the
			// same image_yyyyMMdd_HHmmss.jpg name, and the later save overwrites the earlier file.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			File mediaFile;
			mediaFile = new File(mediaStorageDir, "image_" + timeStamp + ".jpg");
			
			Bitmap bitmapSalvar = Bitmap.createBitmap(edges.b(), edges.h(),
					Bitmap.Config.ARGB_8888);
			Utils.a(edges, bitmapSalvar);
			
		    Matrix matrix = new Matrix();

		    // The 90-degree rotation swaps the saved dimensions; for example, a 640x480 bitmap
		    // becomes 480x640.
		    matrix.postRotate(90);
		    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapSalvar, 0, 0, bitmapSalvar.getWidth(), bitmapSalvar.getHeight(), matrix, true);
		    if(rotatedBitmap != null) { 
				edges.g();
		    	
				try {
					OutputStream fOut = null;
					fOut = new FileOutputStream(mediaFile);
					BufferedOutputStream bos = new BufferedOutputStream(fOut);
					try {
						// 100 is the highest JPEG quality setting.
						rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
					} finally {
						bos.close();
					}

					rotatedBitmap.recycle();
					
					final Uri uri = Uri .fromFile(mediaFile);
					// photoUri changes only once the photo is written, so the gallery button opens it.
					this.photoUri = uri;
					// Asks the media scanner to index the new file so gallery apps list it.
					Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					scanIntent.setData(uri);
					this.context.sendBroadcast(scanIntent);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
				rotatedBitmap.recycle();
		    }
		}

		return saved;
	}
}
