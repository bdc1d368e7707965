/* Stand-in for OpenCV 3.0's library loader under the app's shortened names: bytedeco's natives are the library. */
package org.opencv.android;

import android.content.Context;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.global.opencv_objdetect;

public class ac {
    /** Loads the native library; true when it is there. */
    public static boolean a() {
        try {
            Loader.load(opencv_objdetect.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The separate OpenCV Manager app is not here: the callback gets a failure status. */
    public static void a(String version, Context context, g callback) {
        callback.a(255);
    }
}
