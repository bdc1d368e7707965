/*
 * Stand-in for OpenCV 3.0's camera view under the app's shortened names: no camera here. While
 * started it hands its listener a frame about every 50 ms on the main looper, read from the picture
 * that the system property camera.image names (a plain gray 640x480 frame when none is named), and
 * shows the Mat that the listener returns unscaled at its top-left.
 */
package org.opencv.android;

import static org.bytedeco.opencv.global.opencv_imgcodecs.imread;
import static org.bytedeco.opencv.global.opencv_imgproc.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.bytedeco.opencv.opencv_core.Scalar;
import org.opencv.core.Mat;

public class o extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private s listener;
    private boolean started;
    private Bitmap shown;

    public o(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(s listener) {
        this.listener = listener;
    }

    /** Nothing to switch off: this stand-in has no frame-rate meter. */
    public void d() {
    }

    /** Starts the camera. */
    public void a() {
        Mat first = picture();
        started = true;
        listener.a(first.b(), first.h());
        handler.postDelayed(nextFrame, 50);
    }

    /** Stops the camera. */
    public void b() {
        handler.removeCallbacks(nextFrame);
        if (started) {
            started = false;
            listener.a();
        }
    }

    private static Mat picture() {
        String path = System.getProperty("camera.image");
        Mat rgba = new Mat();
        if (path == null) {
            rgba.mat.create(480, 640, org.opencv.core.a.d);
            rgba.mat.put(new Scalar(128, 128, 128, 255));
        } else {
            cvtColor(imread(path), rgba.mat, COLOR_BGR2RGBA);
        }
        return rgba;
    }

    private void deliverFrame() {
        final Mat rgba = picture();
        final Mat gray = new Mat();
        cvtColor(rgba.mat, gray.mat, COLOR_RGBA2GRAY);
        Mat result = listener.a(new q() {
            public Mat a() {
                return rgba;
            }

            public Mat b() {
                return gray;
            }
        });
        if (shown == null || shown.getWidth() != result.b() || shown.getHeight() != result.h()) {
            shown = Bitmap.createBitmap(result.b(), result.h(), Bitmap.Config.ARGB_8888);
        }
        Utils.a(result, shown);
        invalidate();
        handler.postDelayed(nextFrame, 50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, null);
        }
    }
}
