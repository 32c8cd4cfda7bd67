/*
 * Robolectric tests of the help and settings screens. The help test picks each of the two topics
 * from the list and checks the subtitle and text each one shows. It also checks that back returns
 * to the list and what the rate menu item opens. The settings test checks the default summaries,
 * changes four preferences and reads them back through BimostitchSettings.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpSettingsTest extends AppTestCase {

    @Test
    public void helpShowsTheChosenTopicAndBackReturnsToTheList() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = help.findViewById(android.R.id.list);
        // Two topics: general help and tips.
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("General help", help.getSupportActionBar().getSubtitle());
        Spanned text = (Spanned) ((TextView) help.findViewById(R.id.text_label)).getText();
        assertTrue(text.toString().contains("to merge them"));
        // The general help text carries one inline image.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

        help.onBackPressed();
        idle();
        // Back leaves the topic rather than the activity, and the subtitle is cleared.
        assertNull(help.getSupportActionBar().getSubtitle());
        ListView again = help.findViewById(android.R.id.list);
        shadowOf(again).performItemClick(1);
        idle();
        assertEquals("Tips", help.getSupportActionBar().getSubtitle());

        menu(help, R.id.rate_app);
        // Rate opens the store listing for this app's package through a market: URI.
        assertEquals("market://details?id=com.facebook.rethinkvision.Bimostitch", shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void settingsShowEachPreferenceSummaryAndLoadReadsTheChanges() {
        startMain();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListPreference blending = settings.findPreference(Constants.KEY_LIST_PREFERENCE_BLENDING);
        ListPreference format = settings.findPreference(Constants.KEY_LIST_PREFERENCE_FORMAT);
        EditTextPreference album = settings.findPreference(Constants.KEY_EDIT_TEXT_PREFERENCE);
        SeekBarPreference size = settings.findPreference(Constants.KEY_SEEKBAR_PREFERENCE_OUTPUT);
        // These summaries are the defaults, read before any change is made.
        assertEquals("Linear blending", blending.getSummary());
        assertEquals("Spherical", settings.findPreference(Constants.KEY_LIST_PREFERENCE_PROJECTION).getSummary());
        assertEquals("JPEG", format.getSummary());
        assertEquals("Bimostitch", album.getSummary());
        assertEquals("4 MP", size.getSummary());
        assertEquals("100 %", settings.findPreference(Constants.KEY_COMPRESSION_SEEKBAR_PREFERENCE_OUTPUT).getSummary());
        assertEquals("10 fps", settings.findPreference(Constants.KEY_LIST_PREFERENCE_FRAME_RATE).getSummary());
        assertEquals("66 %", settings.findPreference(Constants.KEY_VIDEO_SEEKBAR_PREFERENCE_OUTPUT).getSummary());
        // These preferences must exist, but their summaries are not checked.
        for (String key : new String[]{Constants.KEY_LIST_PREFERENCE_ORIENTATION, Constants.KEY_LIST_PREFERENCE_ANTI_ALIASING,
                Constants.KEY_LIST_PREFERENCE_AUTO_CROP, Constants.KEY_LIST_PREFERENCE_AUTO_EXPOSURE, Constants.KEY_LIST_PREFERENCE_AUTO_COLOR,
                Constants.KEY_NOTIFICATION_PREFERENCE, Constants.KEY_PREVIEW_PREFERENCE, Constants.KEY_AUTO_DELETE_PREFERENCE})
            assertNotNull(key, settings.findPreference(key));

        blending.setValue("2");
        format.setValue("1");
        album.setText("Trips");
        // The seek bar value is set only when the change listener accepts it, as a user's drag
        // would do.
        if (size.callChangeListener(9))
            size.setValue(9);
        // The summaries follow the new values at once.
        assertEquals("Voronoi blending", blending.getSummary());
        assertEquals("PNG", format.getSummary());
        assertEquals("Trips", album.getSummary());
        assertEquals("9 MP", size.getSummary());

        // A new settings object reads the stored values: blending "2" becomes 2 and format "1"
        // becomes 1.
        BimostitchSettings loaded = new BimostitchSettings(app);
        assertEquals(2, loaded.linear_blending_);
        assertEquals(1, loaded.output_format);
        assertEquals("Trips", loaded.album_name_);
        // 9 MP is expected to load as a maximum side of 3000, and 3000 x 3000 is 9,000,000 pixels.
        assertEquals(3000, loaded.pano_maximum_dimension_);
    }
}
