/*
 * Holds the user's stitching options as one serializable object, filled from the app's default
 * shared preferences by load, which the Context constructor calls. Most values are copied as
 * stored; the output size, overlap percentage and temporary directory path are converted on the
 * way in, stitchingFromCamera is reset, and preview_id is left alone.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;

/**
 * The fixed serialVersionUID stops the stream version from changing with unrelated edits to the
 * class.
 */
public class BimostitchSettings implements Serializable{

    public static final String SETTINGS = "settings";
    private static final long serialVersionUID = 3139458538964711085L;
    public  int linear_blending_;
    public  boolean auto_straighten_;
    public  boolean anti_aliasing;
    public  boolean auto_crop;
    public  int pano_maximum_dimension_;
    public  String temp_directory_path_;
    public  String album_name_;
    public  boolean auto_exposure;
    public  int projection_surface;
    public  int output_format;
    public  int compression_quality;
    public  int frame_rate;
    public  boolean notification_on;
    public  boolean save_preview_states;
    public  boolean auto_delete;
    public  boolean auto_color;
    /**
     * load never sets this, so it stays at -1 unless a caller changes it.
     */
    public  int preview_id = -1;
    public  double overlap_ratio;
    public  boolean stitchingFromCamera;

    /**
     * Every other field keeps its Java default; nothing is read from preferences here.
     */
    public BimostitchSettings() {
        auto_delete = false;
    }

    public BimostitchSettings(Context context) {
        load(context);
    }

    /**
     * Overwrites every field except preview_id. For the output size, a stored seek bar value of 4
     * gives 1000 * sqrt(4) = 2000 pixels, and the default 1 gives 1000.
     */
    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Blending, projection and format are stored as numeric strings; if one is absent,
        // parseInt receives null and throws NumberFormatException.
        linear_blending_ = Integer.parseInt(prefs.getString(Constants.KEY_LIST_PREFERENCE_BLENDING, null));
        auto_straighten_ = prefs.getBoolean(Constants.KEY_LIST_PREFERENCE_ORIENTATION, true);
        anti_aliasing = prefs.getBoolean(Constants.KEY_LIST_PREFERENCE_ANTI_ALIASING, true);
        auto_crop = prefs.getBoolean(Constants.KEY_LIST_PREFERENCE_AUTO_CROP, true);
        // The seek bar stores the area in megapixels; convert it to a side length in pixels
        pano_maximum_dimension_ = (int) (1000 * Math.sqrt(prefs.getInt(Constants.KEY_SEEKBAR_PREFERENCE_OUTPUT, 1)));
        // The trailing separator lets callers append file names directly.
        temp_directory_path_ = BimostitchActivity.getPrivateStorageDir(context, Constants.TEMP_DIR).toString() + File.separator;
        album_name_ = prefs.getString(Constants.KEY_EDIT_TEXT_PREFERENCE, null);
        auto_exposure = prefs.getBoolean(Constants.KEY_LIST_PREFERENCE_AUTO_EXPOSURE, true);
        projection_surface = Integer.parseInt(prefs.getString(Constants.KEY_LIST_PREFERENCE_PROJECTION, null));
        notification_on = prefs.getBoolean(Constants.KEY_NOTIFICATION_PREFERENCE, true);
        save_preview_states = prefs.getBoolean(Constants.KEY_PREVIEW_PREFERENCE, false);
        auto_delete = prefs.getBoolean(Constants.KEY_AUTO_DELETE_PREFERENCE, false);
        compression_quality = prefs.getInt(Constants.KEY_COMPRESSION_SEEKBAR_PREFERENCE_OUTPUT, 100);
        overlap_ratio = prefs.getInt(Constants.KEY_VIDEO_SEEKBAR_PREFERENCE_OUTPUT, 66);
        // overlap_ratio is a double, so this is floating division: the default 66 becomes 0.66.
        overlap_ratio /= 100;
        frame_rate = prefs.getInt(Constants.KEY_LIST_PREFERENCE_FRAME_RATE, 10);
        output_format = Integer.parseInt(prefs.getString(Constants.KEY_LIST_PREFERENCE_FORMAT, null));
        auto_color = prefs.getBoolean(Constants.KEY_LIST_PREFERENCE_AUTO_COLOR, true);
        // Not a stored preference; each load resets it.
        stitchingFromCamera = false;
    }
}
