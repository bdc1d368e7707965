/* Stand-in for OpenCV 3.0's base loader callback under the app's shortened names. */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class g {
    private final Context context;

    /** Called before the activity has a context: the context is only kept. */
    public g(Context context) {
        this.context = context;
    }

    /** 0 is success; any other status is a failure that closes the activity. */
    public void a(int status) {
        if (status != 0) {
            Log.e("OpenCVLoader", "OpenCV failed to load, status " + status);
            ((Activity) context).finish();
        }
    }
}
