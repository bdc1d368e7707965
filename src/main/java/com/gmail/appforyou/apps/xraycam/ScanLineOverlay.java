/*
 * Draws a moving vertical band on each frame: a 21-column strip first has a blurred cyan stripe
 * subtracted and then a blurred red stripe added. Each call moves the band 10 columns to the right
 * and wraps it back to column 0 at the right edge. After reset(), the next call restarts the band
 * at one third of the frame width. Both layers are built once, at the height of the first frame.
 */
package com.gmail.appforyou.apps.xraycam;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ScanLineOverlay {

	private static final Scalar redColor = new Scalar(130, 0, 0, 255);
	private static final Scalar cyanColor = new Scalar(0, 130, 130, 255);
	
	private Mat redLayer = null;
	private Mat cyanLayer = null;
	private int scanLineY;
	private boolean resetPending = true;

	public void reset() {
		resetPending = true;
	}
	
	public void drawScanLine(Mat frame) {
		if (redLayer == null) {
			int bandSize = 21;
			
			redLayer = new Mat(frame.rows(), bandSize, CvType.CV_8UC4);
			redLayer.setTo(new Scalar(0, 0, 0, 255));
			cyanLayer = new Mat(frame.rows(), bandSize, CvType.CV_8UC4);
			cyanLayer.setTo(new Scalar(0, 0, 0, 255));

			Rect layerRect = new Rect();
			// The colored stripe covers the middle third of the band, x = 7 and width 7 out of 21,
			// and the blur spreads it to soft edges.
			layerRect.x = bandSize / 3;
			layerRect.y = 0;
			layerRect.height = frame.rows();
			layerRect.width = bandSize / 3;
			
			Imgproc.rectangle(redLayer, layerRect.tl(),
					layerRect.br(), redColor, Core.FILLED);

			Imgproc.rectangle(cyanLayer, layerRect.tl(),
					layerRect.br(), cyanColor, Core.FILLED);
			
			Imgproc.blur(redLayer, redLayer, new Size(
					bandSize / 3, bandSize / 3));
			Imgproc.blur(cyanLayer, cyanLayer, new Size(
					bandSize / 3, bandSize / 3));
		}
		
		if(resetPending) {
			scanLineY = frame.cols() / 3;
		}
		resetPending = false;
		
		Rect roiRect = new Rect();
		roiRect.x = scanLineY;
		roiRect.y = 0;
		roiRect.height = frame.rows();
		roiRect.width = redLayer.cols();
		
		Mat frameSub = frame.submat(roiRect);
		// Both operations saturate at 0 and 255. Alpha goes 255 - 255 = 0, then 0 + 255 = 255, so
		// the frame stays opaque.
		Core.addWeighted(frameSub, 1, cyanLayer, -1.f, 0, frameSub);
		Core.add(frameSub, redLayer, frameSub);

		// repete-se
		if ((scanLineY += 10) > frame.cols() - redLayer.cols()) {
			scanLineY = 0;
		}
	}
}
