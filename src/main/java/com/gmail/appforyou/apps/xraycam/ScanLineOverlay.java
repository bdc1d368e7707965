package com.gmail.appforyou.apps.xraycam;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.d;
import org.opencv.core.e;
import org.opencv.core.f;
import org.opencv.imgproc.Imgproc;

/**
 * Sweeps a tinted band across the frame. The band moves by 10 on each call and wraps back to 0.
 */
public class ScanLineOverlay {

	private static final e redColor = new e(130, 0, 0, 255);
	private static final e cyanColor = new e(0, 130, 130, 255);
	
	private Mat redLayer = null;
	private Mat cyanLayer = null;
	private int scanLineY;
	private boolean resetPending = true;

	public void reset() {
		resetPending = true;
	}
	
	public void drawScanLine(Mat edges) {
		if (redLayer == null) {
			// Band size is 21. Integer division gives 21 / 3 = 7, which is used for the inner
			// stripe and the blur size.
			int sl_c = 21;
			
			redLayer = new Mat(edges.l(), sl_c, org.opencv.core.a.d);
			redLayer.a(new e(0, 0, 0, 255));
			cyanLayer = new Mat(edges.l(), sl_c, org.opencv.core.a.d);
			cyanLayer.a(new e(0, 0, 0, 255));

			d layerRect = new d();
			layerRect.a = sl_c / 3;
			layerRect.b = 0;
			layerRect.d = edges.l();
			layerRect.c = sl_c / 3;
			
			Imgproc.a(redLayer, layerRect.b(),
					layerRect.c(), redColor, -1);

			Imgproc.a(cyanLayer, layerRect.b(),
					layerRect.c(), cyanColor, -1);
			
			Imgproc.a(redLayer, redLayer, new f(
					sl_c / 3, sl_c / 3));
			Imgproc.a(cyanLayer, cyanLayer, new f(
					sl_c / 3, sl_c / 3));
		}
		
		if(resetPending) {
			// After reset() the band restarts a third of the way along; for example, 480 / 3 =
			// 160.
			scanLineY = edges.m() / 3;
		}
		resetPending = false;
		
		d roiRect = new d();
		roiRect.a = scanLineY;
		roiRect.b = 0;
		roiRect.d = edges.l();
		roiRect.c = redLayer.m();
		
		Mat edgesSub = edges.a(roiRect);
		Core.a(edgesSub, 1, cyanLayer, -1.f, 0, edgesSub);
		Core.a(edgesSub, redLayer, edgesSub);

		// repete-se
		if ((scanLineY += 10) > edges.m() - redLayer.m()) {
			scanLineY = 0;
		}
	}
}
