package com.facebook.rethinkvision.Bimostitch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Hosts the album list and the photo selector, and returns the chosen image paths to the caller.
 */
public class ImageDisplay extends AppCompatActivity
    implements ImageSelectorFrag.OnImagesSelectedListener,
    AlbumDisplayFrag.OnShowPhotosListener {
  private boolean multi_pane = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Orientation is fixed by a boolean resource, so it can differ per device configuration.
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    setContentView(R.layout.image_display_layout);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Two-pane mode only when the layout provides both containers.
    multi_pane = (findViewById(R.id.fragment_container) != null)
        && (findViewById(R.id.fragment_container2) != null);

    // Only on first creation; restored fragments must not be added twice.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();

      // Create a new Fragment to be placed in the activity layout
      AlbumDisplayFrag firstFragment = new AlbumDisplayFrag();

      // In case this activity was started with special instructions from an
      // Intent, pass the Intent's extras to the fragment as arguments
      firstFragment.setArguments(extras);

      // Add the fragment to the 'fragment_container' FrameLayout
      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();

      // if multi_pane mode, then also add the photo selector.
      if (multi_pane) {
        ImageSelectorFrag detailsFragment = new ImageSelectorFrag();

        // Pass the Intent's extras to the photo selector as well
        detailsFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2,
            detailsFragment).commit();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
      case android.R.id.home:
        BimostitchActivity.navigateUpToHome(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  // The user has selected photos.
  // Return them to the calling activity.
  @Override
  public void onImagesSelected(String[] paths) {
    Intent data = new Intent();
    Bundle extras = new Bundle();

    // The caller reads the chosen paths from the "SELECTED_IMAGES" extra.
    extras.putStringArray(Constants.SELECTED_IMAGES, paths);
    data.putExtras(extras);

    // Set the result to OK and return to the calling activity
    setResult(RESULT_OK, data);
    // setResult must come before finish() for the result to reach the caller.
    finish();
  }

  // The user selected an album to view.
  @Override
  public void showPhotos(Intent data, boolean adjustPager) {
    Bundle extras = data.getExtras();
    loadPhotos(extras, adjustPager);
  }

  // create the fragment to display album photos.
  public void loadPhotos(Bundle extras, boolean inPlace) {
    // In two-pane mode the existing selector is reused and its album changed in place; extras must
    // carry "SELECTED_ALBUM".
    if (multi_pane) {
      // Show the selected album in the details fragment
      Fragment displayFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container2);

      if (displayFragment instanceof ImageSelectorFrag) {
        ((ImageSelectorFrag) displayFragment).setAlbum(extras.getString(Constants.SELECTED_ALBUM));
      }
    } else {
      // In single pane with inPlace set, nothing happens here. Otherwise a new selector replaces
      // the album list and goes on the back stack, so back returns to the albums.
      if (!inPlace) {
        ImageSelectorFrag detailsFragment = new ImageSelectorFrag();
        detailsFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.fragment_container,
            detailsFragment).addToBackStack(null).commit();
      }
    }
  }
}
