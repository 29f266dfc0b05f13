/*
 * Drives the Podcast16238 list screen through the PodcastTestSupport rule, which opens the screen
 * from the launcher against the local stub feed and hands every intent the screen starts to the
 * real audio and cache services. Most tests pass the screen class and its playlist-status reader
 * to a scenario that the rule shares with the other list test. The download test instead walks one
 * row's menu step by step, checking the cache, the file on disk, the row text and the player after
 * each pick. Services, server and static state are rebuilt before every test, so no test depends
 * on another.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.concurrent.CountDownLatch;

/**
 * The Podcast16238 list's jobs, from the launcher, against the sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16238Test {

    /**
     * The feed lists newest first: row 0 is this episode, row 1 is EPISODE_2, and row 2 is the
     * episode1 uri built in the download test.
     */
    private static final String EPISODE_3 = PodcastTestSupport.HOST + "episode3.wav";
    private static final String EPISODE_2 = PodcastTestSupport.HOST + "episode2.wav";

    @Rule
    public final PodcastTestSupport support = new PodcastTestSupport();
    private Podcast16238 screen;

    @Test
    public void listLoadsTheFeedsEpisodesWithTheirCacheState() throws Exception {
        // The second row's uri is EPISODE_2, so the cache state the scenario sets for that uri
        // must show on row 1.
        support.listLoadsWithCacheState(Podcast16238.class, Podcast16238_PlaylistManager::readStatus, "Episode 3: Patience", EPISODE_2);
    }

    @Test
    public void savedListLoadsWithoutTheNetworkAndRefreshFetchesAgain() throws Exception {
        support.savedListThenRefresh(Podcast16238.class, Podcast16238_PlaylistManager::readStatus);
    }

    @Test
    public void refreshThatAddsAnEpisodeKeepsThePlayingOneMarked() throws Exception {
        screen = support.open(Podcast16238.class);
        // The episode on row 1 is streamed, and after the new episode arrives on top the playing
        // mark is expected on row 2.
        support.refreshAddingAnEpisodeWhilePlaying(screen, 1);
    }

    @Test
    public void refreshLeftBeforeTheFeedAnswersReachesThePlayer() throws Exception {
        screen = support.open(Podcast16238.class);
        // The scenario leaves through support.controller, which open has just set to this list's
        // controller.
        support.refreshThenLeaveWhilePlaying(screen, 1);
    }

    @Test
    public void failingFeedLeavesTheScreenUsable() throws Exception {
        support.failingFeedThenRefresh(Podcast16238.class, Podcast16238_PlaylistManager::readStatus);
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        support.rowMenuStreamsPausesRewindsStopsAndShares(support.open(Podcast16238.class), "Episode 3: Patience");
    }

    @Test
    public void rowMenuDownloadsPlaysDeletesDownloadsAndPlaysAndCancels() throws Exception {
        screen = support.open(Podcast16238.class);
        // With slowDownloads unset the download is not left in the background, so the file exists
        // and has bytes as soon as select returns.
        support.select(screen, 1, "Download");
        assertTrue(support.cache.isCached(EPISODE_2));
        String file = support.cache.getFilePath(EPISODE_2);
        assertTrue(new File(file).length() > 0);
        assertEquals("Downloaded", PodcastTestSupport.text(PodcastTestSupport.row(screen, 1), R.id.row_cache_state));
        // The list's check of the cached files on disk keeps the download
        screen.new UpdateCacheStateTask().doInBackground();
        assertTrue(support.cache.isCached(EPISODE_2));
        // Gives the shadow player a duration for the cached file's path, as before() already does
        // for the streamed uris, so Play can prepare the local file.
        PodcastTestSupport.addMedia(file);
        support.select(screen, 1, "Play");
        assertTrue(support.audio.isPlaying());
        support.select(screen, 1, "Stop");
        support.select(screen, 1, "Delete download");
        // await pumps until the file is gone and a toast exists, and gives up after about 300
        // rounds; the asserts that follow then report a failure instead of hanging.
        support.await(() -> !new File(file).exists() && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(new File(file).exists());
        assertFalse(support.cache.isCached(EPISODE_2));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());

        // The menu is picked by hand, not through select, so nothing is pumped yet; the cached
        // path gets media info before pump delivers the download and the play that follows it.
        ContextMenuBuilder menu = PodcastTestSupport.rowMenu(screen, 0);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals("Download and play"))
                screen.onContextItemSelected(menu.getItem(i));
        PodcastTestSupport.addMedia(support.cache.getFilePath(EPISODE_3));
        support.pump();
        assertTrue(support.cache.isCached(EPISODE_3));
        assertTrue(support.audio.isPlaying());
        assertEquals("Episode 3: Patience", support.audio.getCurrentItem().title);
        // With the latch set the server sends the first 1024 bytes of the wav and holds the rest,
        // and the downloader runs as a live service, so the download stays DOWNLOADING long enough
        // to be cancelled.
        support.slowDownloads = new CountDownLatch(1);
        String episode1 = PodcastTestSupport.HOST + "episode1.wav";
        support.select(screen, 2, "Download");
        support.await(() -> support.cache.getState(episode1) == CacheItem.CacheState.DOWNLOADING);
        support.select(screen, 2, "Cancel download");
        // The latch is released only after the cancel, so the held response can finish and the
        // state can settle to CANCELLED.
        support.slowDownloads.countDown();
        support.await(() -> support.cache.getState(episode1) == CacheItem.CacheState.CANCELLED);
        assertEquals("Cancelled", PodcastTestSupport.text(PodcastTestSupport.row(screen, 2), R.id.row_cache_state));
        assertFalse(support.cache.isCached(episode1));
    }

    @Test
    public void optionsMenuSharesRepeatsStopsAndOpensSettings() throws Exception {
        screen = support.open(Podcast16238.class);
        support.select(screen, 2, "Stream");
        // Share names the item streamed from row 2, which is Episode 1.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 1: Intentions " + PodcastTestSupport.HOST + "episode1.wav",
                shadowOf(support.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The stop entry only takes effect once pump has delivered what it started, so the player
        // is checked after it.
        support.pump();
        assertTrue(support.audio.isStopped());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(support.app).getNextStartedActivity().getComponent().getClassName());
    }
}
