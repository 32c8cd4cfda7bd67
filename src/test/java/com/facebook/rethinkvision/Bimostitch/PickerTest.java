/*
 * Checks how the main screen gathers images to stitch. It covers which external picker opens, how
 * a document picker result holding several URIs becomes file paths, and how the built-in album
 * picker ImageDisplay selects photos and returns them. Each test seeds images through AppTestCase
 * helpers, drives the UI, and then inspects the resulting intents, files and gallery.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickerTest extends AppTestCase {

    @Test
    public void googlePhotosOpensWhereInstalledElseTheDocumentPicker() throws Exception {
        BimostitchActivity activity = startMain();
        // Choice 0 falls back to the system document picker while no app handles the pick intent
        // for the package in Constants.GOOGLE_PHOTOS.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choosePicker(activity, 0).getAction());

        installApp(Constants.GOOGLE_PHOTOS, Intent.ACTION_PICK, "image/*");
        // That package is installed while the activity is already running, and the same choice now
        // targets it with ACTION_PICK, so the handler is looked up when the choice is made.
        Intent pick = choosePicker(activity, 0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Constants.GOOGLE_PHOTOS, pick.getPackage());
    }

    @Test
    public void documentPickerResultBecomesPathsCopyingUrisWithoutOne() {
        // The camera image is written first so the media document image:1 used below can refer to
        // a stored photo; the second URI has only the registered JPEG bytes behind it.
        image(camera(), "a.jpg", 60, 40, Color.RED);
        Uri other = Uri.parse("content://com.example.documents/document/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(other, new ByteArrayInputStream(jpeg.toByteArray()));
        BimostitchActivity activity = startMain();

        Intent picker = choosePicker(activity, 1);
        // The clip holds a media-documents URI and a foreign content URI, so both kinds of
        // conversion are exercised.
        ClipData clip = ClipData.newRawUri("", DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:1"));
        clip.addItem(new ClipData.Item(other));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        runJobs();

        // The foreign URI's bytes must have been copied into the temp image directory as
        // temp1.jpg, and the gallery must then list one stitched panorama.
        assertTrue(new File(BimostitchActivity.getPrivateStorageDir(app, Constants.TEMP_IMG_DIR), "temp1.jpg").exists());
        galleryTitles(activity, 1);
    }

    @Test
    public void builtInPickerReturnsTheSelectedPhotosOfTheChosenAlbum() {
        String a = image(camera(), "a.jpg", 40, 30, Color.RED);
        String b = image(camera(), "b.jpg", 40, 30, Color.BLUE);
        image(new File(camera().getParentFile(), "Other"), "c.jpg", 40, 30, Color.GREEN);
        // ImageDisplay is started on its own, without the main screen.
        ImageDisplay activity = Robolectric.buildActivity(ImageDisplay.class).setup().get();

        RecyclerView albums = activity.findViewById(R.id.pano_recycler_view);
        waitFor(() -> albums.getChildCount() == 2);
        // Albums are grouped by directory, with their photo counts as text: Camera holds a and b,
        // Other holds c.
        assertEquals(Arrays.asList("Camera", "Other"), texts(albums, R.id.album_title));
        assertEquals(Arrays.asList("2", "1"), texts(albums, R.id.photo_count));
        albums.getChildAt(0).performClick();
        idle();
        // Opening an album puts a fragment in fragment_container that has its own
        // pano_recycler_view of photos.
        RecyclerView photos = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.pano_recycler_view);
        waitFor(() -> photos.getChildCount() == 2);

        // Tapping a photo starts action mode, whose title counts the selection.
        photos.getChildAt(0).performClick();
        idle();
        ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        assertEquals("1 selected", bar.getTitle().toString());
        actionItem(activity, R.id.Merge);
        // Merge needs at least two images; with one it shows an alert and clears the lone
        // selection, as the hidden checkbox shows.
        assertEquals("Select at least two images", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, photos.getChildAt(0).findViewById(R.id.imgcheckBox).getVisibility());

        photos.getChildAt(1).performClick();
        idle();
        // Deselect_all hides the checkbox of the photo selected just before.
        actionItem(activity, R.id.Deselect_all);
        assertEquals(View.INVISIBLE, photos.getChildAt(1).findViewById(R.id.imgcheckBox).getVisibility());

        photos.getChildAt(0).performClick();
        idle();
        // Select_all marks both photos of the album, whatever was picked before.
        actionItem(activity, R.id.Select_all);
        assertEquals("2 selected", bar.getTitle().toString());
        actionItem(activity, R.id.Merge);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The paths come back newest first, b before a, under Constants.SELECTED_IMAGES, and the
        // picker finishes with RESULT_OK.
        assertArrayEquals(new String[]{b, a}, shadowOf(activity).getResultIntent().getStringArrayExtra(Constants.SELECTED_IMAGES));
        assertTrue(activity.isFinishing());
    }
}
