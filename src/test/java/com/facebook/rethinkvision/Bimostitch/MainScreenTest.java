/*
 * Checks the main screen under Robolectric by starting it with startMain and then acting as a user
 * would. The tests cover the panorama gallery, the storage permission sequence, the menu dialogs
 * and intents, and the exit dialog. They read results only from views, shadow activities and
 * dialogs, started intents and shared preferences. answerPermission feeds the system permission
 * dialog's answer back into the activity.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    @Test
    public void galleryListsTheAlbumsPanoramasNewestFirst() {
        // Only files in the album directory count as panoramas; the camera image written next
        // shows that other photos stay out of the gallery.
        File album = BimostitchActivity.getAlbumStorageDir("Bimostitch");
        image(camera(), "a.jpg", 40, 30, Color.RED);
        image(album, "PANO_1.jpg", 80, 30, Color.BLUE);
        image(album, "PANO_2.jpg", 80, 30, Color.GREEN);
        BimostitchActivity activity = startMain();

        // PANO_2.jpg was written after PANO_1.jpg, so newest-first order puts it on top, shown as
        // "PANO #2".
        assertEquals(Arrays.asList("PANO #2", "PANO #1"), galleryTitles(activity, 2));
        // Both files were just written, so each date cell must show today in the device's date
        // format, compared as text.
        String today = DateFormat.getDateFormat(app).format(new Date());
        assertEquals(Arrays.asList(today, today), texts(activity.findViewById(R.id.pano_recycler_view), R.id.pano_date));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_label).getVisibility());
        assertEquals("Bimostitch", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void emptyAlbumShowsTheEmptyLabel() {
        BimostitchActivity activity = startMain();
        // With nothing in the album the label must end up visible; the check goes through waitFor
        // rather than reading the view once.
        waitFor(() -> activity.findViewById(R.id.empty_label).getVisibility() == View.VISIBLE);
    }

    @Test
    public void storageIsAskedReadFirstThenWriteAndADenialCloses() {
        // Both storage permissions start out denied so the screen has to ask, and read comes first
        // with its own request code.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BimostitchActivity activity = startMain();
        assertEquals(Constants.PERMISSIONS_REQUEST_READ_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Read is granted in the shadow application as well as answered in the dialog, so the two
        // agree when the screen checks again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // Once read is granted, the next request holds write alone, and the activity stays open
        // while it waits.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(activity.isFinishing());

        // Refusing write is enough to close the screen.
        answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    // The user's answer in the system's permission dialog.
    private static void answerPermission(Activity activity, String permission, int result) {
        // Robolectric models the permission dialog as an activity started for result. These extra
        // keys are the platform's own names for the requested permissions and their results, so
        // the answer reaches the activity's permission callback as a real one would. The first
        // assertion checks that exactly this one permission was asked for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void aboutAndCreditsShowTheirMessages() {
        BimostitchActivity activity = startMain();
        // Each menu item opens a new dialog, so the latest dialog is read right after each click.
        menu(activity, R.id.About);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("Version 2.4.5-pro"));

        menu(activity, R.id.Credits);
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Credits", shadowOf(credits).getTitle().toString());
        assertTrue(shadowOf(credits).getMessage().toString().startsWith("Computer vision algorithms"));
    }

    @Test
    public void menuIntentsReachOtherAppsOrSayNoneCan() throws Exception {
        // Only an ACTION_SEND text/plain handler is installed: share must resolve to it, while
        // feedback must find nothing.
        installApp("com.example.share", Intent.ACTION_SEND, "text/plain");
        BimostitchActivity activity = startMain();

        menu(activity, R.id.Share_app);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the store details path for this package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.facebook.rethinkvision.Bimostitch"));

        menu(activity, R.id.more);
        assertEquals("market://search?q=pub:Example Apps", shadowOf(app).getNextStartedActivity().getData().toString());

        menu(activity, R.id.feedback);
        // No activity starts for feedback; a snackbar with no_share_app appears instead.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertTrue(snackbarShows(activity, R.string.no_share_app));
    }

    @Test
    public void backAsksBeforeExitingAndRateGoesToTheStore() {
        BimostitchActivity activity = startMain();
        // Back asks before closing, and the negative button dismisses the question without
        // finishing the activity.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The neutral button opens the store details page, records dontshowagain as true in the
        // apprater preferences, and then closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("market://details?id=com.facebook.rethinkvision.Bimostitch", shadowOf(app).getNextStartedActivity().getData().toString());
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitDialogOkCloses() {
        BimostitchActivity activity = startMain();
        activity.onBackPressed();
        // The positive button alone is enough to finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
