/*
 * Gathers shared constants: metadata property names for panoramas, integer request codes,
 * directory names, and the keys under which settings live in shared preferences. The class only
 * defines values; BimostitchSettings.load reads most of the preference keys and uses TEMP_DIR as
 * its temporary folder name.
 */
package com.facebook.rethinkvision.Bimostitch;

public class Constants {

    // Panorama Properties
    public static final String GOOGLE_PANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
    /**
     * Local property names within the panorama namespace above; together they describe the full
     * panorama size, the cropped area's size and offset, the projection type and the stitching
     * software.
     */
    public static final String PROPERTY_STITCHER = "StitchingSoftware";
    public static final String PROPERTY_USE_VIEWER = "UsePanoramaViewer";
    public static final String PROPERTY_CROPPED_HEIGHT = "CroppedAreaImageHeightPixels";
    public static final String PROPERTY_HEIGHT = "FullPanoHeightPixels";
    public static final String PROPERTY_WIDTH = "FullPanoWidthPixels";
    public static final String PROPERTY_CROPPED_WIDTH = "CroppedAreaImageWidthPixels";
    public static final String PROPERTY_CROPPED_LEFT = "CroppedAreaLeftPixels";
    public static final String PROPERTY_CROPPED_TOP = "CroppedAreaTopPixels";
    public static final String PROPERTY_PROJECTION = "ProjectionType";
    /**
     * Android package name of the Google Photos app.
     */
    public static final String GOOGLE_PHOTOS = "com.google.android.apps.photos";

    // Request codes
    public static final int REQUEST_PICK_IMAGES = 0;
    /**
     * The request codes are all distinct (0 to 2 and 12 to 22), which lets each returned result be
     * matched to the request that started it; a new code needs an unused value.
     */
    public static final int REQUEST_PICK_IMAGES_SAF = 1;

    public static final int CAPTURE_IMAGES_FROM_CAMERA = 2;
    public static final int DISCARD_DIALOG_REQUEST_CODE = 14;
    public static final int MESSAGE_DIALOG_REQUEST_CODE = 12;
    public static final int RENAME_DIALOG_REQUEST_CODE = 13;
    public static final int CROP_PANORAMA = 15;
    public static final int EDIT_PANORAMA = 16;
    public static final int SHARE_PANORAMA = 17;
    public static final int SHARE_APP = 18;
    public static final int PERMISSIONS_REQUEST_READ_STORAGE = 19;
    public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 20;
    public static final int CAPTURE_VIDEO = 21;
    public static final int REQUEST_PICK_VIDEO = 22;

    // Preferences
    public static final String APP_RATER = "apprater";
    public static final String ANALYTICS = "analytics";
    public static final String APP_RATER_DONT_SHOW = "dontshowagain";
    public static final String ANALYTICS_DONT_SHOW = "analyticsdontshowagain";
    /**
     * These three are directory names rather than preference keys; TEMP_DIR is resolved through
     * getPrivateStorageDir in BimostitchSettings.load.
     */
    public static final String TEMP_DIR = "temp";
    public static final String TEMP_IMG_DIR = "temp_img";
    public static final String TEMP_SHARE_DIR = "share";
    public static final String SELECTED_ALBUM = "SELECTED_ALBUM";
    public static final String SELECTED_IMAGES = "SELECTED_IMAGES";
    public static final String BIMOSTITCH_PROGRESS_MESSAGE = "progress message";
    public static final String BIMOSTITCH_PANORAMA_PATHS = "progress reports";
    public static final String WORK_LOCK_TAG = "MyWakelockTag";
    public static final String PRO_VERSION = "pro_version";
    public static final String PRO_VERSION_DONT_SHOW = "pro_version_dontshowagain";
    public static final String ADS_COUNTER = "adscounter";
    public static final String ADS_COUNTER_COUNT = "adscount";
    public static final String PREVIEW_ID = "preview_id";
    /**
     * load parses blending, projection and format from strings, reads the seek bar and frame rate
     * keys as ints, the album key as a string and the rest as booleans. Changing a key's text
     * orphans values already saved under the old one.
     */
    public static final String KEY_LIST_PREFERENCE_BLENDING = "blendingPreferences";
    /**
     * Not read by BimostitchSettings.load.
     */
    public static final String KEY_LIST_PREFERENCE_OUTPUT = "outputPreferences";
    public static final String KEY_LIST_PREFERENCE_ORIENTATION = "pref_key_autostraighten";
    public static final String KEY_LIST_PREFERENCE_ANTI_ALIASING = "pref_key_antialiasing";
    public static final String KEY_LIST_PREFERENCE_AUTO_CROP = "pref_key_auto_crop";
    /**
     * Holds an output area in megapixels, which load turns into a side length in pixels.
     */
    public static final String KEY_SEEKBAR_PREFERENCE_OUTPUT = "seek_bar_key";
    public static final String KEY_EDIT_TEXT_PREFERENCE = "outputAlbumPreferences";
    public static final String KEY_LIST_PREFERENCE_AUTO_EXPOSURE = "pref_key_auto_exposure";
    public static final String KEY_LIST_PREFERENCE_PROJECTION = "pref_key_projection_surface";
    public static final String KEY_NOTIFICATION_PREFERENCE = "pref_key_notification_settings";
    public static final String KEY_PREVIEW_PREFERENCE = "pref_key_preview_settings";
    public static final String KEY_AUTO_DELETE_PREFERENCE = "pref_key_auto_delete_settings";
    public static final String KEY_COMPRESSION_SEEKBAR_PREFERENCE_OUTPUT = "compression_seek_bar_key";
    /**
     * Stored as a whole percentage; load divides it by 100 for the overlap ratio.
     */
    public static final String KEY_VIDEO_SEEKBAR_PREFERENCE_OUTPUT = "video_seek_bar_key";
    /**
     * Read with getInt, unlike the list keys that load parses from strings.
     */
    public static final String KEY_LIST_PREFERENCE_FRAME_RATE = "pref_key_frame_settings";
    public static final String KEY_LIST_PREFERENCE_FORMAT = "formatPreferences";
    public static final String KEY_LIST_PREFERENCE_AUTO_COLOR = "pref_key_auto_color";
}
