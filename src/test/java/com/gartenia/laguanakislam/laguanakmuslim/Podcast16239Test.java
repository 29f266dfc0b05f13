/*
 * Drives the Podcast16239 list and its Podcast16239_Episode detail screen through the
 * PodcastTestSupport rule, against the stub feed whose three lessons are listed newest first. A
 * media info provider set before each test gives every source one second of audio, cached file
 * paths included. The tests cover loading, refreshing during playback, returning after the list
 * was stopped, a damaged saved file, loading offline from the saved list, both menus, the episode
 * screen's controls, the download-first play mode, and downloading with progress, cancel and
 * delete. The helpers keep the current list in screen and the opened detail screen in episode, and
 * the episode helpers read both.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The Podcast16239 screens' jobs, from the launcher, against its sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16239Test {

    /**
     * Row 0 carries this uri. Row 1 is p16239_episode2 and row 2 is p16239_episode1, matching the
     * lesson numbers shown.
     */
    private static final String EPISODE_3 = PodcastTestSupport.HOST + "p16239_episode3.wav";

    @Rule
    public final PodcastTestSupport support = new PodcastTestSupport();
    private Podcast16239 screen;
    /**
     * Set only by openEpisode; episodeContextMenu and the episode tests read it.
     */
    private Podcast16239_Episode episode;

    @Before
    public void start() throws Exception {
        // Its episodes, streamed or from the cache, play for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PodcastTestSupport.EPISODE_MILLIS, 0));
    }

    private String rowText(int position, int id) {
        return PodcastTestSupport.text(PodcastTestSupport.row(screen, position), id);
    }

    private void openEpisode(int position) throws Exception {
        screen = support.open(Podcast16239.class);
        // The detail screen is reached only by tapping a row, so the list is opened first and the
        // episode screen is built from the intent the tap started.
        episode = support.openEpisode(screen, position, Podcast16239_Episode.class);
    }

    private void episodeContextMenu(String title) throws Exception {
        // The detail screen's context menu is built on its play button, the titled entry is picked
        // (the test fails if it is missing), and then what it started is delivered.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        episode.onContextItemSelected(PodcastTestSupport.find(menu, title));
        support.pump();
    }

    /** Waits for the cache's delete task, which runs off the main thread. */
    private void deleted(String uri) throws Exception {
        support.await(() -> !support.cache.isCached(uri));
        assertFalse(support.cache.isCached(uri));
    }

    @Test
    public void listLoadsTheFeedsEpisodesWithTheirCacheState() throws Exception {
        screen = support.open(Podcast16239.class);
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
        assertEquals("Lesson 3: Charity", rowText(0, R.id.row_title));
        assertEquals("On giving in secret.", rowText(0, R.id.row_description));
        // One request: the first open fetches the feed and saves it, and the SAVED status shows
        // that the list was written.
        assertEquals(1, support.feedRequests.get());
        assertEquals(PlaylistStatus.SAVED, Podcast16239_PlaylistManager.getStatus(screen));
        support.select(screen, 0, "Download");
        assertEquals("Downloaded", rowText(0, R.id.row_cache_state));
        // A row with no cache entry shows an empty state text.
        assertEquals("", rowText(1, R.id.row_cache_state));
    }

    @Test
    public void refreshFetchesTheFeedAgainWhilePlaybackGoesOn() throws Exception {
        screen = support.open(Podcast16239.class);
        support.select(screen, 0, "Stream");
        // Advancing the looper 600 ms moves the playing position, so the check after the refresh
        // proves the refresh did not restart playback.
        support.play(600);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.pump();
        // Two requests: the open's fetch plus the refresh.
        assertEquals(2, support.feedRequests.get());
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Podcast16239_PlaylistManager.getStatus(screen));
        assertTrue(support.audio.isPlaying());
        assertTrue(support.audio.getCurrentPosition() >= 600);
        // A stopped player stays stopped through a refresh
        support.select(screen, 0, "Stop");
        support.menu(screen, R.id.refresh);
        // Running the looper after the refresh would show it if the refresh started the stopped
        // player again.
        support.play(300);
        assertTrue(support.audio.isStopped());
    }

    @Test
    public void refreshThatAddsAnEpisodeKeepsThePlayingOneMarked() throws Exception {
        screen = support.open(Podcast16239.class);
        support.refreshAddingAnEpisodeWhilePlaying(screen, 1);
    }

    @Test
    public void refreshLeftBeforeTheFeedAnswersReachesThePlayer() throws Exception {
        screen = support.open(Podcast16239.class);
        support.refreshThenLeaveWhilePlaying(screen, 1);
    }

    @Test
    public void comingBackToTheListLoadsItAgainWithoutStartingPlayback() throws Exception {
        // The list is built straight from its intent rather than through open, so this controller
        // stays local and support.controller is not set.
        ActivityController<Podcast16239> controller = Robolectric.buildActivity(Podcast16239.class, new Intent(support.app, Podcast16239.class)).setup();
        support.pump();
        // The same instance is stopped and then restarted, so the list reloads through the restart
        // path; the player must still be stopped afterwards.
        controller.pause().stop();
        support.pump();
        controller.restart().start().resume();
        support.pump();
        screen = controller.get();
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
        assertTrue(support.audio.isStopped());
    }

    @Test
    public void comingBackAfterThePlayerMovedOnMarksTheEpisodeItPlays() throws Exception {
        screen = support.open(Podcast16239.class);
        support.select(screen, 0, "Stream");
        // The list is left while row 0 streams. play(1500) runs past EPISODE_MILLIS of 1000, so
        // the player finishes lesson 3 and moves on to index 1.
        support.controller.pause().stop();
        support.pump();
        support.play(1500);
        AudioItem playing = support.audio.getCurrentItem();
        support.controller.restart().start().resume();
        support.pump();
        screen = (Podcast16239) support.controller.get();
        // On return the screen must follow the player: current index 1, the same item, and the
        // playing marker on row 1.
        assertEquals(1, support.audio.getPlaylist().getCurrentIndex());
        assertTrue(AudioItem.areSame(playing, support.audio.getPlaylist().getItem(1)));
        assertEquals(View.VISIBLE, PodcastTestSupport.row(screen, 1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aDamagedSavedListIsAnErrorNotALoadStillRunning() throws Exception {
        // A truncated JSON file under the name the manager loads; the load must end in
        // ERROR_LOADING and must not look like a load still running.
        Files.write(new File(support.app.getFilesDir(), "Podcast16239_playlist.json").toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        // The load is started directly and not through a screen, and pump hands it to its service.
        support.app.startService(Podcast16239_PlaylistManager.createLoadIntent(support.app, "Podcast16239_playlist.json"));
        support.pump();
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast16239_PlaylistManager.getStatus(support.app));
    }

    @Test
    public void aSavedFreshListLoadsWithoutTheNetwork() throws Exception {
        support.open(Podcast16239.class);
        // The server counts feed requests even when it answers 500, so a count that stays at 1
        // proves the second open never asked the network.
        support.failFeed = true;
        screen = support.open(Podcast16239.class);
        assertEquals(3, PodcastTestSupport.list(screen).getAdapter().getItemCount());
        assertEquals("Lesson 1: Prayer", rowText(2, R.id.row_title));
        assertEquals(1, support.feedRequests.get());
    }

    @Test
    public void aFailingFeedLeavesTheScreenUsable() throws Exception {
        support.failingFeedThenRefresh(Podcast16239.class, Podcast16239_PlaylistManager::getStatus);
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsDownloadsDeletesCancelsAndShares() throws Exception {
        screen = support.open(Podcast16239.class);
        support.select(screen, 0, "Stream");
        assertTrue(support.audio.isPlaying());
        assertEquals(EPISODE_3, support.audio.getCurrentItem().uri);
        // Playing 500 ms first makes the later rewind-to-0 check meaningful.
        support.play(500);
        support.select(screen, 0, "Pause");
        assertTrue(support.audio.isPaused());
        support.select(screen, 0, "Rewind");
        assertEquals(0, support.audio.getCurrentPosition());
        support.select(screen, 0, "Stop");
        assertTrue(support.audio.isStopped());
        // With slowDownloads unset the download completes inside select, and then playback starts
        // from the cache.
        support.select(screen, 1, "Download and play");
        assertTrue(support.cache.isCached(PodcastTestSupport.HOST + "p16239_episode2.wav"));
        assertTrue(support.audio.isPlaying());
        support.select(screen, 1, "Delete download");
        deleted(PodcastTestSupport.HOST + "p16239_episode2.wav");
        String episode1 = PodcastTestSupport.HOST + "p16239_episode1.wav";
        // The latch holds each wav after its first 1024 bytes, and the download runs in the
        // background, so it can be caught while DOWNLOADING.
        support.slowDownloads = new CountDownLatch(1);
        support.select(screen, 2, "Download");
        support.await(() -> support.cache.getState(episode1) == CacheItem.CacheState.DOWNLOADING);
        support.select(screen, 2, "Cancel download");
        support.slowDownloads.countDown();
        support.await(() -> support.cache.getState(episode1) == CacheItem.CacheState.CANCELLED);
        assertEquals("Cancelled", rowText(2, R.id.row_cache_state));
        assertFalse(support.cache.isCached(episode1));
        support.select(screen, 2, "Share track");
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Lesson 1: Prayer"));
    }

    @Test
    public void optionsMenuSharesRepeatsStopsAndOpensSettings() throws Exception {
        screen = support.open(Podcast16239.class);
        support.select(screen, 1, "Stream");
        // Share uses the episode now streaming, which is row 1, Lesson 2.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Lesson 2: Fasting"));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.pump();
        assertTrue(support.audio.isStopped());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenShowsTitleDateAndDescription() throws Exception {
        openEpisode(1);
        assertEquals("Lesson 2: Fasting", PodcastTestSupport.text(episode, R.id.title_text));
        assertEquals("What the fast teaches.", PodcastTestSupport.text(episode, R.id.description_text));
        // Position 1 of three is shown one-based as the second of three.
        assertEquals("2 of 3", PodcastTestSupport.text(episode, R.id.track_text));
        // The date is only checked to be non-empty, so the test does not depend on how it is
        // formatted.
        assertNotEquals("", PodcastTestSupport.text(episode, R.id.date_text));
    }

    @Test
    public void episodeStreamsPausesSeeksRewindsAndStops() throws Exception {
        openEpisode(0);
        support.click(episode, R.id.play);
        assertTrue(support.audio.isPlaying());
        assertEquals(EPISODE_3, support.audio.getCurrentItem().uri);
        // Play on the detail screen streams by default, so nothing is cached.
        assertFalse(support.cache.isCached(EPISODE_3));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 600 ms, which is inside the one-second
        // episode.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        support.pump();
        assertTrue(support.audio.getCurrentPosition() >= 600);
        support.click(episode, R.id.pause);
        assertTrue(support.audio.isPaused());
        support.menu(episode, R.id.rewind);
        assertEquals(0, support.audio.getCurrentPosition());
        support.menu(episode, R.id.stop);
        assertTrue(support.audio.isStopped());
    }

    @Test
    public void episodeDownloadsFirstInDownloadMode() throws Exception {
        // The preference is committed before the screen opens, so the play button downloads first.
        PreferenceManager.getDefaultSharedPreferences(support.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        openEpisode(0);
        support.click(episode, R.id.play);
        assertTrue(support.cache.isCached(EPISODE_3));
        assertTrue(support.audio.isPlaying());
        assertEquals(EPISODE_3, support.audio.getCurrentItem().uri);
    }

    @Test
    public void episodeDownloadShowsProgressThenDeletes() throws Exception {
        openEpisode(2);
        support.menu(episode, R.id.download);
        assertEquals("Downloaded", PodcastTestSupport.text(episode, R.id.status_text));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.toProgressUnits(2044), progress.getMax());
        // Progress equal to its max means the download bar reached the end.
        assertEquals(progress.getMax(), progress.getProgress());
        episodeContextMenu("Delete download");
        deleted(PodcastTestSupport.HOST + "p16239_episode1.wav");
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeCancelsADownloadAndShares() throws Exception {
        openEpisode(0);
        support.slowDownloads = new CountDownLatch(1);
        support.menu(episode, R.id.download);
        support.await(() -> support.cache.getState(EPISODE_3) == CacheItem.CacheState.DOWNLOADING);
        // Cancel is offered in the options menu only while the download runs.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        support.menu(episode, R.id.cancel_download);
        support.slowDownloads.countDown();
        // The status text changes after the background cancel settles, so await pumps until it
        // shows.
        support.await(() -> "Cancelled".equals(PodcastTestSupport.text(episode, R.id.status_text)));
        assertEquals("Cancelled", PodcastTestSupport.text(episode, R.id.status_text));
        assertFalse(support.cache.isCached(EPISODE_3));
        support.menu(episode, R.id.share);
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Share text carries both the lesson title and its uri.
        assertTrue(text.contains("Lesson 3: Charity") && text.contains(EPISODE_3));
    }
}
