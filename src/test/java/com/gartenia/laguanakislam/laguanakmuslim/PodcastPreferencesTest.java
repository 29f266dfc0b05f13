/*
 * Runs PodcastPreferences as an activity and reaches its play-mode ListPreference through the
 * preference fragment in podcast_pref_content. One test checks the stream default, picks the
 * second entry from the list dialog, and reads the change back from shared preferences, from
 * getPlayMode and from the summary. The other checks the action bar title and that the up button
 * finishes the activity.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private static ListPreference playModePreference(PodcastPreferences activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // DEFAULT_PLAY_MODE is the same key that Podcast16239Test writes to switch episodes into
        // download-first mode.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void showsAndChangesTheDefaultPlayMode() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ListPreference preference = playModePreference(activity);
        // With nothing stored, both the summary and getPlayMode fall back to stream.
        assertEquals("Stream", preference.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        preference.performClick();
        // The dialog only exists after the main looper runs the click.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the list's second entry, which is stored as DOWNLOAD_AND_PLAY.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("DOWNLOAD_AND_PLAY",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(activity));
        assertEquals("Download and play", preference.getSummary().toString());
    }

    @Test
    public void upFinishes() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // android.R.id.home is the id the action bar's up button sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
