/*
 * Stand-in for OpenCV 3.0's Android Utils: the bitmap conversions of bytedeco's copy of this class
 * need Android's natives, so these are written on OpenCV's Java API.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class Utils {
    /** Decodes a resource's bytes as imdecode does with these flags. */
    public static Mat loadResource(Context context, int resourceId, int flags) throws IOException {
        try (InputStream input = context.getResources().openRawResource(resourceId)) {
            MatOfByte bytes = new MatOfByte(input.readAllBytes());
            Mat result = Imgcodecs.imdecode(bytes, flags);
            bytes.release();
            return result;
        }
    }

    /** Bitmap to a four-channel RGBA Mat of the bitmap's size. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgba = new byte[pixels.length * 4];
        // Bitmap.getPixels gives unpremultiplied colors, so translucent pixels match OpenCV's
        // bitmapToMat only with unPremultiplyAlpha set.
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) Color.red(pixels[i]);
            rgba[4 * i + 1] = (byte) Color.green(pixels[i]);
            rgba[4 * i + 2] = (byte) Color.blue(pixels[i]);
            rgba[4 * i + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Mat of 1, 3 or 4 channels, the bitmap's size, to the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat converted = new Mat();
        if (mat.channels() == 4) {
            mat.copyTo(converted);
        } else {
            Imgproc.cvtColor(mat, converted, mat.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_RGB2RGBA);
        }
        byte[] rgba = new byte[(int) converted.total() * 4];
        converted.get(0, 0, rgba);
        converted.release();
        int[] pixels = new int[rgba.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(rgba[4 * i + 3] & 255, rgba[4 * i] & 255, rgba[4 * i + 1] & 255, rgba[4 * i + 2] & 255);
        }
        // Unlike OpenCV, which asserts equal sizes, this fails only when the Mat holds fewer
        // pixels than the bitmap.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
