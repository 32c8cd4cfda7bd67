/*
 * Runs the native stitcher on a background work queue, over either a list of image paths or a
 * video URI, and reports progress through local broadcasts. enqueueWork packs settings, the input
 * and a temp-file flag into an ACTION_STITCH intent. onHandleWork sends intents that carry a data
 * URI to handleVideoUri and all others to handleBundle. Each handler copies settings into fields,
 * broadcasts a start flag, blocks in BimostitchJNIWrapper.stitch with this service as the
 * callbacks, then broadcasts a done intent. Meanwhile, panoramas_recognized sets per-event shares
 * of a 100-point progress scale, and on_progress adds them into progressVal.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BimostitchJobService extends JobIntentService implements BimostitchCallBacks{
    public static final String ACTION_STITCH = "com.facebook.rethinkvision.Bimostitch.action.STITCH";

    /**
     * This is the id of the notification channel created in onCreate.
     */
    public static String CHANNEL_ID = "Bimostitch";

    /**
     * Both enqueueWork overloads use this id; JobIntentService expects one job id per service
     * class.
     */
    public static int JOB_ID = 100;

    // Stages reported by the native stitcher
    static final int PANORAMA_RECOGNIZER = 0;
    static final int BUNDLE_ADJUSTER = 1;
    static final int RENDERER = 2;
    static final int STITCHER_ENGINE = 3;
    static final int FRAME_TRACKER = 4;

    // Events reported by the native stitcher
    static final int ON_IMAGE_LOADED = 0;
    /**
     * These codes are compared against the event argument of on_progress; several events are
     * handled in more than one stage.
     */
    static final int ON_FEATURES_DETECTED = 1;
    static final int ON_FEATURES_MATCHED = 3;
    static final int ON_IMAGE_MATCHED = 4;
    static final int ON_IMAGE_RENDERED = 5;
    static final int ON_PARAMETERS_ESTIMATED = 6;
    static final int ON_PANORAMA_CROPPING = 7;
    static final int ON_IMAGE_WARPED = 8;
    static final int ON_IMAGE_BLURRED = 9;
    static final int ON_IMAGE_MASK_COMPUTED = 10;
    static final int ON_FRAME_PROCESSED = 11;

    boolean notification_on = true;
    /**
     * Set from the image count by init(int) and overwritten by panoramas_recognized; on_progress
     * uses it as the "of n" total for camera-indexed messages.
     */
    protected int total_cameras_;
    public static final String BACKGROUND_STITCH = "com.facebook.rethinkvision.Bimostitch.action.BACKGROUND_STITCH";
    public static final String FOREGROUND_STITCH = "com.facebook.rethinkvision.Bimostitch.action.FOREGROUND_STITCH";
    public static final String STITCH_DONE_FLAG = "com.facebook.rethinkvision.Bimostitch.stitch_done";
    public static final String STITCH_START_FLAG = "com.facebook.rethinkvision.Bimostitch.stitch_start";
    public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES";

    /**
     * Each of these is the number of progress points added to progressVal per matching event. The
     * first four are set by init, and the renderer and calibration shares by panoramas_recognized.
     */
    double on_image_loaded_contribution_;
    double on_features_detected_contribution_;
    double on_image_matched_contribution_;
    double on_features_matched_contribution_;
    double on_calibration_contribution_;
    double on_renderer_image_loaded_contribution_;
    double on_image_warped_contribution_;
    double on_image_blurred_contribution_;
    double on_image_mask_computed_contribution_;
    double on_image_rendered_contribution_;
    double on_cropping_panorama_contribution;
    /**
     * Running percentage for the current job; post clamps what it broadcasts to 100, but the field
     * itself can exceed that.
     */
    double progressVal;
    protected int total_panoramas_ = 0;
    boolean auto_crop;
    boolean auto_exposure_balancing;
    /**
     * True when settings.preview_id > -1; it selects which share table panoramas_recognized builds
     * and whether temp images are cleared.
     */
    boolean stitchingFromSavedState = false;
    int blending;
    /**
     * Used as the action of every progress, start and done broadcast, so receivers for foreground
     * and background stitching get separate streams.
     */
    String stitchMode = BACKGROUND_STITCH;

    /**
     * Only video jobs set this; on_progress reads it for FRAME_TRACKER events.
     */
    private VideoFrameGrabber videoFrameGrabber;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, BimostitchSettings settings,
                                   String[] selected_images,  boolean delete_temp_files) {
        Intent intent = new Intent(context, BimostitchJobService.class);
        intent.setAction(ACTION_STITCH);
        Bundle bundle = new Bundle();
        bundle.putBoolean(DELETE_TEMP_FILES, delete_temp_files);
        // With images in the bundle and no data URI, onHandleWork routes this intent to
        // handleBundle.
        bundle.putStringArray(Constants.SELECTED_IMAGES, selected_images);
        bundle.putSerializable(BimostitchSettings.SETTINGS, settings);
        intent.putExtras(bundle);
        enqueueWork(context, BimostitchJobService.class, JOB_ID, intent);
    }

    /**
     * Convenience method for enqueuing work in to this service.
     * 100 is the job Id
     */
    public static void enqueueWork(Context context, BimostitchSettings settings, Uri uri,  boolean delete_temp_files) {
        Intent intent = new Intent(context, BimostitchJobService.class);
        intent.setAction(ACTION_STITCH);
        // The data URI is what makes onHandleWork choose handleVideoUri; no image list is sent.
        intent.setData(uri);
        Bundle bundle = new Bundle();
        bundle.putBoolean(DELETE_TEMP_FILES, delete_temp_files);
        bundle.putSerializable(BimostitchSettings.SETTINGS, settings);
        intent.putExtras(bundle);
        enqueueWork(context, BimostitchJobService.class, JOB_ID, intent);
    }

    /**
     * Events not listed here are ignored. camera_index is counted against total_cameras_, and
     * panorama_index against total_panoramas_. Progress adds up the per-event shares set in init
     * and panoramas_recognized.
     */
    @Override
    public void on_progress(int panorama_index, int camera_index, int event, int stage) {
        // Example: after init(4), each image adds 1.25 on load, 2.5 on features detected, 2.5 on
        // image matched and 3.75 on features matched, so four of each bring progressVal to 40.
        if(PANORAMA_RECOGNIZER == stage) {
            switch(event) {
                case ON_IMAGE_LOADED:
                    progressVal += on_image_loaded_contribution_;
                    post(getResources().getString(R.string.on_image_loaded),
                            camera_index, progressVal, total_cameras_);
                    break;
                case ON_FEATURES_DETECTED:
                    progressVal += on_features_detected_contribution_;
                    post(getResources().getString(R.string.extracted_features),
                            camera_index, progressVal, total_cameras_);
                    break;
                case ON_IMAGE_MATCHED:
                    progressVal += on_image_matched_contribution_;
                    post(getResources().getString(R.string.matched_image),
                            camera_index, progressVal, total_cameras_);
                    break;
                case ON_FEATURES_MATCHED:
                    progressVal += on_features_matched_contribution_;
                    post(getResources().getString(R.string.matched_image),
                            camera_index, progressVal, total_cameras_);
                    break;
            }
        } else if(BUNDLE_ADJUSTER == stage) {
            switch (event) {
                case ON_PARAMETERS_ESTIMATED:
                    progressVal += on_calibration_contribution_;
                    post(getResources().getString(R.string.estimating_parameters),
                            panorama_index, progressVal, total_panoramas_);
                    break;
            }
        } else if(RENDERER == stage) {
            switch (event) {
                case ON_IMAGE_LOADED:
                    progressVal += on_renderer_image_loaded_contribution_;
                    post(getResources().getString(R.string.rendering_panorama),
                            panorama_index, progressVal, total_panoramas_);
                    break;
                case ON_IMAGE_WARPED:
                    progressVal += on_image_warped_contribution_;
                    post(getResources().getString(R.string.rendering_panorama),
                            panorama_index, progressVal, total_panoramas_);
                    break;
                case ON_IMAGE_RENDERED:
                    progressVal += on_image_rendered_contribution_;
                    post(getResources().getString(R.string.rendering_panorama),
                            panorama_index, progressVal, total_panoramas_);
                    break;
                case ON_PANORAMA_CROPPING:
                    progressVal += on_cropping_panorama_contribution;
                    post(getResources().getString(R.string.cropping_panorama),
                            panorama_index, progressVal, total_panoramas_);
                    break;
                // Mask and blur events in the renderer stage count against cameras, not panoramas.
                case ON_IMAGE_MASK_COMPUTED:
                    progressVal += on_image_mask_computed_contribution_;
                    post(getResources().getString(R.string.extracted_features),
                            camera_index, progressVal, total_cameras_);
                    break;
                case ON_IMAGE_BLURRED:
                    progressVal += on_image_blurred_contribution_;
                    post(getResources().getString(R.string.extracted_features),
                            camera_index, progressVal, total_cameras_);
                    break;
            }
        } else if(FRAME_TRACKER == stage) {
            switch (event) {
                case ON_FRAME_PROCESSED:
                    // Unlike the other cases this sets progressVal rather than adding to it, so
                    // frame reading covers up to 40 points; for example index 10, interval 1 and
                    // duration 20 give 10*40*1/20 = 20.
                    progressVal =
                            videoFrameGrabber.getIndex() * 40 * videoFrameGrabber.getTime_interval() /
                                    videoFrameGrabber.getDuration();
                    post(getResources().getString(R.string.on_frame_processed),
                            camera_index, progressVal, -1);
                    break;
            }
        }
    }

    /**
     * Stores the counts and builds the renderer and calibration shares; Math.max(count, 1) keeps a
     * zero count from dividing by zero. Fresh example: 4 cameras, 1 panorama, no blending or
     * exposure balancing gives calibration 10, renderer load 1.25, rendered 5.625 and warped 5.625
     * per camera. Added to init's 40, that totals 40+10+5+22.5+22.5 = 100.
     */
    @Override
    public void panoramas_recognized(int total_cameras_, int total_panoramas_) {
        final double stitching_pano_contribution_ = 100.0;
        final double image_load_proportion_ = 5.0,
                renderer_image_load_proportion_ = 25.0,
                calibrator_proportion_ = 10.0;
        final double saved_state_mask_proportion_ = 100.0 / 12.0;
        final double blurring_proportion_ = 5.0;
        // The parameters shadow the fields, so this. is needed for the assignment to reach the
        // field.
        this.total_cameras_ = total_cameras_;
        if(stitchingFromSavedState) {
            // Saved-state example with 3 cameras and auto_crop: cropping takes 100/12 ≈ 8.33,
            // renderer load (25 - 8.33)/3 ≈ 5.56, and rendered and warped 37.5/3 = 12.5 each
            // before blending adjustments.
            if(auto_crop)
                this.on_cropping_panorama_contribution = 100.0 / 12.0;
            else on_cropping_panorama_contribution = 0.0;
            on_renderer_image_loaded_contribution_ = (renderer_image_load_proportion_ -
                    on_cropping_panorama_contribution) /
                    Math.max(total_cameras_, 1);
            on_image_rendered_contribution_ = (stitching_pano_contribution_ * 0.75 / 2.0) /
                    Math.max(total_cameras_, 1);
            on_image_warped_contribution_ = (stitching_pano_contribution_ * 0.75 / 2.0) /
                    Math.max(total_cameras_, 1);
            // Blending mode 1 halves the rendered share and subtracts a per-camera blur share from
            // the warp share.
            if(blending == 1) {
                on_image_rendered_contribution_ = on_image_rendered_contribution_ / 2.0;
                on_image_blurred_contribution_ = saved_state_mask_proportion_ / Math.max(total_cameras_, 1);
                on_image_warped_contribution_ = on_image_warped_contribution_ - on_image_blurred_contribution_;
            }
            // Modes 1 and 2, or exposure balancing, subtract a per-camera mask share from the warp
            // share.
            if(blending == 1 || blending == 2 || auto_exposure_balancing) {
                on_image_mask_computed_contribution_ = saved_state_mask_proportion_ / Math.max(total_cameras_, 1);
                on_image_warped_contribution_ = on_image_warped_contribution_ - on_image_mask_computed_contribution_;
            }
            this.total_panoramas_ = total_panoramas_;

        } else {
            if (auto_crop)
                this.on_cropping_panorama_contribution = 0.0;
            else on_cropping_panorama_contribution = 0.0;
            // The calibration share is split across panoramas, so each ON_PARAMETERS_ESTIMATED
            // event adds one panorama's part.
            on_calibration_contribution_ = calibrator_proportion_ / Math.max(total_panoramas_, 1) -
                    on_cropping_panorama_contribution;
            on_renderer_image_loaded_contribution_ = image_load_proportion_ / Math.max(total_cameras_, 1);
            on_image_rendered_contribution_ = 22.5 / Math.max(total_cameras_, 1);
            on_image_warped_contribution_ = 22.5 / Math.max(total_cameras_, 1);
            if (blending == 1) {
                on_image_rendered_contribution_ = on_image_rendered_contribution_ / 2.0;
                on_image_blurred_contribution_ = blurring_proportion_ / Math.max(total_cameras_, 1);
                on_image_warped_contribution_ = on_image_warped_contribution_ - on_image_blurred_contribution_;
            }
            if (blending == 1 || blending == 2 || auto_exposure_balancing) {
                on_image_mask_computed_contribution_ = blurring_proportion_ / Math.max(total_cameras_, 1);
                on_image_warped_contribution_ = on_image_warped_contribution_ - on_image_mask_computed_contribution_;
            }
            this.total_panoramas_ = total_panoramas_;
        }
    }

    void handleBundle(Bundle extras) {
        if(extras != null) {
            BimostitchSettings settings = (BimostitchSettings) extras.getSerializable(BimostitchSettings.SETTINGS);
            // A preview id above -1 means resuming from a saved preview state.
            stitchingFromSavedState = settings.preview_id > -1;
            String[] selected_images = extras.getStringArray(Constants.SELECTED_IMAGES);
            // Only a fresh stitch calls BimostitchActivity.clearDir on the temp image directory.
            if(!stitchingFromSavedState)
                BimostitchActivity.clearDir(this, Constants.TEMP_IMG_DIR, selected_images);
            // Recognizer shares depend on the image count, so init runs before stitching;
            // selected_images must be present here.
            init(selected_images.length);

            boolean delete_temp_files = extras.getBoolean(DELETE_TEMP_FILES);

            int original_max_dim = settings.pano_maximum_dimension_;
            // Saving preview states caps the output dimension at 1000 only for this native call;
            // the original value is put back right after.
            if(settings.save_preview_states)
                settings.pano_maximum_dimension_ = 1000;

            // With no album name the job ends before any start or done broadcast is sent.
            if(null == settings.album_name_) return;
            notification_on = settings.notification_on;
            auto_crop = settings.auto_crop;
            auto_exposure_balancing = settings.auto_exposure;
            blending = settings.linear_blending_;

            // Saving preview states makes this a foreground stitch, so every broadcast below uses
            // FOREGROUND_STITCH as its action.
            if(settings.save_preview_states)
                stitchMode = FOREGROUND_STITCH;
            else stitchMode = BACKGROUND_STITCH;

            // This must follow the stitchMode assignment, because sendStartStitchFlag uses it as
            // the action.
            sendStartStitchFlag();

            // This call blocks the work thread while the native code calls back into on_progress
            // and panoramas_recognized.
            String[] progress_reports = BimostitchJNIWrapper.stitch(selected_images,
                    settings, this);

            settings.pano_maximum_dimension_ = original_max_dim;

            Intent done_flag = new Intent();
            done_flag.setAction(stitchMode);

            // A null result still produces a done broadcast, just without panorama paths or
            // preview id.
            if(progress_reports != null) {
                Bundle bundle = new Bundle();
                bundle.putStringArray(Constants.BIMOSTITCH_PANORAMA_PATHS, progress_reports);
                bundle.putInt(Constants.PREVIEW_ID, settings.preview_id);
                // For camera stitching, the source image paths are returned along with the
                // results.
                if(settings.stitchingFromCamera)
                    bundle.putStringArray(Constants.SELECTED_IMAGES, selected_images);
                done_flag.putExtras(bundle);
            }
            done_flag.putExtra(STITCH_DONE_FLAG, true);
            done_flag.putExtra(DELETE_TEMP_FILES, delete_temp_files);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done_flag);
        }
    }

    void handleVideoUri(Uri videoUri, Bundle extras) {
        if(videoUri != null && extras != null) {
            BimostitchSettings settings = (BimostitchSettings) extras.getSerializable(BimostitchSettings.SETTINGS);
            stitchingFromSavedState = settings.preview_id > -1;

            videoFrameGrabber = new VideoFrameGrabber(this, videoUri, settings.frame_rate);

            // The no-argument init zeros the recognizer shares, so progress before rendering comes
            // from FRAME_TRACKER events instead.
            init();

            boolean delete_temp_files = extras.getBoolean(DELETE_TEMP_FILES);

            int original_max_dim = settings.pano_maximum_dimension_;
            if(settings.save_preview_states)
                settings.pano_maximum_dimension_ = 1000;

            if(null == settings.album_name_) {
                // The grabber is released on this early exit as well as after stitching.
                videoFrameGrabber.release();
                return;
            }
            notification_on = settings.notification_on;
            auto_crop = settings.auto_crop;
            auto_exposure_balancing = settings.auto_exposure;
            blending = settings.linear_blending_;

            if(settings.save_preview_states)
                stitchMode = FOREGROUND_STITCH;
            else stitchMode = BACKGROUND_STITCH;

            sendStartStitchFlag();

            String[] progress_reports = BimostitchJNIWrapper.stitch(videoFrameGrabber,
                    settings, this);

            videoFrameGrabber.release();
            settings.pano_maximum_dimension_ = original_max_dim;

            Intent done_flag = new Intent();
            done_flag.setAction(stitchMode);

            if(progress_reports != null) {
                Bundle bundle = new Bundle();
                bundle.putStringArray(Constants.BIMOSTITCH_PANORAMA_PATHS, progress_reports);
                bundle.putInt(Constants.PREVIEW_ID, settings.preview_id);
                done_flag.putExtras(bundle);
            }
            done_flag.putExtra(STITCH_DONE_FLAG, true);
            done_flag.putExtra(DELETE_TEMP_FILES, delete_temp_files);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done_flag);
        }
    }

    /**
     * Example: message "Rendering", index 0, progressVal 57.9 and total 3 give reports ["57",
     * "Rendering 1 of 3"], with the R.string.of text between the numbers; the cast truncates, and
     * any value over 100 is sent as 100.
     */
    public void post(String message, int index, double progressVal, int total) {
        if(progressVal > 100) progressVal = 100;

        Intent progress = new Intent(stitchMode);

        String[] reports = new String[2];
        reports[0] = "" +(int) progressVal;
        if(total > 0)
            reports[1] = message + " " +
                    (index + 1) +
                    " " +
                    getResources().getString(R.string.of) + " " + total;
        else reports[1] = message;

        Bundle bundle = new Bundle();
        bundle.putStringArray(Constants.BIMOSTITCH_PROGRESS_MESSAGE, reports);
        progress.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    public void sendStartStitchFlag() {
        // The action is the current stitchMode, so callers must set it first.
        Intent start_flag = new Intent(stitchMode);
        start_flag.putExtra(STITCH_START_FLAG, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(start_flag);
    }

    /**
     * Splits 40 progress points across the images (5 load, 10 detect, 10 match, 15 feature match)
     * and restarts progressVal at 0; an empty image list divides by zero, which gives infinite
     * double shares.
     */
    public void init(int total_cameras) {
        final double image_load_proportion_ = 5.0;

        this.total_cameras_ = total_cameras;
        on_image_loaded_contribution_ = image_load_proportion_ / this.total_cameras_;
        on_features_detected_contribution_ = 10.0 / this.total_cameras_;
        on_image_matched_contribution_ = 10.0 / this.total_cameras_;
        on_features_matched_contribution_ = 15.0 / this.total_cameras_;
        progressVal = 0;
    }

    /**
     * Video jobs do not know a camera count yet, so the recognizer shares are zeroed.
     */
    public void init() {
        on_image_loaded_contribution_ = 0;
        on_features_detected_contribution_ = 0;
        on_image_matched_contribution_ = 0;
        on_features_matched_contribution_ = 0;
        progressVal = 0;
    }

    public BimostitchJobService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BimostitchActivity.createNotification posts on this channel; Android 8+ drops a
        // notification whose channel does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Intents with any other action are ignored.
        if (ACTION_STITCH.equals(intent.getAction())) {
            Uri videoUri = intent.getData();
            Bundle extras = intent.getExtras();
            // A data URI means video input; otherwise the extras must hold the image list.
            if(videoUri != null)
                handleVideoUri(videoUri, extras);
            else handleBundle(extras);
        }
    }
}
