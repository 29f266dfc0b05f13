package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio57988Test {

    private AudioScreenHost host;
    private ActivityController<Audio57988> controller;
    private Audio57988 screen;

    @Before
    public void start() throws Exception {
        host = new AudioScreenHost();
        controller = Robolectric.buildActivity(Audio57988.class).setup();
        screen = controller.get();
        host.pump();
    }

    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** The support library's LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    @Test
    public void expandsItsPlaylistFileAndPlaysARow() throws Exception {
        assertEquals(5, rows());
        assertTrue(new File(host.app.getFilesDir(), "Audio57988_playlist.json").exists());
        AudioScreenHost.row(screen, 1).performClick();
        host.pump();
        assertTrue(host.service.isPlaying());
        assertEquals("Ya Nabi Salam", AudioScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void refreshExpandsAgainThenSaves() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        host.delivered.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertEquals("[EXPAND]", host.delivered.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio57988_PlaylistManager.readStatus(screen));
        assertEquals(5, rows());
    }

    @Test
    public void restartLoadsTheSavedPlaylist() throws Exception {
        controller.stop();
        host.pump();
        host.delivered.clear();
        controller.restart();
        host.pump();
        assertTrue(host.delivered.contains("LOAD"));
        assertFalse(host.delivered.contains("EXPAND"));
        assertEquals(5, rows());
    }
}
