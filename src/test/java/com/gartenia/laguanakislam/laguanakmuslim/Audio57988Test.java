/*
 * Checks the Audio57988 screen, whose five rows come from a playlist that is expanded, saved as
 * Audio57988_playlist.json among the app's files, and loaded from there when the screen restarts.
 * host.delivered collects step names such as EXPAND and LOAD, and the tests clear it just before
 * the action they check.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio57988Test {

    private AudioScreenHost host;
    private Audio57988 screen;

    @Before
    public void start() throws Exception {
        host = new AudioScreenHost();
        screen = host.open(Audio57988.class);
    }

    private int rows() {
        return PodcastTestSupport.list(screen).getAdapter().getItemCount();
    }

    @After
    public void finish() {
        host.close();
    }

    @Test
    public void expandsItsPlaylistFileAndPlaysARow() throws Exception {
        assertEquals(5, rows());
        assertTrue(new File(host.app.getFilesDir(), "Audio57988_playlist.json").exists());
        PodcastTestSupport.row(screen, 1).performClick();
        host.pump();
        assertTrue(host.service.isPlaying());
        assertEquals("Ya Nabi Salam", PodcastTestSupport.text(screen, R.id.track_title));
    }

    @Test
    public void shuffledOrderIsShownSoATapPlaysItsRow() throws Exception {
        host.shuffleThenTapEachRow(screen);
    }

    @Test
    public void refreshExpandsAgainThenSaves() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Clearing first leaves only the refresh's own steps, so exactly one EXPAND must follow.
        host.delivered.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the work runs, and it collapses once
        // pump has let that work finish.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertEquals("[EXPAND]", host.delivered.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio57988_PlaylistManager.readStatus(screen));
        assertEquals(5, rows());
    }

    @Test
    public void restartLoadsTheSavedPlaylist() throws Exception {
        // Stopping and then restarting the activity must read the saved file rather than expand
        // the playlist again.
        host.controller.stop();
        host.pump();
        host.delivered.clear();
        host.controller.restart();
        host.pump();
        assertTrue(host.delivered.contains("LOAD"));
        assertFalse(host.delivered.contains("EXPAND"));
        assertEquals(5, rows());
    }
}
