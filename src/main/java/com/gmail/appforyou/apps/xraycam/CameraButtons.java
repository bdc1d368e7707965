/*
 * Owns the four button images as RGBA Mats, paints them onto camera frames and hit-tests taps
 * against the same rectangles. The rectangles are computed on the first draw, so taps that arrive
 * earlier match nothing. photoUri holds the last saved photo: savePhoto updates it, and
 * handleGalleryTap and the activity's state saving read it. loadButtonImages must run before any
 * draw, and release frees the images.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraButtons {

	private Mat normalButton;
	private Mat pressedButton;
	private Mat galleryButton;
	private Mat galleryPressedButton;
	private Rect shutterBounds;
	private Rect galleryBounds;
	public Uri photoUri;
	private Context context;

	public CameraButtons(Context context, Uri photoUri) {
		this.context = context;
		this.photoUri = photoUri;
	}

	public void loadButtonImages() {
		try {
			// COLOR_GRAY2RGBA accepts only single-channel input, so these drawables must decode to
			// one channel; the result is four-channel to match the CV_8UC4 frames.
			Mat tmp = Utils.loadResource(context, R.drawable.button, Imgcodecs.IMREAD_UNCHANGED);
			normalButton = new Mat(tmp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(tmp, normalButton, Imgproc.COLOR_GRAY2RGBA);
			tmp.release();

			tmp = Utils.loadResource(context, R.drawable.button_press, Imgcodecs.IMREAD_UNCHANGED);
			pressedButton = new Mat(tmp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(tmp, pressedButton, Imgproc.COLOR_GRAY2RGBA);
			tmp.release();

			tmp = Utils.loadResource(context, R.drawable.button_gallery, Imgcodecs.IMREAD_UNCHANGED);
			galleryButton = new Mat(tmp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(tmp, galleryButton, Imgproc.COLOR_GRAY2RGBA);
			tmp.release();

			tmp = Utils.loadResource(context, R.drawable.button_gallery_press, Imgcodecs.IMREAD_UNCHANGED);
			galleryPressedButton = new Mat(tmp.size(), CvType.CV_8UC4);
			Imgproc.cvtColor(tmp, galleryPressedButton, Imgproc.COLOR_GRAY2RGBA);
			tmp.release();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void drawShutterButton(Mat frame, boolean pressed) {
		// Bounds are computed only once, from the first frame, so later frames must have the same
		// size. Example: shutterBounds.y = 480/2 - 100/2 = 190 centres the button; shutterBounds.x
		// = 640 - 1 - 80 = 559.
		if (shutterBounds == null) {
			shutterBounds = new Rect();
			shutterBounds.height = normalButton.rows();
			shutterBounds.width = normalButton.cols();

			shutterBounds.y = frame.rows() / 2
					- normalButton.rows() / 2;
			shutterBounds.x = frame.cols() - 1
					- normalButton.cols();
		}
		// submat is a view into frame, so copyTo writes the button pixels into the frame itself;
		// the button and the rectangle have the same size, so nothing is reallocated.
		Mat frameSub = frame.submat(shutterBounds.y, shutterBounds.y
				+ shutterBounds.height, shutterBounds.x,
				shutterBounds.x + shutterBounds.width);
		if (pressed) {
			pressedButton.copyTo(frameSub);
		} else {
			normalButton.copyTo(frameSub);
		}
	}

	public void drawGalleryButton(Mat frame, boolean pressed) {
		if (galleryBounds == null) {
			galleryBounds = new Rect();
			galleryBounds.height = galleryButton.rows();
			galleryBounds.width = galleryButton.cols();

			// Top-right corner: with a 640-wide frame and an 80-wide image, x = 640 - 1 - 80 =
			// 559.
			galleryBounds.y = 0;
			galleryBounds.x = frame.cols() - 1
					- galleryButton.cols();
		}
		Mat frameSub = frame.submat(galleryBounds.y, galleryBounds.y
				+ galleryBounds.height, galleryBounds.x,
				galleryBounds.x + galleryBounds.width);
		if (pressed) {
			galleryPressedButton.copyTo(frameSub);
		} else {
			galleryButton.copyTo(frameSub);
		}
	}

	/**
	 * Nulling after release lets this run repeatedly, and before any load, without touching freed
	 * Mats.
	 */
	public void release() {
		if (normalButton != null) {
			normalButton.release();
		}
		if (pressedButton != null) {
			pressedButton.release();
		}
		if (galleryButton != null) {
			galleryButton.release();
		}
		if (galleryPressedButton != null) {
			galleryPressedButton.release();
		}
		
		normalButton = null;
		pressedButton = null;
		galleryButton = null;
		galleryPressedButton = null;
	}

	public boolean handleShutterTap(Mat frame, Point tapPoint) {
		boolean tappedShutter = false;
		// With no bounds yet, or a tap outside them, nothing is saved and false is returned.
		if (shutterBounds != null && shutterBounds.contains(tapPoint)) {
			tappedShutter = savePhoto(frame);
			if(tappedShutter) {

				Toast.makeText(this.context,
						R.string.save_photo,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		return tappedShutter;
	}

	public boolean handleGalleryTap(Activity context, Point tapPoint) {
		boolean tappedGallery = false;
		
		// Returns true for any tap inside the bounds, whether or not an activity is actually
		// started.
		if (galleryBounds != null && galleryBounds.contains(tapPoint)) {
			tappedGallery = true;
			try {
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
	
	public boolean savePhoto(Mat frame) {
		// saved becomes false when the directory cannot be created or the photo cannot be written.
		boolean saved = true;

		// Photos go into a folder named after the app_name string at the root of external storage.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + this.context.getResources().getString(R.string.app_name) + "/");

		if (!mediaStorageDir.isDirectory() && !mediaStorageDir.mkdirs()) {
			saved = false;
			Toast.makeText(this.context,
					R.string.failed_create_dir,
					Toast.LENGTH_SHORT).show();
		} else {
			// The name has one-second resolution, so two saves in the same second write to the
			// same file and the later one replaces the earlier.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			File mediaFile = new File(mediaStorageDir, "image_" + timeStamp + ".jpg");
			
			// ARGB_8888 at the frame's width and height is the bitmap matToBitmap needs for a
			// four-channel Mat.
			Bitmap bitmapSalvar = Bitmap.createBitmap(frame.width(), frame.height(),
					Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(frame, bitmapSalvar);
			
		    Matrix matrix = new Matrix();

		    // Positive angles turn clockwise, so a 640x480 frame becomes a 480x640 portrait image.
		    matrix.postRotate(90);
		    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapSalvar, 0, 0, bitmapSalvar.getWidth(), bitmapSalvar.getHeight(), matrix, true);
		    if(rotatedBitmap != null) { 
				frame.release();
		    	
				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mediaFile));
					try {
						// JPEG at quality 100.
						rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
					} finally {
						bos.close();
					}

					rotatedBitmap.recycle();
					
					final Uri uri = Uri .fromFile(mediaFile);
					// photoUri changes only once the photo is written, so the gallery button opens it.
					this.photoUri = uri;
					// The scan broadcast makes the gallery index the new file.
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
