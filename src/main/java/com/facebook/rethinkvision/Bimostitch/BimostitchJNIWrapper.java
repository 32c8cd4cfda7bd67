/*
 * Loads the native bimostitch library and declares two native stitch calls, for image file names
 * or video frames, reporting through callbacks.
 */
package com.facebook.rethinkvision.Bimostitch;

public class BimostitchJNIWrapper {

    static {
        System.loadLibrary("bimostitch");
    }


    public static native String[] stitch(String[] filenames, BimostitchSettings settings, BimostitchCallBacks callbacks);

    public static native String[] stitch(VideoFrameGrabber videoFrameGrabber,
                                         BimostitchSettings settings, BimostitchCallBacks callbacks);
}
