/*
 * Hosts the app's settings screen: a toolbar with an up button, plus a nested preference fragment
 * filled from an XML resource. The fragment keeps each preference's summary showing its current
 * value. onResume sets every summary from stored values. After that, the list and text preferences
 * are refreshed by a shared-preference listener, which is registered in onResume and unregistered
 * in onPause. The four seek bars are refreshed by their own change listeners, which add a unit
 * suffix (MP, %, fps).
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// After a configuration change the fragment manager restores the existing fragment, so
		// adding a new one here would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, new SettingsFragment())
				.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow sends this item id, and here it returns to the home screen
			// instead of using the default back behaviour.
			case android.R.id.home:
				BimostitchActivity.navigateUpToHome(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Every preference field is looked up in onCreatePreferences. Each field is only valid after
	 * that call, and each is tied to a key from Constants.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
		private ListPreference mListPreferenceBlending;
		private EditTextPreference mEditTextPreference;
		private ListPreference mListPreferenceProjection;
		private SeekBarPreference mSeekBar;
		private ListPreference mListPreferenceFormat;
		private SeekBarPreference mCompressionSeekBar;
		private SeekBarPreference mSamplingSeekBar;
		private SeekBarPreference mOverlapSeekBar;
		
		public SettingsFragment() {
			
		}
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
			mListPreferenceBlending = findPreference(Constants.KEY_LIST_PREFERENCE_BLENDING);
			mEditTextPreference = findPreference(Constants.KEY_EDIT_TEXT_PREFERENCE);
			mListPreferenceProjection = findPreference(Constants.KEY_LIST_PREFERENCE_PROJECTION);
			mSeekBar = findPreference(Constants.KEY_SEEKBAR_PREFERENCE_OUTPUT);
			// Returning true lets the new value be stored. Returning false rejects it, which only
			// happens if the value is not an Integer. For example, 8 is shown as "8 MP".
			mSeekBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Integer && preference instanceof SeekBarPreference) {
						preference.setSummary(newValue + " MP");
						return true;
					}
					return false;
				}
			});
			mListPreferenceFormat = findPreference(Constants.KEY_LIST_PREFERENCE_FORMAT);
			mCompressionSeekBar = findPreference(Constants.KEY_COMPRESSION_SEEKBAR_PREFERENCE_OUTPUT);
			mCompressionSeekBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Integer && preference instanceof SeekBarPreference) {
						preference.setSummary(newValue + " %");
						return true;
					}
					return false;
				}
			});
			
			// Despite the key's name, this key is read as a SeekBarPreference, and its value is
			// shown as frames per second.
			mSamplingSeekBar = findPreference(Constants.KEY_LIST_PREFERENCE_FRAME_RATE);
			mSamplingSeekBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Integer && preference instanceof SeekBarPreference) {
						preference.setSummary(newValue + " fps");
						return true;
					}
					return false;
				}
			});
			
			mOverlapSeekBar = findPreference(Constants.KEY_VIDEO_SEEKBAR_PREFERENCE_OUTPUT);
			mOverlapSeekBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Integer && preference instanceof SeekBarPreference) {
						preference.setSummary(newValue + " %");
						return true;
					}
					return false;
				}
			});
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			// Replaces the preference list's default background with a translucent black colour
			// resource.
			view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black_translucent_2));
			return view;		
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// A list preference with no stored value has no entry, so a fallback summary is shown
			// instead. The format list falls back to the literal "JPEG".
			if (mListPreferenceBlending != null) {
				CharSequence entry = mListPreferenceBlending.getEntry(); 
				if (entry != null)
					mListPreferenceBlending.setSummary(entry.toString());
				else
					mListPreferenceBlending.setSummary(getString(R.string.linear_blending_summary));
			}
			if (mEditTextPreference != null) {
				String summary = mEditTextPreference.getText();
				if (summary != null)
					mEditTextPreference.setSummary(summary);
				else
					mEditTextPreference.setSummary(getString(R.string.default_directory));
			}
			if (mSeekBar != null) {
				mSeekBar.setSummary(mSeekBar.getValue() + " MP");
			}
			if (mListPreferenceProjection != null) {
				CharSequence entry = mListPreferenceProjection.getEntry(); 
				if (entry != null)
					mListPreferenceProjection.setSummary(entry.toString());
				else
					mListPreferenceProjection.setSummary(getString(R.string.spherical_proj_summary));
			}
			if (mListPreferenceFormat != null) {
				CharSequence entry = mListPreferenceFormat.getEntry(); 
				if (entry != null)
					mListPreferenceFormat.setSummary(entry.toString());
				else
					mListPreferenceFormat.setSummary("JPEG");
			}
			if (mCompressionSeekBar != null) {
				mCompressionSeekBar.setSummary(mCompressionSeekBar.getValue() + " %");
			}
			if (mSamplingSeekBar != null) {
				mSamplingSeekBar.setSummary(mSamplingSeekBar.getValue() + " fps");
			}
			if (mOverlapSeekBar != null) {
				mOverlapSeekBar.setSummary(mOverlapSeekBar.getValue() + " %");
			}
			// Registered only while the fragment is resumed, so summaries are never updated for a
			// paused screen.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The seek bar keys are not handled here, because their own change listeners already
			// set their summaries.
			if (key.equals(Constants.KEY_LIST_PREFERENCE_BLENDING)) {
				mListPreferenceBlending.setSummary(mListPreferenceBlending.getEntry().toString());
			}
			else if (key.equals(Constants.KEY_EDIT_TEXT_PREFERENCE)) {
				mEditTextPreference.setSummary(mEditTextPreference.getText());
			}
			else if (key.equals(Constants.KEY_LIST_PREFERENCE_PROJECTION)) {
				mListPreferenceProjection.setSummary(mListPreferenceProjection.getEntry().toString());
			}
			else if (key.equals(Constants.KEY_LIST_PREFERENCE_FORMAT)) {
				mListPreferenceFormat.setSummary(mListPreferenceFormat.getEntry().toString());
			}
		}
	}
}
