package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The Podcast16238 list's jobs, from the launcher, against the sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16238Test {

    private static final String EPISODE_3 = PodcastTestSupport.HOST + "episode3.wav";
    private static final String EPISODE_2 = PodcastTestSupport.HOST + "episode2.wav";

    @Rule
    public final PodcastTestSupport support = new PodcastTestSupport();
    private Podcast16238 screen;

    @Test
    public void listLoadsTheFeedsEpisodesWithTheirCacheState() throws Exception {
        screen = support.open(Podcast16238.class);
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
        assertEquals("Episode 3: Patience", PodcastTestSupport.text(PodcastTestSupport.row(screen, 0), R.id.row_title));
        assertEquals(1, support.feedRequests.get());
        assertEquals(PlaylistStatus.SAVED, Podcast16238_PlaylistManager.readStatus(screen));
        support.cache.setState(EPISODE_2, CacheItem.CacheState.DOWNLOADED);
        support.pump();
        assertEquals("Downloaded", PodcastTestSupport.text(PodcastTestSupport.row(screen, 1), R.id.row_cache_state));
    }

    @Test
    public void savedListLoadsWithoutTheNetworkAndRefreshFetchesAgain() throws Exception {
        support.open(Podcast16238.class);
        screen = support.open(Podcast16238.class);
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
        assertEquals(1, support.feedRequests.get());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.pump();
        assertEquals(2, support.feedRequests.get());
        assertEquals(PlaylistStatus.SAVED, Podcast16238_PlaylistManager.readStatus(screen));
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void refreshThatAddsAnEpisodeKeepsThePlayingOneMarked() throws Exception {
        screen = support.open(Podcast16238.class);
        support.refreshAddingAnEpisodeWhilePlaying(screen, 1);
    }

    @Test
    public void failingFeedLeavesTheScreenUsable() throws Exception {
        support.failFeed = true;
        screen = support.open(Podcast16238.class);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast16238_PlaylistManager.readStatus(screen));
        assertNull(PodcastTestSupport.list(screen).getAdapter());
        support.failFeed = false;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.pump();
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        screen = support.open(Podcast16238.class);
        List<String> offered = PodcastTestSupport.titles(PodcastTestSupport.rowMenu(screen, 0));
        assertTrue(offered.toString(), offered.containsAll(java.util.Arrays.asList("Download and play", "Download", "Stream", "Share track")));
        support.select(screen, 0, "Stream");
        support.play(500);
        assertTrue(support.audio.isPlaying());
        assertEquals("Episode 3: Patience", support.audio.getCurrentItem().title);
        support.select(screen, 0, "Pause");
        assertTrue(support.audio.isPaused());
        support.select(screen, 0, "Rewind");
        assertEquals(0, support.audio.getCurrentPosition());
        support.select(screen, 0, "Stop");
        assertTrue(support.audio.isStopped());
        support.select(screen, 0, "Share track");
        assertTrue(shadowOf(support.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 3: Patience ("));
    }

    @Test
    public void rowMenuDownloadsPlaysDeletesDownloadsAndPlaysAndCancels() throws Exception {
        screen = support.open(Podcast16238.class);
        support.select(screen, 1, "Download");
        assertTrue(support.cache.isCached(EPISODE_2));
        String file = support.cache.getFilePath(EPISODE_2);
        assertTrue(new File(file).length() > 0);
        assertEquals("Downloaded", PodcastTestSupport.text(PodcastTestSupport.row(screen, 1), R.id.row_cache_state));
        // The list's check of the cached files on disk keeps the download
        screen.new UpdateCacheStateTask().doInBackground();
        assertTrue(support.cache.isCached(EPISODE_2));
        PodcastTestSupport.addMedia(file);
        support.select(screen, 1, "Play");
        assertTrue(support.audio.isPlaying());
        support.select(screen, 1, "Stop");
        support.select(screen, 1, "Delete download");
        support.await(() -> !new File(file).exists() && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(new File(file).exists());
        assertFalse(support.cache.isCached(EPISODE_2));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());

        ContextMenuBuilder menu = PodcastTestSupport.rowMenu(screen, 0);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals("Download and play"))
                screen.onContextItemSelected(menu.getItem(i));
        PodcastTestSupport.addMedia(support.cache.getFilePath(EPISODE_3));
        support.pump();
        assertTrue(support.cache.isCached(EPISODE_3));
        assertTrue(support.audio.isPlaying());
        assertEquals("Episode 3: Patience", support.audio.getCurrentItem().title);
        support.slowDownloads = new CountDownLatch(1);
        String episode1 = PodcastTestSupport.HOST + "episode1.wav";
        support.select(screen, 2, "Download");
        support.await(() -> support.cache.getState(episode1) == CacheItem.CacheState.DOWNLOADING);
        support.select(screen, 2, "Cancel download");
        support.slowDownloads.countDown();
        support.await(() -> support.cache.getState(episode1) == CacheItem.CacheState.CANCELLED);
        assertEquals("Cancelled", PodcastTestSupport.text(PodcastTestSupport.row(screen, 2), R.id.row_cache_state));
        assertFalse(support.cache.isCached(episode1));
    }

    @Test
    public void optionsMenuSharesRepeatsStopsAndOpensSettings() throws Exception {
        screen = support.open(Podcast16238.class);
        support.select(screen, 2, "Stream");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1: Intentions " + PodcastTestSupport.HOST + "episode1.wav",
                shadowOf(support.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.pump();
        assertTrue(support.audio.isStopped());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(support.app).getNextStartedActivity().getComponent().getClassName());
    }
}
