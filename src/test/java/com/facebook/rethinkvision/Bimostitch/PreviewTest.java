/*
 * Checks the preview screen that sits between stitching and saving when the preview preference is
 * on. It covers the shown panorama and its progress, stepping through several results with Done
 * and Back, saving into the album, quick settings that re-stitch a preview, and surviving
 * recreation. startPreview builds the common path: two 100x100 images are picked from the main
 * screen, that screen's started intent opens PreviewActivity, and the jobs are run so the first
 * preview exists. The controller is kept in a field so tests can pause and recreate the same
 * screen.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewTest extends AppTestCase {
    /**
     * Private directory where previews are written as preview0.jpg, preview1.jpg and so on; after
     * the last save it must be empty.
     */
    private final File temp = BimostitchActivity.getPrivateStorageDir(app, Constants.TEMP_DIR);
    /**
     * Controller of the screen built by startPreview, which later steps pause, recreate and read.
     */
    private ActivityController<PreviewActivity> preview;

    private PreviewActivity startPreview() {
        // The preference is committed before the main screen starts, so the pick leads to
        // PreviewActivity, as checked below.
        prefs.edit().putBoolean(Constants.KEY_PREVIEW_PREFERENCE, true).commit();
        String a = image(camera(), "a.jpg", 100, 100, Color.RED);
        String b = image(camera(), "b.jpg", 100, 100, Color.BLUE);
        BimostitchActivity activity = startMain();
        pickInBuiltPicker(activity, a, b);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The activity is built from the very intent the main screen started, so it gets the
        // extras production code sets.
        this.preview = Robolectric.buildActivity(PreviewActivity.class, preview).setup();
        // Running the jobs here completes the stitch, so the preview exists before the activity is
        // returned.
        runJobs();
        return this.preview.get();
    }

    @Test
    public void previewShowsThePanoramaThenDoneSavesItToTheAlbum() {
        PreviewActivity activity = startPreview();

        // With one result the title reads "Preview 1/1", the progress bar reaches 100 and hides,
        // and Back is hidden.
        assertEquals("Preview 1/1", activity.getSupportActionBar().getTitle());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.preview_progress_bar)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backButton).getVisibility());
        // Two 100-pixel-wide inputs give a preview 200 pixels wide.
        assertEquals(200, ((MultiTouchImageView) activity.findViewById(R.id.preview)).getDrawable().getIntrinsicWidth());
        assertTrue(new File(temp, "preview0.jpg").exists());

        // Done finishes the screen at once; the jobs run next must leave one file in the album and
        // nothing in temp.
        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
        runJobs();
        assertEquals(1, album().length);
        assertEquals(0, temp.list().length);
        // The main screen that startPreview opened must now list the new panorama.
        galleryTitles(main.get(), 1);
    }

    @Test
    public void aRecreatedScreenGetsTheReportsSentMeanwhileAndKeepsItsPreviewDoneAndBack() {
        startPreview();
        menu(preview.get(), R.id.Settings);
        // The settings intent is returned unchanged as the result, which amounts to Apply with the
        // settings it was given.
        Intent quick = shadowOf(preview.get()).getNextStartedActivityForResult().intent;
        // Applied as it is, while the screen is left; the re-stitch reports before it is recreated.
        preview.pause();
        shadowOf(preview.get()).receiveResult(quick, Activity.RESULT_OK, new Intent().putExtras(quick));
        // Running the jobs now makes the re-stitch finish and report while the screen is paused.
        runJobs();

        // The new instance must show the finished state: progress hidden, the 200-wide preview
        // shown and Done visible.
        PreviewActivity activity = preview.recreate().get();
        assertEquals(View.GONE, activity.findViewById(R.id.preview_progress_bar).getVisibility());
        assertEquals(200, ((MultiTouchImageView) activity.findViewById(R.id.preview)).getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doneButton).getVisibility());
        // After a second recreation Back still works and finishes the screen.
        activity = preview.recreate().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordedVideoIsPreviewedThenDoneAddsItToTheGallery() throws Exception {
        // With a frame rate of 10, the two frames registered below are one step apart: 0 and 100
        // ms, against a 200 ms duration.
        prefs.edit().putBoolean(Constants.KEY_PREVIEW_PREFERENCE, true).putInt(Constants.KEY_LIST_PREFERENCE_FRAME_RATE, 10).commit();
        // A camera app handling ACTION_VIDEO_CAPTURE is installed so the capture intent resolves.
        installApp("com.example.camera", MediaStore.ACTION_VIDEO_CAPTURE, null);
        Uri video = Uri.parse("content://media/external/video/media/9");
        // The duration is in milliseconds and frame times are in microseconds, as
        // MediaMetadataRetriever uses them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
        for (int i = 0; i < 2; i++)
            ShadowMediaMetadataRetriever.addFrame(app, video, i * 100000L, Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        BimostitchActivity main = startMain();

        menu(main, R.id.Camera);
        // Item 1 of the Camera dialog leads to video capture, whose result carries the recorded
        // URI as its data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        // The main screen passes the recorded URI on as intent data and flags it with
        // STITCHING_FROM_CAMERA.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(video, intent.getData());
        assertTrue(intent.getBooleanExtra(BimostitchActivity.STITCHING_FROM_CAMERA, false));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        runJobs();

        assertEquals("Preview 1/1", preview.getSupportActionBar().getTitle());
        // Two 100-pixel-wide frames give a 200-wide preview, and the saved album file keeps that
        // width.
        assertEquals(200, ((MultiTouchImageView) preview.findViewById(R.id.preview)).getDrawable().getIntrinsicWidth());

        preview.findViewById(R.id.doneButton).performClick();
        runJobs();
        assertEquals(Arrays.asList("PANO #1"), galleryTitles(main, 1));
        assertEquals(200, BitmapFactory.decodeFile(album()[0].getPath()).getWidth());
        // After saving, the main screen's progress bar is hidden again and temp is empty.
        assertEquals(View.GONE, main.findViewById(R.id.main_progressbar).getVisibility());
        assertEquals(0, temp.list().length);
    }

    @Test
    public void quickSettingsApplyRestitchesThePreviewAndCancelKeepsIt() {
        PreviewActivity activity = startPreview();
        menu(activity, R.id.Settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // QuickSettingsActivity is built from the intent the preview started for result, as the
        // system would.
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class, intent).setup().get();
        View blending = quick.findViewById(R.id.element_blending);
        View exposure = quick.findViewById(R.id.element_auto_exposure_balancing);
        View color = quick.findViewById(R.id.element_auto_color_balancing);
        // Blending starts at its stored value, shown as "Linear blending".
        assertEquals("Linear blending", ((TextView) blending.findViewById(R.id.subtitle)).getText().toString());

        blending.performClick();
        idle();
        // Item 2 of the blending list shows "Voronoi blending" and comes back as linear_blending_
        // 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("Voronoi blending", ((TextView) blending.findViewById(R.id.subtitle)).getText().toString());
        quick.findViewById(R.id.element_projection).performClick();
        idle();
        // The projection dialog is cancelled, so projection_surface keeps 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        exposure.performClick();
        // Turning automatic exposure off unticks its box and disables the color balancing row.
        assertFalse(((CheckBox) exposure.findViewById(R.id.checkBox)).isChecked());
        assertFalse(color.isEnabled());
        quick.findViewById(R.id.apply).performClick();

        Intent result = shadowOf(quick).getResultIntent();
        BimostitchSettings settings = (BimostitchSettings) result.getSerializableExtra("settings");
        assertEquals(2, settings.linear_blending_);
        assertEquals(0, settings.projection_surface);
        assertFalse(settings.auto_exposure);
        // preview_id 0 matches preview0.jpg, the file re-stitched below.
        assertEquals(0, settings.preview_id);

        // The preview file is deleted first, so its reappearance can only come from the re-stitch.
        assertTrue(new File(temp, "preview0.jpg").delete());
        shadowOf(activity).receiveResult(intent, shadowOf(quick).getResultCode(), result);
        idle();
        runJobs();
        assertTrue(new File(temp, "preview0.jpg").exists());
        // The circular progress bar is hidden once the re-stitch has run.
        assertEquals(View.GONE, activity.findViewById(R.id.circular_progressBar).getVisibility());

        QuickSettingsActivity cancelled = Robolectric.buildActivity(QuickSettingsActivity.class, intent).setup().get();
        // Cancel finishes without a result intent, so the preview keeps what it had.
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void steppingPastTheLastPreviewSavesEachAndOnlyTheLastClearsTemp() throws Exception {
        PreviewActivity activity = startPreview();
        // The engine found three panoramas.
        String[] previews = new String[3];
        // Copies of preview0.jpg fill preview1.jpg and preview2.jpg, so all three paths hold a
        // decodable image.
        for (int i = 0; i < 3; i++) {
            previews[i] = new File(temp, "preview" + i + ".jpg").getPath();
            if (i > 0)
                Files.copy(new File(previews[0]).toPath(), new File(previews[i]).toPath());
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The broadcast reports a finished foreground stitch with three paths and preview id -1,
        // the value BimostitchSettings defaults to.
        broadcasts.sendBroadcast(new Intent(BimostitchJobService.FOREGROUND_STITCH).putExtra(BimostitchJobService.STITCH_DONE_FLAG, true)
                .putExtra(Constants.BIMOSTITCH_PANORAMA_PATHS, previews).putExtra(Constants.PREVIEW_ID, -1));
        idle();
        List<Boolean> deletesTemp = new ArrayList<Boolean>();
        // Completion broadcasts on BACKGROUND_STITCH are collected with their DELETE_TEMP_FILES
        // flag, which counts as true when absent.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(BimostitchJobService.STITCH_DONE_FLAG, false))
                    deletesTemp.add(intent.getBooleanExtra(BimostitchJobService.DELETE_TEMP_FILES, true));
            }
        }, new IntentFilter(BimostitchJobService.BACKGROUND_STITCH));

        View done = activity.findViewById(R.id.doneButton);
        // Done saves the current preview and steps on: two clicks reach "Preview 3/3", and Back
        // returns to 2/3.
        done.performClick();
        done.performClick();
        assertEquals("Preview 3/3", activity.getSupportActionBar().getTitle());
        activity.findViewById(R.id.backButton).performClick();
        assertEquals("Preview 2/3", activity.getSupportActionBar().getTitle());
        // From 2/3, one Done reaches 3/3 and the last saves the third. Four clicks yield only
        // three saves, so a preview already saved is not saved twice.
        done.performClick();
        done.performClick();
        runJobs();

        // Only the last save carries true, because clearing temp earlier would remove previews
        // still ahead.
        assertEquals(Arrays.asList(false, false, true), deletesTemp);
        assertEquals(3, album().length);
    }
}
