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
 * The Podcast16237 list's and episode screen's jobs, from the launcher, against its sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16237Test {

    private PodcastTestSupport support;
    private Podcast16237 screen;

    @Before
    public void start() throws Exception {
        support = new PodcastTestSupport();
        for (int i = 1; i <= 3; i++)
            PodcastTestSupport.addMedia(PodcastTestSupport.HOST + "podcast16237_episode" + i + ".wav");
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
        screen = support.open(Podcast16237.class);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Lesson 3: Charity", PodcastTestSupport.text(PodcastTestSupport.row(screen, 0), R.id.row_title));
        assertEquals(1, support.feedRequests.get());
        assertEquals(PlaylistStatus.SAVED, Podcast16237_PlaylistManager.getStatus(screen));
    }
}
