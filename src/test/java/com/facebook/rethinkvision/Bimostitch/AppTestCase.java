/*
 * Base for the app's Robolectric tests. Before each test it grants storage permissions, makes
 * AsyncTask work run inline and binds the default preferences. Helpers build the main activity,
 * register fake apps and create images in storage. Others drive the UI by tapping and advancing
 * the main looper, or poll until a screen reaches an expected state. The helpers that start
 * screens or tap end by idling the main looper, so posted work is done before the caller asserts.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.HostRunner;
import stubs.ShadowJobScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: storage granted, AsyncTasks run in place, and ways to read and drive
 * the screens.
 */
@RunWith(HostRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected SharedPreferences prefs;
    /**
     * Holds the controller from the last startMain, so tests can keep driving that activity's
     * lifecycle.
     */
    protected ActivityController<BimostitchActivity> main;

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs each AsyncTask's background work on the calling thread, so its result is ready as
        // soon as the task is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected BimostitchActivity startMain() {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards flushes the messages it posted.
        main = Robolectric.buildActivity(BimostitchActivity.class).setup();
        idle();
        return main.get();
    }

    /** Another app whose activity handles the action (and type, if given). */
    protected void installApp(String pkg, String action, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity carry CATEGORY_DEFAULT, so without this
        // category the fake app would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null)
            filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void runJobs() {
        ShadowJobScheduler.runJobs();
    }

    // Lets loaders' background queries and the main looper run until the condition holds.
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 polls 10 ms apart, about five seconds of real time; the final assert turns a
        // timeout into a test failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each pass lets background threads work during the sleep, then runs whatever they
            // posted to the main looper.
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** A w x h JPEG of one colour, scanned into the media store as a camera or the stitcher would. */
    protected String image(File dir, String name, int w, int h, int color) {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        String path = new File(dir, name).getPath();
        BitmapHelper.saveBitmap(bitmap, path, 90);
        // Registers the file with the media store so that queries over images can find it.
        MediaScannerConnection.scanFile(app, new String[]{path}, null, null);
        return path;
    }

    protected static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<String>();
        // Counts only the rows the RecyclerView has laid out as children, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    protected List<String> galleryTitles(BimostitchActivity activity, int count) {
        RecyclerView gallery = activity.findViewById(R.id.pano_recycler_view);
        // Waits for exactly count rows, so a gallery that is still filling in is not read too
        // early.
        waitFor(() -> gallery.getChildCount() == count);
        return texts(gallery, R.id.pano_title);
    }

    /** Taps the floating button and a picker of its list; returns the intent started for a result. */
    protected static Intent choosePicker(BimostitchActivity activity, int which) {
        activity.findViewById(R.id.floatingActionButton).performClick();
        idle();
        // which is the position in the dialog's list; pickInBuiltPicker passes 2 for the built-in
        // picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Picks the images in the app's own gallery picker, as its Merge returns them. */
    protected void pickInBuiltPicker(BimostitchActivity activity, String... paths) {
        Intent picker = choosePicker(activity, 2);
        assertEquals(ImageDisplay.class.getName(), picker.getComponent().getClassName());
        // Answers the picker as if it returned RESULT_OK with the chosen paths in SELECTED_IMAGES.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(Constants.SELECTED_IMAGES, paths));
        idle();
    }

    protected static File[] album() {
        // Null when the album folder does not exist yet, as File.listFiles returns.
        return BimostitchActivity.getAlbumStorageDir("Bimostitch").listFiles();
    }

    protected static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Clicks an item of the contextual action bar shown over the toolbar. */
    protected static void actionItem(Activity activity, int id) {
        // Searches from the window's decor view, so the bar is found wherever it sits in the
        // window's view tree.
        ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        find(bar, ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when nothing matches.
     */
    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Waits out the snackbars before it, up to half a minute of looper time, for one with this text. */
    protected static boolean snackbarShows(Activity activity, int text) {
        String expected = activity.getString(text);
        // Sixty checks 500 ms apart cover 29.5 s of looper time; advancing the clock lets earlier
        // snackbars time out and the next one appear.
        for (int i = 0; i < 60; i++) {
            TextView shown = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            if (shown != null && expected.equals(shown.getText().toString()))
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return false;
    }
}
