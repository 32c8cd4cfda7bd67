package stubs;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for Android's media scanner: scanFile adds each existing file as a row of
 * MediaStoreProvider, its bucket being its folder, then tells the listener; a missing file adds
 * nothing and gets a null URI.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            File file = new File(path);
            Uri uri = null;
            if (file.exists()) {
                File folder = file.getParentFile();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.getPath().toLowerCase(Locale.ROOT).hashCode()));
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (callback != null)
                callback.onScanCompleted(path, uri);
        }
    }
}
