package com.facebook.rethinkvision.Bimostitch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public class HelpActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
  private boolean multi_pane = false;
  private int position = 0;
  private boolean detailsPageOpened = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_layout);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // Two-pane mode only when the inflated layout provides both containers.
    multi_pane = (findViewById(R.id.fragment_container) != null)
        && (findViewById(R.id.fragment_container2) != null);

    // Runs only on first creation; after recreation the fragment manager restores the fragments,
    // and adding them again would duplicate them.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();

      // Create a new Fragment to be placed in the activity layout
      HelpListFragment firstFragment = new HelpListFragment();

      // In case this activity was started with special instructions from an
      // Intent, pass the Intent's extras to the fragment as arguments
      firstFragment.setArguments(extras);

      // Add the fragment to the 'fragment_container' FrameLayout
      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();

      // if multi_pane mode, then also show the details page.
      if (multi_pane) {
        HelpDetailFragment detailsFragment = new HelpDetailFragment();

        // Pass the Intent's extras to the details fragment as well
        detailsFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2,
            detailsFragment).commit();
      }
    }
  }

  @Override
  public void onResumeFragments() {
    super.onResumeFragments();
    // Re-applies the stored position after the fragments resume: the details pane in two-pane
    // mode, or the subtitle if a single-pane detail page is showing.
    if (multi_pane) {
      updateDetailsPage(position);
    } else if (detailsPageOpened) {
      setSubtile(position);
    }
  }

  @Override
  public void onBackPressed() {
    // In single pane, back pops the detail page, so the subtitle and flag are cleared before super
    // pops the back stack.
    if (detailsPageOpened && !multi_pane) {
      setSubtile(-1);
      detailsPageOpened = false;
    }
    super.onBackPressed();
  }

  public void loadHelpDisplay(Bundle extras) {
    HelpDetailFragment detailsFragment = new HelpDetailFragment();
    detailsFragment.setArguments(extras);

    // Replaces the list in the same container and adds the change to the back stack, so back
    // returns to the list.
    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right,
        R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.fragment_container,
        detailsFragment).addToBackStack(null).commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
      case R.id.rate_app:
        gotToMarket();
        return true;
      case android.R.id.home:
        BimostitchActivity.navigateUpToHome(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void gotToMarket() {
    // Stores dontshowagain before leaving for the store page.
    SharedPreferences prefs = getSharedPreferences(Constants.APP_RATER, MODE_PRIVATE);
    boolean dontshow = prefs.getBoolean(Constants.APP_RATER_DONT_SHOW, false);
    if (!dontshow) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putBoolean(Constants.APP_RATER_DONT_SHOW, true);
        editor.commit();
      }
    }
    BimostitchActivity.goToMarket(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.help_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  public boolean isMultiPane() {
    return multi_pane;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Capture ListView item click
    if (!isMultiPane()) {
      Bundle extras = new Bundle();
      // if in single pane mode, then add the selection to the arguments and load the display
      extras.putInt(HelpDetailFragment.SHOW_HELP_DETAILS, position);
      setSubtile(position);
      loadHelpDisplay(extras);
      detailsPageOpened = true;
    } else {
      updateDetailsPage(position);
    }
  }

  public void updateDetailsPage(int position) {
    setSubtile(position);

    // Set the arguments to the details fragment
    Fragment displayFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container2);

    if (displayFragment instanceof HelpDetailFragment && displayFragment != null) {
      ((HelpDetailFragment) displayFragment).setDetailsPage(position);
    }
  }

  public void setSubtile(int pos) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar == null)
      return;

    // Position is only stored when an action bar exists. -1 clears the subtitle; values other than
    // -1, 0 and 1 leave it unchanged.
    position = pos;
    switch (position) {
      case -1:
        actionBar.setSubtitle(null);
        break;
      case 0: // general help
        actionBar.setSubtitle(R.string.general_help_title);
        break;
      case 1: // tips
        actionBar.setSubtitle(R.string.tips_help_title);
        break;
      default:
        break;
    }
  }
}
