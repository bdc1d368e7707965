/*
 * Stand-in for OpenCV 3.0's camera view: no camera here. While started it hands its listener a
 * frame about every 50 ms on the main looper, read from the picture that the system property
 * camera.image names (a plain gray 640x480 frame when none is named), and shows the Mat that the
 * listener returns unscaled at its top-left.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * A plain View drawn in onDraw, where OpenCV's camera view is a SurfaceView that draws each frame
 * on its holder's canvas.
 */
public abstract class CameraBridgeViewBase extends View {
    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private CvCameraViewListener2 listener;
    private boolean started;
    private Bitmap shown;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    /** Nothing to switch off: this stand-in has no frame-rate meter. */
    public void disableFpsMeter() {
    }

    public void enableView() {
        Mat first = picture();
        started = true;
        listener.onCameraViewStarted(first.width(), first.height());
        handler.postDelayed(nextFrame, 50);
    }

    public void disableView() {
        handler.removeCallbacks(nextFrame);
        if (started) {
            started = false;
            listener.onCameraViewStopped();
        }
    }

    private static Mat picture() {
        String path = System.getProperty("camera.image");
        if (path == null) {
            return new Mat(480, 640, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));
        }
        Mat rgba = new Mat();
        Imgproc.cvtColor(Imgcodecs.imread(path), rgba, Imgproc.COLOR_BGR2RGBA);
        return rgba;
    }

    private void deliverFrame() {
        final Mat rgba = picture();
        final Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Mat result = listener.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        });
        // A null Mat from the listener throws here, where OpenCV's view skips drawing that frame.
        if (shown == null || shown.getWidth() != result.width() || shown.getHeight() != result.height()) {
            shown = Bitmap.createBitmap(result.width(), result.height(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(result, shown);
        invalidate();
        // Frames are posted on the main looper, where OpenCV's view delivers them from its own
        // camera worker thread.
        handler.postDelayed(nextFrame, 50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }
}
