package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Podcast16238 list's jobs, from the launcher, against the sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16238Test {

    private PodcastTestSupport support;
    private Podcast16238 screen;

    @Before
    public void start() throws Exception {
        support = new PodcastTestSupport();
    }

    @After
    public void stop() {
        support.stopServer();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void listLoadsTheFeedsEpisodesWithTheirCacheState() throws Exception {
        screen = support.open(Podcast16238.class);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 3: Patience", PodcastTestSupport.text(PodcastTestSupport.row(screen, 0), R.id.row_title));
        assertEquals(1, support.feedRequests.get());
        assertEquals(PlaylistStatus.SAVED, Podcast16238_PlaylistManager.readStatus(screen));
    }
}
