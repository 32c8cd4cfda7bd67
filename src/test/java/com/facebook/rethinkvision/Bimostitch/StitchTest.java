package com.facebook.rethinkvision.Bimostitch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StitchTest extends AppTestCase {

    // The panorama's size and type as written.
    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the header and returns no bitmap, but
        // it fills outWidth, outHeight and outMimeType, so the checks need no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void backgroundStitchAddsThePanoramaAndClearsTempFiles() throws Exception {
        String a = image(camera(), "a.jpg", 400, 300, Color.RED);
        String b = image(camera(), "b.jpg", 200, 150, Color.BLUE);
        BimostitchActivity activity = startMain();
        // A leftover file placed in the temp folder before the stitch must be gone afterwards.
        File temp = new File(BimostitchActivity.getPrivateStorageDir(app, Constants.TEMP_DIR), "left.jpg");
        assertTrue(temp.createNewFile());

        pickInBuiltPicker(activity, a, b);
        // Checked before runJobs, while the work is still queued on the worker thread.
        assertTrue(snackbarShows(activity, R.string.stitching_in_progress));
        runJobs();

        assertEquals(Collections.singletonList("PANO #1"), galleryTitles(activity, 1));
        BitmapFactory.Options panorama = bounds(album()[0]);
        assertEquals(400, panorama.outWidth);
        assertEquals(150, panorama.outHeight);
        assertEquals("image/jpeg", panorama.outMimeType);
        View bar = activity.findViewById(R.id.main_progressbar);
        assertEquals(View.GONE, bar.getVisibility());
        // Once the job finishes, the bar is hidden but left at full progress.
        assertEquals(100, ((android.widget.ProgressBar) bar).getProgress());
        assertFalse(temp.exists());
        // This test leaves the auto-delete preference unset, and the input must survive.
        assertTrue(new File(a).exists());
    }

    @Test
    public void fewerThanTwoDecodableImagesShowNoMatch() throws Exception {
        String a = image(camera(), "a.jpg", 40, 30, Color.RED);
        File text = new File(camera(), "b.jpg");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not an image");
        }
        BimostitchActivity activity = startMain();

        pickInBuiltPicker(activity, a, text.getPath());
        runJobs();

        assertTrue(snackbarShows(activity, R.string.no_match));
        assertEquals(0, album().length);
    }

    @Test
    public void aStitchEndingBehindAnotherScreenIsNotified() {
        String a = image(camera(), "a.jpg", 40, 30, Color.RED);
        String b = image(camera(), "b.jpg", 40, 30, Color.BLUE);
        BimostitchActivity activity = startMain();
        Intent picker = choosePicker(activity, 2);
        // Left before the job can end, so its result finds the screen not in front.
        main.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(Constants.SELECTED_IMAGES, new String[]{a, b}));
        runJobs();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(BimostitchJobService.CHANNEL_ID));
        Notification notification = shadowOf(manager).getNotification(BimostitchActivity.NOTIFICATION_ID);
        assertEquals("Panoramas stitched: 1", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void pickedVideoIsStitchedFromItsFrames() {
        prefs.edit().putInt(Constants.KEY_LIST_PREFERENCE_FRAME_RATE, 10).commit();
        Uri video = Uri.parse("content://media/external/video/media/7");
        // Registers a 300 ms duration and, in the loop, three frames at 0, 100000 and 200000
        // microseconds, the unit that frame times use.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "300");
        for (int i = 0; i < 3; i++)
            ShadowMediaMetadataRetriever.addFrame(app, video, i * 100000L, Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        BimostitchActivity activity = startMain();

        Intent chooser = choosePicker(activity, 3);
        // The chooser wraps the intent it offers in EXTRA_INTENT; for this choice that intent asks
        // for videos.
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A chosen video comes back as the result's data URI, not as an image list.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(video));
        runJobs();

        assertEquals(Collections.singletonList("PANO #1"), galleryTitles(activity, 1));
        // Three 100x80 frames side by side at height 80 give a width of 300.
        assertEquals(300, bounds(album()[0]).outWidth);
    }

    @Test
    public void cameraPhotosTakenMeanwhileAreStitchedAndAutoDeleted() throws Exception {
        prefs.edit().putBoolean(Constants.KEY_AUTO_DELETE_PREFERENCE, true).commit();
        // Installs an app that answers the still-image camera action, so choosing the camera has
        // an app to open.
        installApp("com.example.camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, null);
        // This photo exists before the camera opens, so it must be neither stitched nor deleted.
        String old = image(camera(), "old.jpg", 400, 100, Color.GRAY);
        BimostitchActivity activity = startMain();

        menu(activity, R.id.Camera);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // These three shots appear while the camera is open.
        String a = image(camera(), "c1.jpg", 100, 100, Color.RED);
        String b = image(camera(), "c2.jpg", 100, 100, Color.BLUE);
        String c = image(camera(), "c3.jpg", 100, 100, Color.GREEN);
        // A camera answers OK with no intent; the third shot is deleted once the panorama is
        // written, before the stitch reports it.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The stitch runs on the worker thread, so this polls for up to 5 s (500 × 10 ms) for the
        // panorama file before removing the third shot.
        for (int i = 0; i < 500 && album().length == 0; i++)
            Thread.sleep(10);
        // Deleting through the resolver drops the media row, and MediaStoreProvider deletes the
        // file with it, so the third shot is already gone when the main thread handles the
        // stitch's result.
        app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{c});
        runJobs();

        assertEquals(Collections.singletonList("PANO #1"), galleryTitles(activity, 1));
        // 300 is three 100x100 shots at height 100; the 400-wide old.jpg is not part of it.
        assertEquals(300, bounds(album()[0]).outWidth);
        // Auto-delete removed c1 and c2; the test itself deleted c3, so c3 is not checked.
        assertFalse(new File(a).exists());
        assertFalse(new File(b).exists());
        assertTrue(new File(old).exists());
    }

    @Test
    public void withoutACameraAppTheCameraSaysSo() {
        BimostitchActivity activity = startMain();
        menu(activity, R.id.Camera);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(snackbarShows(activity, R.string.no_camera_app));
    }

    @Test
    public void imagesSharedToTheAppAreStitched() {
        String a = image(camera(), "a.jpg", 40, 30, Color.RED);
        String b = image(camera(), "b.jpg", 40, 30, Color.BLUE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Two media document URIs, ids 1 and 2, are shared as the stream.
        for (String id : new String[]{"1", "2"})
            uris.add(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Built from the share intent rather than through startMain, so the app starts with the
        // shared streams.
        main = Robolectric.buildActivity(BimostitchActivity.class, send).setup();
        runJobs();

        assertEquals(Collections.singletonList("PANO #1"), galleryTitles(main.get(), 1));
        // Two 40x30 images side by side at height 30 give a width of 80.
        assertEquals(80, bounds(album()[0]).outWidth);
    }
}
