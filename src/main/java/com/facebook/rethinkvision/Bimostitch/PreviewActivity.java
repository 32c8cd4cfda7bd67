/*
 * Shows stitched panorama previews one at a time and lets the user adjust each preview's settings
 * before the final stitch. On first launch it queues a preview job for the selected images or
 * video. Results and progress arrive as local broadcasts. They are applied only while the activity
 * is resumed; otherwise they wait in a list held by a retained fragment, so a recreated instance
 * can replay them. The first result adopts the preview list and creates one settings object per
 * preview. Quick Settings edits re-queue that preview, and stepping past the last preview queues
 * the final stitch for every preview and finishes.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    static final String POSITION = "POSITION";
    static final String VIDEO_URI = "video_uri";
    static final String PREVIEW_PATHS = "preview_paths";
    static final String CLEAN_UP = "CLEAN_UP";

    private MultiTouchImageView previewWindow;

    private ProgressBar horizontal_bar;
    private TextView progress_text;

    private ProgressBar circular_bar;

    private Button doneButton;
    private Button backButton;
    private ActionBar actionBar;

    private Uri videoUri;

    /**
     * Index of the shown preview. It stays -1 until update first receives a preview list, and
     * update uses that value to decide whether to adopt the list and build the settings array.
     */
    private int position = -1;
    private String[] previews = null;

    private String[] image_paths = null;

    /**
     * One settings object per preview, indexed by preview_id. The array is created in update, and
     * entries are replaced by results returned from Quick Settings.
     */
    private BimostitchSettings[] settings = null;
    protected boolean stitchingFromCamera;
    /**
     * True between onResumeFragments and onPause; while false, UI work from broadcasts is queued
     * instead of run.
     */
    protected Boolean mReady = false;
    protected boolean cleanUp = true;
    /**
     * The list is shared with the retained fragment, so callbacks queued by an instance that is
     * being recreated are drained by the next instance.
     */
    public List<Runnable> mPendingCallbacks = null;
    private RetainFragment retainFragment;
    private final Handler mCallbackHandler = new Handler();

    /**
     * Blocks both the Up button and system Back until a finished stitch has hidden the horizontal
     * progress bar.
     */
    private boolean disable_back_button = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource flag fixes the orientation: portrait when the flag is set, landscape
        // otherwise.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_preview);

        Intent intent = getIntent();

        previewWindow = findViewById(R.id.preview);
        horizontal_bar =  findViewById(R.id.preview_progress_bar);
        progress_text =  findViewById(R.id.preview_progress_text);
        circular_bar =  findViewById(R.id.circular_progressBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        doneButton = findViewById(R.id.doneButton);
        backButton = findViewById(R.id.backButton);
        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Both buttons stay hidden until update shows the first preview.
        doneButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);

        // Registered before any job is queued so that progress and result broadcasts reach this
        // activity; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mProgressReceiver, new IntentFilter(BimostitchJobService.FOREGROUND_STITCH));


        // handle instance state change
        if (intent != null && savedInstanceState == null) {
            // On a fresh launch, a preview job is queued with preview_id -1 and
            // save_preview_states set. A data Uri selects the video source; otherwise the selected
            // image paths are used.
            Bundle extras = intent.getExtras();
            BimostitchSettings previewSettings = new BimostitchSettings(this);

            stitchingFromCamera = extras.getBoolean(BimostitchActivity.STITCHING_FROM_CAMERA, false);
            previewSettings.preview_id = -1;

            previewSettings.save_preview_states = true;

            videoUri = intent.getData();
            if (videoUri == null) {
                image_paths = extras.getStringArray(Constants.SELECTED_IMAGES);
                BimostitchJobService.enqueueWork(this, previewSettings, image_paths, false);
            }
            else {
                BimostitchJobService.enqueueWork(this, previewSettings, videoUri, false);
            }
        }
        else if (savedInstanceState != null) {
            // After recreation the saved fields come back and update redraws the saved position.
            // Because position is no longer -1, the restored settings are kept rather than
            // rebuilt. A null preview list makes update return without drawing.
            image_paths = savedInstanceState.getStringArray(Constants.SELECTED_IMAGES);
            String savedUri = savedInstanceState.getString(VIDEO_URI);
            videoUri = savedUri != null ? Uri.parse(savedUri) : null;
            previews = savedInstanceState.getStringArray(PREVIEW_PATHS);
            position = savedInstanceState.getInt(POSITION);
            cleanUp = savedInstanceState.getBoolean(CLEAN_UP);
            stitchingFromCamera = savedInstanceState.getBoolean(BimostitchActivity.STITCHING_FROM_CAMERA);
            disable_back_button = savedInstanceState.getBoolean("disable_back_button");
            settings = (BimostitchSettings[]) savedInstanceState.getSerializable(BimostitchSettings.SETTINGS);

            update(previews, position);
        }

        // The pending list comes from the retained fragment, so callbacks queued before this
        // instance existed are run in onResumeFragments.
        retainFragment = RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager());

        if (retainFragment != null) {
            mPendingCallbacks = retainFragment.mPendingPreviewCallbacks;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if (image_paths != null) {
            savedInstanceState.putStringArray(Constants.SELECTED_IMAGES, image_paths);
        }

        if (videoUri != null) {
            savedInstanceState.putString(VIDEO_URI, videoUri.toString());
        }

        // previews and settings may still be null if no result has arrived yet; they are then
        // restored as null.
        savedInstanceState.putStringArray(PREVIEW_PATHS, previews);
        savedInstanceState.putInt(POSITION, position);
        savedInstanceState.putBoolean(CLEAN_UP, cleanUp);
        savedInstanceState.putBoolean(BimostitchActivity.STITCHING_FROM_CAMERA, stitchingFromCamera);
        savedInstanceState.putBoolean("disable_back_button", disable_back_button);
        savedInstanceState.putSerializable(BimostitchSettings.SETTINGS, settings);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void startQuickSettingsActivity() {

        // settings stays null until the first preview result arrives, so the toast is shown until
        // then. The chosen preview's settings go to QuickSettingsActivity and come back through
        // onActivityResult.
        if (settings != null) {
            Intent intent = new Intent(this, QuickSettingsActivity.class);

            intent.putExtra(BimostitchSettings.SETTINGS, settings[position]);
            startActivityForResult(intent, 0);
        }
        else {
            Toast.makeText(this, getString(R.string.no_match), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // Up is consumed but ignored while navigation is disabled.
                if (!disable_back_button) {
                   BimostitchActivity.navigateUpToHome(this);
                }
                return true;
            }

            case R.id.Settings: {
                startQuickSettingsActivity();
                return true;
            }

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View v) {
        // Done moves one preview forward and Back moves one preview back.
        int next = position;

        if(v == doneButton) {
            next++;
        }else if(v == backButton) {
            next--;
        }

        // Stepping past the last preview queues the final stitch. Example with 3 previews: at
        // position 2, Done gives next 3, which is not below 3. Every settings object is then
        // queued with save_preview_states off, and only the one whose preview_id is 2 is flagged
        // as last.
        if(next >= previews.length) {

            for (BimostitchSettings setting: settings) {
                setting.save_preview_states = false;
                setting.stitchingFromCamera = this.stitchingFromCamera;

                if (videoUri != null) {
                    BimostitchJobService.enqueueWork(this, setting, videoUri, setting.preview_id == settings.length - 1);
                }
                else {
                    BimostitchJobService.enqueueWork(this, setting, image_paths, setting.preview_id == settings.length - 1);
                }
            }

            // Clearing cleanUp keeps onDestroy from deleting the temp directory once the final
            // jobs have been queued.
            cleanUp = false;

            finish();

            return;
        }

        // Going back from the first preview clamps to 0, so update just redraws it.
        next = next > 0 ? next : 0;

        update(previews, next);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancel in Quick Settings finishes without a result intent, so nothing changes. Otherwise
        // the returned settings replace the entry at their preview_id, and apply re-stitches that
        // preview.
        if (intent == null)
            return;

        BimostitchSettings settings = (BimostitchSettings) intent.getSerializableExtra(BimostitchSettings.SETTINGS);
        this.settings[settings.preview_id] = settings;
        apply(settings.preview_id);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first so that no later broadcast reaches this instance. The temp
        // directory is cleared only when the final stitch was not queued.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressReceiver);

        // A configuration change keeps the temp directory for the recreated instance.
        if (cleanUp && !isChangingConfigurations())
            BimostitchActivity.clearDir(this, Constants.TEMP_DIR);

        super.onDestroy();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Setting ready before draining means any runWhenReady call made by a drained callback
        // runs at once instead of being queued again.
        mReady = true;

        // Process deferred progress messages.
        if (mPendingCallbacks != null) {
            // The size is read once and the head is removed on each pass, so the queued callbacks
            // run in arrival order.
            int i = mPendingCallbacks.size();
            while (i-- > 0)
                runOnUiThread(mPendingCallbacks.remove(0));
        }
    }

    protected void updateProgress(String... values) {
        // update progress bar
        if (horizontal_bar.getVisibility() == View.VISIBLE) {
            // values[0] must parse as an integer progress value and values[1] is the label.
            // Nothing is drawn unless the horizontal bar is visible.
            horizontal_bar.setProgress(Integer.parseInt(values[0]));
            progress_text.setText(values[1]);

        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showCircularProgressDialog() {
        circular_bar.setVisibility(View.VISIBLE);
    }

    public void onProgressUpdate(final String... values) {

        // The report array is stored in the runnable so it stays with it while it waits in the
        // pending list.
        runWhenReady(new Runnable() {

            String[] report;

            Runnable setReport(String[] report) {
                this.report = report;
                return this;
            }

            @Override
            public void run() {
                updateProgress(report);
            }
        }.setReport(values));
    }

    private BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // While not ready, the broadcast itself waits in the retained list, so it reaches the
            // receiver of the instance that resumes next, a recreated one included.
            if (!mReady) {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        ((PreviewActivity) retainFragment.getActivity()).mProgressReceiver.onReceive(context, intent);
                    }
                });
                return;
            }
            // A finished job hides whichever bar is showing; hiding the horizontal bar also
            // re-enables back navigation.
            if(intent.getBooleanExtra(BimostitchJobService.STITCH_DONE_FLAG, false)) {

                runWhenReady(new Runnable() {

                    Intent intent;

                    Runnable setIntent(Intent intent) {
                        this.intent = intent;
                        return this;
                    }

                    @Override
                    public void run() {
                        if (circular_bar.getVisibility() == View.VISIBLE) {
                            circular_bar.setVisibility(View.GONE);
                        }
                        else if (horizontal_bar.getVisibility() == View.VISIBLE) {
                            horizontal_bar.setVisibility(View.GONE);
                            progress_text.setVisibility(View.GONE);

                            disable_back_button = false;
                        }

                        // The broadcast carries the preview image paths and the preview_id to
                        // show. If no paths are present, the no-match message is shown instead.
                        Bundle extras = intent.getExtras();

                        String[] reports = null;

                        if (extras != null)
                            reports = extras.getStringArray(Constants.BIMOSTITCH_PANORAMA_PATHS);

                        if (reports == null) {
                            showMessage(getResources().getString(R.string.no_match));
                        } else {
                            update(reports, extras.getInt(Constants.PREVIEW_ID));
                        }

                    }
                }.setIntent(intent));
            }
            else if(intent.getBooleanExtra(BimostitchJobService.STITCH_START_FLAG, false)) {
                // The circular spinner is shown only when the horizontal bar is not already
                // reporting progress.
                if (horizontal_bar.getVisibility() != View.VISIBLE) {
                    runWhenReady(new Runnable() {
                        @Override
                        public void run() {
                            showCircularProgressDialog();
                        }
                    });
                }
            }
            else {
                // Any other broadcast is a progress report: a string array forwarded to
                // updateProgress.
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    String[] message = extras.getStringArray(Constants.BIMOSTITCH_PROGRESS_MESSAGE);
                    onProgressUpdate(message);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Cleared so that broadcasts arriving while paused are queued until the next resume.
        mReady = false;
    }

    /**
     * Runs the callback on the UI thread when resumed; otherwise it is appended to the shared
     * pending list. If there is no list yet, the callback is dropped.
     */
    public void runWhenReady(Runnable runnable) {
        if (mReady)
            runOnUiThread(runnable);
        else if (mPendingCallbacks != null)
            mPendingCallbacks.add(runnable);
    }

    public void apply(int pos) {


        // The settings index is stored in the runnable and read when the handler runs it. It then
        // queues a preview job that keeps preview states and is not flagged as last.
        mCallbackHandler.post(new Runnable() {
            int position;

            Runnable setPos(int pos) {
                position = pos;
                return this;
            }

            @Override
            public void run() {
                BimostitchSettings setting = settings[position];
                setting.save_preview_states = true;

                if (videoUri != null) {
                    BimostitchJobService.enqueueWork(PreviewActivity.this, setting, videoUri, false);
                }
                else {
                    BimostitchJobService.enqueueWork(PreviewActivity.this, setting, image_paths, false);
                }
            }
        }.setPos(pos));

    }

    @Override
    public void onBackPressed() {
        // System Back is swallowed while navigation is disabled, matching the Up button.
        if (!disable_back_button) {
            super.onBackPressed();
        }
    }

    //////////////////        PRIVATE METHODS             ////////////////

	private void update(String[] previews, int position) {

        // A null list, such as one restored from state saved before any result, leaves the screen
        // unchanged.
        if (previews == null)
            return;

        this.position = position;
        // On the first delivery, this adopts the list and creates settings[i] with preview_id i.
        // Later calls only move the position and keep displaying this.previews. Each shows Done.
        if(this.position == -1) {
            this.position = 0;
            this.previews = previews;

            settings = new BimostitchSettings[this.previews.length];

            for (int i = 0; i < this.previews.length; i++) {
                settings[i] = new BimostitchSettings(this);
                settings[i].preview_id = i;
            }
        }
        doneButton.setVisibility(View.VISIBLE);

        // The title counts from 1, so position 0 of 3 previews reads 1/3 after the preview label.
        String title = getString(R.string.preview) + " " + (this.position + 1) + "/" + this.previews.length;
        actionBar.setTitle(title);
        // The preview is decoded downsampled against a 1000 by 1000 bound in RGB_565, which uses
        // two bytes per pixel.
        previewWindow.setImageBitmap(BitmapHelper.decodeSampledBitmap(this.previews[this.position], 1000, 1000, Bitmap.Config.RGB_565));

        // Back is hidden on the first preview because there is no earlier one.
        if (this.position == 0) {
            backButton.setVisibility(View.GONE);
        }
        else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

}
