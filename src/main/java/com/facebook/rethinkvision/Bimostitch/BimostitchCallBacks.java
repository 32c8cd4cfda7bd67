package com.facebook.rethinkvision.Bimostitch;

/**
 * Progress reports from the native stitcher, which calls these through JNI.
 */
public interface BimostitchCallBacks {

    void on_progress(int panorama_index, int camera_index, int event, int stage);

    void panoramas_recognized(int total_cameras_, int total_panoramas_);
}
