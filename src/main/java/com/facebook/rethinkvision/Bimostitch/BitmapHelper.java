package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for the image files the app reads and writes.
 */
public class BitmapHelper {

    /**
     * Writes the bitmap as PNG when the path ends in .png, otherwise as JPEG. A failed write
     * leaves no usable file, which readers treat as undecodable.
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the bitmap by the EXIF orientation and shrinks it to fit within width x height,
     * keeping its aspect. Returns the input itself when neither changes it.
     */
    public static Bitmap scale_bitmap(Bitmap bitmap, int width, int height, int orientation) {
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        boolean turned = degrees % 180 != 0;
        int w = turned ? bitmap.getHeight() : bitmap.getWidth();
        int h = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min(1f, Math.min(width / (float) w, height / (float) h));
        matrix.postScale(scale, scale);
        if (matrix.isIdentity())
            return bitmap;
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at or above the
     * requested ones.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A content URI through the app's FileProvider, so other apps can read a private file.
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The path of a new panorama file in the album folder, numbered past any file of that name.
     */
    public static String getOutputName(String albumName) {
        File dir = BimostitchActivity.getAlbumStorageDir(albumName);
        String name = "PANO_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists(); i++)
            file = new File(dir, name + "_" + i + ".jpg");
        return file.getPath();
    }

    /**
     * Copies every EXIF tag that src holds into dst, XMP aside (see copy_xmp).
     */
    public static void copyExifData(String src, String dst) {
        try {
            ExifInterface in = new ExifInterface(src);
            ExifInterface out = new ExifInterface(dst);
            for (Field field : ExifInterface.class.getFields()) {
                if (field.getName().startsWith("TAG_") && field.getType() == String.class) {
                    String tag = (String) field.get(null);
                    String value = in.getAttribute(tag);
                    if (value != null && !ExifInterface.TAG_XMP.equals(tag))
                        out.setAttribute(tag, value);
                }
            }
            out.saveAttributes();
        } catch (IOException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the XMP packet of src, such as its panorama properties, into dst.
     */
    public static void copy_xmp(String src, String dst) {
        try {
            byte[] xmp = new ExifInterface(src).getAttributeBytes(ExifInterface.TAG_XMP);
            if (xmp != null) {
                ExifInterface out = new ExifInterface(dst);
                out.setAttribute(ExifInterface.TAG_XMP, new String(xmp, "UTF-8"));
                out.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getLastDateModified(String path, Context context) {
        return DateFormat.getDateFormat(context).format(new Date(new File(path).lastModified()));
    }
}
