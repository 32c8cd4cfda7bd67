/*
 * Robolectric tests of the main screen's gallery and the screens it leads to. Each test puts
 * panorama images in the album folder before starting the main activity. It then taps,
 * long-presses or clicks contextual actions, and checks the started intents, files on disk, media
 * store rows or gallery titles. The rename test instead hosts the dialog directly, with a fragment
 * as its target to receive the button clicks.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestCase {
    /**
     * The folder the tests write panoramas into; its name matches the default album shown in
     * settings.
     */
    private final File albumDir = BimostitchActivity.getAlbumStorageDir("Bimostitch");

    private RecyclerView gallery(BimostitchActivity activity, int count) {
        // Waits for count rows to appear before handing back the list.
        galleryTitles(activity, count);
        return activity.findViewById(R.id.pano_recycler_view);
    }

    private static void longPress(RecyclerView gallery, int row) {
        // A long press selects the row and brings up the contextual action bar that actionItem
        // clicks.
        gallery.getChildAt(row).performLongClick();
        idle();
    }

    @Test
    public void tapOpensTheViewerWhoseToolbarTouchesShow() {
        String pano = image(albumDir, "PANO_1.jpg", 300, 100, Color.RED);
        BimostitchActivity activity = startMain();
        // The panorama's path goes to the viewer as a string extra.
        gallery(activity, 1).getChildAt(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(pano, intent.getStringExtra(Constants.BIMOSTITCH_PANORAMA_PATHS));

        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // A width of 300 px shows the image was decoded at full size, since it is far below the
        // viewer's 2000 px request.
        assertEquals(300, ((MultiTouchImageView) viewer.findViewById(R.id.viewer_image)).getDrawable().getIntrinsicWidth());
        View toolbar = viewer.findViewById(R.id.toolbar);
        View layout = viewer.findViewById(R.id.viewer_layout);
        layout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Four seconds of looper time passes the viewer's three-second hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, toolbar.getVisibility());
        // The up event counts as a new touch and shows the toolbar again.
        layout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // The home item goes straight to the activity instead of through a click on the toolbar's
        // up button.
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(BimostitchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOffersACopyKeepingExifAndXmpThroughAContentUri() throws Exception {
        String pano = image(albumDir, "PANO_1.jpg", 300, 100, Color.RED);
        ExifInterface exif = new ExifInterface(pano);
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        // An XMP packet holding a panorama property, checked later on the shared copy.
        exif.setAttribute(ExifInterface.TAG_XMP, "<x:xmpmeta><GPano:ProjectionType>equirectangular</GPano:ProjectionType></x:xmpmeta>");
        exif.saveAttributes();
        BimostitchActivity activity = startMain();

        longPress(gallery(activity, 1), 0);
        // The floating button hides while rows are selected.
        assertTrue(((com.google.android.material.floatingactionbutton.FloatingActionButton) activity.findViewById(R.id.floatingActionButton)).isOrWillBeHidden());
        actionItem(activity, R.id.action_share);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream extra is the URI of the file to share.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, as BitmapHelper.getUri builds it.
        assertEquals("com.facebook.rethinkvision.Bimostitch.fileprovider", stream.getAuthority());
        assertNotNull(app.getContentResolver().openInputStream(stream));
        // The shared file is a copy in the private share folder; both the plain EXIF tag and the
        // XMP packet must survive the copy.
        ExifInterface copy = new ExifInterface(new File(BimostitchActivity.getPrivateStorageDir(app, Constants.TEMP_SHARE_DIR), "pano_share.jpg").getPath());
        assertEquals("Maker", copy.getAttribute(ExifInterface.TAG_MAKE));
        assertTrue(new String(copy.getAttributeBytes(ExifInterface.TAG_XMP), StandardCharsets.UTF_8).contains("equirectangular"));
    }

    @Test
    public void editorWritingToTheGivenOutputAddsItToTheGallery() throws Exception {
        // Registers a fake editor so that an ACTION_EDIT intent for images has an app to resolve
        // to.
        installApp("com.example.editor", Intent.ACTION_EDIT, "image/*");
        image(albumDir, "PANO_1.jpg", 300, 100, Color.RED);
        BimostitchActivity activity = startMain();

        longPress(gallery(activity, 1), 0);
        actionItem(activity, R.id.Edit);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        Uri output = edit.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI is also in the intent's clip data, through which the write grant set in
        // the flags reaches the editor.
        assertEquals(output, edit.getClipData().getItemAt(0).getUri());
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Acts as the editor by writing a 120 x 90 JPEG to the output it was given.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent());

        // The edited image becomes a new panorama, listed first ahead of the original.
        assertEquals(Arrays.asList("PANO #2", "PANO #1"), galleryTitles(activity, 2));
        File edited = new File(albumDir, output.getLastPathSegment());
        // The file in the album folder is named by the output URI's last path segment and holds
        // the editor's 120-pixel-wide image.
        assertEquals(120, BitmapFactory.decodeFile(edited.getPath()).getWidth());

        // An editor that answers OK without writing adds nothing.
        longPress(gallery(activity, 2), 0);
        actionItem(activity, R.id.Edit);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The media store still has two rows, so the answer without a write added no entry.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    @Test
    public void discardDeletesThePanoramaOnOkAndCancelKeepsIt() {
        String older = image(albumDir, "PANO_1.jpg", 300, 100, Color.RED);
        String newer = image(albumDir, "PANO_2.jpg", 300, 100, Color.BLUE);
        BimostitchActivity activity = startMain();
        RecyclerView gallery = gallery(activity, 2);

        // Row 0 is the newer panorama, because the gallery lists the newest first.
        longPress(gallery, 0);
        actionItem(activity, R.id.Discard);
        // Cancel keeps the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(newer).exists());

        longPress(gallery, 0);
        actionItem(activity, R.id.Discard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(newer).exists());
        // Only the older panorama remains, both in the gallery and on disk.
        assertEquals(Collections.singletonList("PANO #1"), galleryTitles(activity, 1));
        assertTrue(new File(older).exists());
    }

    /**
     * Target fragment for the rename dialog; it stores the request code and button of the last
     * click for the test to check.
     */
    public static class RenameListener extends Fragment implements OnDialogClickListener {
        int requestCode, button;

        @Override
        public void onDialogButtonClicked(DialogFragment dialog, int requestCode, int which) {
            this.requestCode = requestCode;
            button = which;
        }
    }

    @Test
    public void renameDialogShowsTheNameAndReportsEachButton() {
        BimostitchActivity activity = startMain();
        RenameListener listener = new RenameListener();
        // commitNow adds the fragment at once, so it is attached before it becomes the dialog's
        // target.
        activity.getSupportFragmentManager().beginTransaction().add(listener, "listener").commitNow();
        RenameDialog rename = new RenameDialog();
        Bundle args = new Bundle();
        args.putString(RenameDialog.CURRENT_NAME, "PANO_1");
        rename.setArguments(args);
        rename.setTargetFragment(listener, Constants.RENAME_DIALOG_REQUEST_CODE);
        rename.show(activity.getSupportFragmentManager(), RenameDialog.TAG);
        idle();

        // Before any edit, the dialog reports the name passed in its arguments.
        assertEquals("PANO_1", rename.getNewName());
        AlertDialog dialog = (AlertDialog) rename.getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Constants.RENAME_DIALOG_REQUEST_CODE, listener.requestCode);
        assertEquals(DialogInterface.BUTTON_POSITIVE, listener.button);
        // After OK, the new name is the text typed into the field.
        assertEquals("Beach", rename.getNewName());
        // Cancel is reported to the same listener.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, listener.button);
    }
}
