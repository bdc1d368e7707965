/* Stand-in for OpenCV 3.0's camera view, the one the layout names: see CameraBridgeViewBase. */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {
    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
