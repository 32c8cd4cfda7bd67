/*
 * Opens a single panorama in the zoomable image view and ties the toolbar to touch activity. Each
 * intercepted touch shows the toolbar and re-arms one delayed hide on the main handler. Any
 * pending hide is cancelled when the activity is destroyed.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the panorama whose path comes in the "progress reports" extra. A touch shows the toolbar,
 * which hides again once the touches stop.
 */
public class ViewerActivity extends AppCompatActivity implements CustomLayout.OnTouchIntercepted {
    /**
     * Milliseconds without a touch before the toolbar hides.
     */
    private static final long TOOLBAR_TIMEOUT = 3000;
    private final Handler handler = new Handler();
    private final Runnable hideToolbar = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        CustomLayout layout = findViewById(R.id.viewer_layout);
        // Registers this activity so the layout's touches call onTouchIntercepted.
        layout.setOnTouchIntercepted(this);

        String path = getIntent().getStringExtra(Constants.BIMOSTITCH_PANORAMA_PATHS);
        MultiTouchImageView imageView = findViewById(R.id.viewer_image);
        // With a 2000 x 2000 request, an 8000 x 3000 panorama is still decoded at full size,
        // because halving it would drop its height to 1500.
        imageView.setImageBitmap(BitmapHelper.decodeSampledBitmap(path, 2000, 2000, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void onTouchIntercepted() {
        getSupportActionBar().show();
        // Removing first means at most one hide is pending, so the 3-second countdown restarts
        // from the latest touch.
        handler.removeCallbacks(hideToolbar);
        handler.postDelayed(hideToolbar, TOOLBAR_TIMEOUT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            BimostitchActivity.navigateUpToHome(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending hide so it cannot run after the activity is gone.
        handler.removeCallbacks(hideToolbar);
        super.onDestroy();
    }
}
