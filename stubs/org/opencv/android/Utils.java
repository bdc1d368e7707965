/* Stand-in for OpenCV 3.0's Android Utils under the app's shortened names; bytedeco's OpenCV does the work. */
package org.opencv.android;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC4;
import static org.bytedeco.opencv.global.opencv_imgcodecs.imdecode;
import static org.bytedeco.opencv.global.opencv_imgproc.*;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.opencv.core.Mat;

public class Utils {
    /** Decodes a resource's bytes as imdecode does with these flags (-1 keeps the file's channels). */
    public static Mat a(Context context, int resId, int flags) throws IOException {
        try (InputStream input = context.getResources().openRawResource(resId)) {
            byte[] bytes = input.readAllBytes();
            Mat result = new Mat();
            result.mat.put(imdecode(new org.bytedeco.opencv.opencv_core.Mat(new BytePointer(bytes)), flags));
            return result;
        }
    }

    /** Bitmap to a four-channel RGBA Mat of the bitmap's size. */
    public static void a(Bitmap bitmap, Mat mat) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        mat.mat.create(bitmap.getHeight(), bitmap.getWidth(), CV_8UC4);
        // An ARGB int lies in memory as B, G, R, A on the little-endian machines here.
        new IntPointer(mat.mat.data()).put(pixels);
        cvtColor(mat.mat, mat.mat, COLOR_BGRA2RGBA);
    }

    /** Mat of 1, 3 or 4 channels, the bitmap's size, to the bitmap. */
    public static void a(Mat mat, Bitmap bitmap) {
        org.bytedeco.opencv.opencv_core.Mat bgra = new org.bytedeco.opencv.opencv_core.Mat();
        int channels = mat.mat.channels();
        cvtColor(mat.mat, bgra, channels == 4 ? COLOR_RGBA2BGRA : channels == 1 ? COLOR_GRAY2BGRA : COLOR_RGB2BGRA);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        new IntPointer(bgra.data()).get(pixels);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
