package com.facebook.rethinkvision.Bimostitch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native stitching engine (the Java half of stubs/native/bimostitch.c, which
 * hands both stitch calls here). It does no feature matching: it reports each of the engine's
 * progress events once an image (a panorama for the whole-panorama ones), then lays the decodable inputs side by side at one height as a single panorama.
 */
class StitcherStandIn {

    static String[] stitch(String[] filenames, BimostitchSettings settings, BimostitchCallBacks callbacks) {
        List<Bitmap> images = new ArrayList<Bitmap>();
        for (int i = 0; i < filenames.length; i++) {
            Bitmap image = BitmapFactory.decodeFile(filenames[i]);
            if (image != null) {
                callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_LOADED, BimostitchJobService.PANORAMA_RECOGNIZER);
                callbacks.on_progress(0, i, BimostitchJobService.ON_FEATURES_DETECTED, BimostitchJobService.PANORAMA_RECOGNIZER);
                callbacks.on_progress(0, i, BimostitchJobService.ON_FEATURES_MATCHED, BimostitchJobService.PANORAMA_RECOGNIZER);
                callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_MATCHED, BimostitchJobService.PANORAMA_RECOGNIZER);
                images.add(image);
            }
        }
        return render(images, settings, callbacks);
    }

    static String[] stitch(VideoFrameGrabber videoFrameGrabber, BimostitchSettings settings, BimostitchCallBacks callbacks) {
        List<Bitmap> frames = new ArrayList<Bitmap>();
        Bitmap frame;
        while ((frame = videoFrameGrabber.grabNextFrame(settings.pano_maximum_dimension_, settings.pano_maximum_dimension_)) != null) {
            callbacks.on_progress(0, frames.size(), BimostitchJobService.ON_FRAME_PROCESSED, BimostitchJobService.FRAME_TRACKER);
            frames.add(frame);
        }
        return render(frames, settings, callbacks);
    }

    // One panorama of all the inputs, its longer side at most pano_maximum_dimension_; null ("no
    // match") for fewer than two inputs.
    private static String[] render(List<Bitmap> images, BimostitchSettings settings, BimostitchCallBacks callbacks) {
        if (images.size() < 2)
            return null;
        callbacks.panoramas_recognized(images.size(), 1);
        callbacks.on_progress(0, 0, BimostitchJobService.ON_PARAMETERS_ESTIMATED, BimostitchJobService.BUNDLE_ADJUSTER);

        int height = Integer.MAX_VALUE;
        for (Bitmap image : images)
            height = Math.min(height, image.getHeight());
        double width = 0;
        for (Bitmap image : images)
            width += image.getWidth() * (double) height / image.getHeight();
        double scale = Math.min(1.0, settings.pano_maximum_dimension_ / Math.max(width, height));

        Bitmap panorama = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(panorama);
        double left = 0;
        for (int i = 0; i < images.size(); i++) {
            Bitmap image = images.get(i);
            callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_LOADED, BimostitchJobService.RENDERER);
            double right = left + image.getWidth() * scale * height / image.getHeight();
            canvas.drawBitmap(image, null, new Rect((int) left, 0, (int) right, panorama.getHeight()), null);
            callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_WARPED, BimostitchJobService.RENDERER);
            callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_MASK_COMPUTED, BimostitchJobService.RENDERER);
            callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_BLURRED, BimostitchJobService.RENDERER);
            callbacks.on_progress(0, i, BimostitchJobService.ON_IMAGE_RENDERED, BimostitchJobService.RENDERER);
            left = right;
            image.recycle();
        }
        callbacks.on_progress(0, 0, BimostitchJobService.ON_PANORAMA_CROPPING, BimostitchJobService.RENDERER);

        // Previews are named by their panorama index, so a re-stitch overwrites the shown file.
        String path;
        if (settings.save_preview_states)
            path = settings.temp_directory_path_ + "preview" + Math.max(settings.preview_id, 0) + ".jpg";
        else path = BitmapHelper.getOutputName(settings.album_name_);
        if (settings.output_format == 1) {
            String name = path.substring(0, path.length() - 4);
            path = name + ".png";
            for (int i = 1; !settings.save_preview_states && new File(path).exists(); i++)
                path = name + "_" + i + ".png";
        }
        BitmapHelper.saveBitmap(panorama, path, settings.compression_quality);
        panorama.recycle();
        return new String[]{path};
    }
}
