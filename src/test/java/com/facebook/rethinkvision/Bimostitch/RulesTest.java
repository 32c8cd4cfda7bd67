/*
 * Checks rules behind the stitching flow by calling the classes directly rather than through
 * screens. It covers how BimostitchSettings converts stored preferences, and how
 * BimostitchJobService splits progress among stages and formats its messages. It also covers how
 * CursorAdapter orders rows, groups albums and tracks selection, and how helpers for camera rows,
 * temp files, video frames and bitmap scaling treat edge cases. progress() collects the service's
 * broadcasts around any block of calls.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestCase {

    @Test
    public void settingsLoadConvertsStoredValues() {
        // Seekbar values are stored as ints and list choices as strings, so load must convert
        // both.
        prefs.edit().putInt(Constants.KEY_SEEKBAR_PREFERENCE_OUTPUT, 4).putInt(Constants.KEY_VIDEO_SEEKBAR_PREFERENCE_OUTPUT, 66)
                .putString(Constants.KEY_LIST_PREFERENCE_BLENDING, "3").putString(Constants.KEY_LIST_PREFERENCE_PROJECTION, "2")
                .putString(Constants.KEY_LIST_PREFERENCE_FORMAT, "1").commit();
        BimostitchSettings settings = new BimostitchSettings();
        // The flag is set to true before load to show that load resets it to false.
        settings.stitchingFromCamera = true;
        settings.load(app);
        // Output position 4 becomes a maximum dimension of 2000, and the video seekbar's 66
        // becomes an overlap ratio of 0.66.
        assertEquals(2000, settings.pano_maximum_dimension_);
        assertEquals(0.66, settings.overlap_ratio, 1e-9);
        assertEquals(3, settings.linear_blending_);
        assertEquals(2, settings.projection_surface);
        assertEquals(1, settings.output_format);
        assertFalse(settings.stitchingFromCamera);
        // preview_id defaults to -1, and the temp path ends with the temp directory name followed
        // by a separator.
        assertEquals(-1, settings.preview_id);
        assertTrue(settings.temp_directory_path_.endsWith("temp" + File.separator));
    }

    // The progress messages the service broadcasts while the calls run.
    private List<String[]> progress(Runnable calls) {
        // LocalBroadcastManager delivers through the main looper, so idle() runs before
        // unregistering to let queued broadcasts from the calls arrive.
        List<String[]> messages = new ArrayList<String[]>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry is the broadcast's string array: the percent first, then the text.
                messages.add(intent.getStringArrayExtra(Constants.BIMOSTITCH_PROGRESS_MESSAGE));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(BimostitchJobService.BACKGROUND_STITCH));
        calls.run();
        idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return messages;
    }

    @Test
    public void progressSharesAddUpToOneHundred() {
        BimostitchJobService service = Robolectric.buildService(BimostitchJobService.class).create().get();
        // With four images, each image's loading is worth 1.25 percent and its feature matching
        // 3.75.
        service.init(4);
        assertEquals(1.25, service.on_image_loaded_contribution_, 1e-9);
        assertEquals(3.75, service.on_features_matched_contribution_, 1e-9);

        service.blending = 2;
        // panoramas_recognized(4, 2) with blending 2 resets the shares. The sum below adds every
        // per-image stage four times and calibration twice, and it must come to exactly 100.
        service.panoramas_recognized(4, 2);
        double fresh = 4 * (service.on_image_loaded_contribution_ + service.on_features_detected_contribution_
                + service.on_image_matched_contribution_ + service.on_features_matched_contribution_)
                + 2 * service.on_calibration_contribution_
                + 4 * (service.on_renderer_image_loaded_contribution_ + service.on_image_warped_contribution_
                + service.on_image_mask_computed_contribution_ + service.on_image_blurred_contribution_ + service.on_image_rendered_contribution_);
        assertEquals(100, fresh, 1e-9);

        // From saved state, with blending 0 and auto_crop on, cropping plus four images' loaded,
        // warped and rendered shares must reach 100 on their own.
        service.stitchingFromSavedState = true;
        service.blending = 0;
        service.auto_crop = true;
        service.panoramas_recognized(4, 1);
        double saved = service.on_cropping_panorama_contribution + 4 * (service.on_renderer_image_loaded_contribution_
                + service.on_image_warped_contribution_ + service.on_image_rendered_contribution_);
        assertEquals(100, saved, 1e-9);
    }

    @Test
    public void progressPostsCapAtOneHundredAndCountFromOne() {
        BimostitchJobService service = Robolectric.buildService(BimostitchJobService.class).create().get();
        List<String[]> messages = progress(() -> {
            service.init(2);
            // Image index 1 of two gives "Loading image 2 of 2": the index counts from zero, the
            // text from one.
            service.on_progress(0, 1, BimostitchJobService.ON_IMAGE_LOADED, BimostitchJobService.PANORAMA_RECOGNIZER);
            // A percent of 250.7 is posted as "100", so values above 100 are capped.
            service.post("Rendering panorama", 0, 250.7, 0);
        });
        assertArrayEquals(new String[]{"2", "Loading image 2 of 2"}, messages.get(0));
        assertArrayEquals(new String[]{"100", "Rendering panorama"}, messages.get(1));
    }

    @Test
    public void aMissingAlbumNameEndsTheJobWithoutStitching() {
        String a = image(camera(), "a.jpg", 40, 30, 0xff000000);
        String b = image(camera(), "b.jpg", 40, 30, 0xff0000ff);
        startMain();
        // The settings come from the current preferences, and then the album name is cleared.
        BimostitchSettings settings = new BimostitchSettings(app);
        settings.album_name_ = null;
        List<String[]> messages = progress(() -> {
            // Without an album name, the job ends before any progress broadcast and saves nothing.
            BimostitchJobService.enqueueWork(app, settings, new String[]{a, b}, true);
            runJobs();
        });
        assertEquals(0, messages.size());
        assertEquals(0, album().length);
    }

    /**
     * Smallest concrete CursorAdapter: holder creation and binding do nothing, so the test reaches
     * only the base class's path list, album grouping and selection.
     */
    private static class Adapter extends CursorAdapter {
        Adapter() {
            super(new SparseBooleanArray());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    @Test
    public void cursorAdapterListsNewestFirstAndGroupsAlbumsByBucket() {
        // Three media rows: ids 1 and 3 belong to bucket b1 "Camera", and id 2 to bucket b2
        // "Other".
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "_data"});
        rows.addRow(new Object[]{1, "b1", "Camera", "/c/1.jpg"});
        rows.addRow(new Object[]{2, "b2", "Other", "/o/2.jpg"});
        rows.addRow(new Object[]{3, "b1", "Camera", "/c/3.jpg"});
        Adapter adapter = new Adapter();

        CursorAdapter.setCursor(rows, adapter);
        // setCursor lists paths in reverse cursor order; with nothing selected, the selected paths
        // are null rather than empty.
        assertEquals(Arrays.asList("/c/3.jpg", "/o/2.jpg", "/c/1.jpg"), adapter.paths);
        assertNull(adapter.getSelectedImagePaths());
        adapter.toggleSelection(2);
        adapter.toggleSelection(0);
        // After positions 2 and then 0 are selected, selectedPosition is 0, and the paths come
        // back in position order, /c/3.jpg before /c/1.jpg.
        assertEquals(0, adapter.selectedPosition());
        assertArrayEquals(new String[]{"/c/3.jpg", "/c/1.jpg"}, adapter.getSelectedImagePaths());
        adapter.toggleSelection(0);
        // Toggling 0 again unselects it, leaving one item selected.
        assertEquals(1, adapter.getSelectedItemCount());

        // setCursorAlbums groups the same rows by bucket_id in first-seen order. Each album's
        // cover is its first row's id, so b1's is 1, and each bucket gets a count, so b1 has 2. It
        // also clears the selection.
        CursorAdapter.setCursorAlbums(rows, adapter);
        assertEquals(2, adapter.getItemCount());
        assertEquals(Arrays.asList("Camera", "Other"), adapter.photo_albums);
        assertEquals(Arrays.asList("1", "2"), adapter.cover_id);
        assertEquals(2, (int) adapter.photo_count.get("b1"));
        assertEquals(0, adapter.getSelectedItemCount());
    }

    @Test
    public void cameraRoundTripTakesOnlyRowsAddedSince() {
        BimostitchActivity activity = startMain();
        image(camera(), "a.jpg", 10, 10, 0xff000000);
        // The cursor taken after a.jpg is the baseline; with no rows beyond its count,
        // getImagePaths returns null.
        android.database.Cursor before = activity.loadCursor();
        assertNull(activity.getImagePaths(before, before.getCount()));
        String b = image(camera(), "b.jpg", 10, 10, 0xff000000);
        String c = image(camera(), "c.jpg", 10, 10, 0xff000000);
        // Only rows added after the baseline, b and c, come back, in the order they were written.
        assertArrayEquals(new String[]{b, c}, activity.getImagePaths(activity.loadCursor(), before.getCount()));
    }

    @Test
    public void clearDirKeepsOnlyTheFilteredFiles() throws IOException {
        File dir = BimostitchActivity.getPrivateStorageDir(app, Constants.TEMP_IMG_DIR);
        File keep = new File(dir, "keep.jpg"), drop = new File(dir, "drop.jpg");
        assertTrue(keep.createNewFile() && drop.createNewFile());
        // The filter lists paths to keep and every other file in the directory is deleted; a null
        // filter deletes them all.
        BimostitchActivity.clearDir(app, Constants.TEMP_IMG_DIR, new String[]{keep.getPath()});
        assertTrue(keep.exists());
        assertFalse(drop.exists());
        BimostitchActivity.clearDir(app, Constants.TEMP_IMG_DIR, null);
        assertFalse(keep.exists());
    }

    @Test
    public void tempImageCopyTakesTheNextUnusedNameAndNeedsADecodableUri() throws IOException {
        File dir = BimostitchActivity.getPrivateStorageDir(app, Constants.TEMP_IMG_DIR);
        // temp2 and temp3 already exist, so a copy asked to start at index 2 skips both and lands
        // in temp4.jpg.
        assertTrue(new File(dir, "temp2.jpg").createNewFile() && new File(dir, "temp3.jpg").createNewFile());
        Uri image = Uri.parse("content://com.example.documents/document/1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A real PNG is registered as the URI's content so it decodes; the copy is still named
        // .jpg.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        assertEquals(new File(dir, "temp4.jpg").getPath(), BimostitchActivity.getTempImage(app, image, 2));

        Uri text = Uri.parse("content://com.example.documents/document/2");
        shadowOf(app.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("text".getBytes()));
        // Bytes that do not decode as an image give null, and so does an empty file behind a file
        // URI.
        assertNull(BimostitchActivity.getTempImage(app, text, 0));
        assertNull(BimostitchActivity.getTempImage(app, Uri.fromFile(new File(dir, "temp2.jpg")), 0));
    }

    @Test
    public void videoFrameGrabberStepsAtTheFrameRateUntilTheEnd() {
        Uri video = Uri.parse("content://media/external/video/media/3");
        // The duration is 250 ms, and frames are registered at 0, 100 and 200 ms, given in
        // microseconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        for (long t = 0; t < 300000; t += 100000)
            ShadowMediaMetadataRetriever.addFrame(app, video, t, Bitmap.createBitmap(400, 200, Bitmap.Config.RGB_565));
        // At 10 frames per second the grabber steps 100 ms, so it reads the three frames and then
        // passes the end.
        VideoFrameGrabber grabber = new VideoFrameGrabber(app, video, 10);
        // There is no current frame before the first grabNextFrame.
        assertNull(grabber.grabCurrentFrame(100, 100));

        // The 400x200 frame fitted into 100x100 is 100 wide, and it comes back as a mutable
        // ARGB_8888 bitmap, not RGB_565.
        Bitmap first = grabber.grabNextFrame(100, 100);
        assertEquals(100, first.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, first.getConfig());
        assertTrue(first.isMutable());
        assertTrue(grabber.grabNextFrame(1000, 1000) != null && grabber.grabNextFrame(1000, 1000) != null);
        // The next step, 300 ms, lies past the 250 ms duration, so the fourth call gives null, and
        // getIndex reports 3.
        assertNull(grabber.grabNextFrame(1000, 1000));
        assertEquals(3, grabber.getIndex());

        // A URI with no registered metadata gives no frame at all.
        assertNull(new VideoFrameGrabber(app, Uri.parse("content://media/external/video/media/4"), 10).grabNextFrame(100, 100));
    }

    @Test
    public void scaleBitmapTurnsAndShrinksOrReturnsItsInput() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // A 400x200 bitmap already fits 400x400 with no orientation to apply, so the very same
        // object comes back.
        assertSame(bitmap, BitmapHelper.scale_bitmap(bitmap, 400, 400, ExifInterface.ORIENTATION_UNDEFINED));
        // Turned by 90 degrees the bitmap is 200 wide and 400 tall, and fitting that into 100x100
        // scales it by a quarter to 50x100.
        Bitmap turned = BitmapHelper.scale_bitmap(bitmap, 100, 100, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());
    }
}
