/*
 * Tests the Podcast16237 list screen and episode screen through the PodcastTestSupport rule, which
 * supplies the app, the download cache, the audio player and flows shared with the other podcast
 * tests. Before each test, the three sample episode uris are registered as playable media. The
 * tests then open the list, act through row menus, the options menu and the episode screen, and
 * check the player's state, the cache's state and the text shown. The list shows the newest
 * episode first: row 0 is episode 3 (LESSON_3), row 1 is episode 2 (LESSON_2) and row 2 is episode
 * 1. A requested cancel is confirmed by scanning the intents that were started.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The Podcast16237 list's and episode screen's jobs, from the launcher, against its sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16237Test {

    private static final String LESSON_3 = PodcastTestSupport.HOST + "podcast16237_episode3.wav";
    private static final String LESSON_2 = PodcastTestSupport.HOST + "podcast16237_episode2.wav";

    @Rule
    public final PodcastTestSupport support = new PodcastTestSupport();
    private Podcast16237 screen;

    @Before
    public void start() throws Exception {
        // Registers episodes 1 to 3 so the fake player can prepare each remote uri when it is
        // streamed.
        for (int i = 1; i <= 3; i++)
            PodcastTestSupport.addMedia(PodcastTestSupport.HOST + "podcast16237_episode" + i + ".wav");
    }

    /** The downloader was told to stop that uri's download (AudioCacheServiceTest runs such a cancel). */
    private void assertCancelRequested(String uri) {
        boolean cancelled = false;
        // Drains the whole started-service queue, so later checks see only new starts. A single
        // CANCEL intent carrying this uri as FROM_URI is enough; other intents are ignored.
        for (Intent intent; (intent = shadowOf(support.app).getNextStartedService()) != null; )
            cancelled |= "com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.action.CANCEL".equals(intent.getAction())
                    && uri.equals(intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI"));
        assertTrue(cancelled);
    }

    @Test
    public void listLoadsTheFeedsEpisodesWithTheirCacheState() throws Exception {
        // Row 0's title and row 1's uri are the values that listLoadsWithCacheState checks.
        support.listLoadsWithCacheState(Podcast16237.class, Podcast16237_PlaylistManager::getStatus, "Lesson 3: Charity", LESSON_2);
    }

    @Test
    public void savedListLoadsWithoutTheNetworkAndRefreshFetchesAgain() throws Exception {
        support.savedListThenRefresh(Podcast16237.class, Podcast16237_PlaylistManager::getStatus);
    }

    @Test
    public void refreshThatAddsAnEpisodeKeepsThePlayingOneMarked() throws Exception {
        screen = support.open(Podcast16237.class);
        support.refreshAddingAnEpisodeWhilePlaying(screen, 1);
    }

    @Test
    public void refreshLeftBeforeTheFeedAnswersReachesThePlayer() throws Exception {
        screen = support.open(Podcast16237.class);
        support.refreshThenLeaveWhilePlaying(screen, 1);
    }

    @Test
    public void failingFeedLeavesTheScreenUsable() throws Exception {
        support.failingFeedThenRefresh(Podcast16237.class, Podcast16237_PlaylistManager::getStatus);
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        support.rowMenuStreamsPausesRewindsStopsAndShares(support.open(Podcast16237.class), "Lesson 3: Charity");
    }

    @Test
    public void rowMenuDownloadsPlaysDeletesCancelsAndDownloadsAndPlays() throws Exception {
        screen = support.open(Podcast16237.class);
        support.select(screen, 1, "Download");
        assertTrue(support.cache.isCached(LESSON_2));
        String file = support.cache.getFilePath(LESSON_2);
        // The download wrote real bytes, not just a cache entry.
        assertTrue(new File(file).length() > 0);
        assertEquals("Downloaded", PodcastTestSupport.text(PodcastTestSupport.row(screen, 1), R.id.row_cache_state));
        // The cached file is registered as media so that Play can open the local path instead of
        // the uri.
        PodcastTestSupport.addMedia(file);
        support.select(screen, 1, "Play");
        assertTrue(support.audio.isPlaying());
        support.select(screen, 1, "Stop");
        support.select(screen, 1, "Delete download");
        // Both the missing file and a toast are awaited, since the assertions that follow check
        // both.
        support.await(() -> !new File(file).exists() && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(new File(file).exists());
        assertFalse(support.cache.isCached(LESSON_2));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());

        // choose() only picks the entry without delivering what it starts, so the state is set to
        // DOWNLOADING by hand for the cancel entry to act on.
        PodcastTestSupport.choose(screen, 1, "Download");
        support.cache.setState(LESSON_2, CacheItem.CacheState.DOWNLOADING);
        PodcastTestSupport.choose(screen, 1, "Cancel download");
        assertCancelRequested(LESSON_2);

        // The cache path is known only once the choice is made, so it is registered as media
        // afterwards; pump() then delivers the download and the play that follows it.
        PodcastTestSupport.choose(screen, 0, "Download and play");
        PodcastTestSupport.addMedia(support.cache.getFilePath(LESSON_3));
        support.pump();
        assertTrue(support.cache.isCached(LESSON_3));
        assertTrue(support.audio.isPlaying());
        assertEquals("Lesson 3: Charity", support.audio.getCurrentItem().title);
    }

    @Test
    public void optionsMenuSharesRepeatsStopsAndOpensSettings() throws Exception {
        screen = support.open(Podcast16237.class);
        // Row 2 holds Lesson 1: Prayer, so the share text names that episode and its uri.
        support.select(screen, 2, "Stream");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Lesson 1: Prayer " + PodcastTestSupport.HOST + "podcast16237_episode1.wav",
                shadowOf(support.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // No pump happens between the menu tap and the check, so the repeat mode reaches the
        // player directly.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.pump();
        assertTrue(support.audio.isStopped());
        // A refresh hands the player the new list without starting it again
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Gives the refresh 300 ms of looper time to finish and deliver its work, so a player that
        // started again would show here.
        support.play(300);
        assertTrue(support.audio.isStopped());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The preferences item starts the PodcastPreferences activity.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(support.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndSharesIt() throws Exception {
        screen = support.open(Podcast16237.class);
        Podcast16237_Episode episode = support.openEpisode(screen, 0, Podcast16237_Episode.class);
        assertEquals("Lesson 3: Charity", PodcastTestSupport.text(episode, R.id.title_text));
        assertEquals("On giving in secret.", PodcastTestSupport.text(episode, R.id.description_text));
        String date = PodcastTestSupport.text(episode, R.id.date_text);
        // The date is passed as the failure message, so a failing check prints the text that was
        // shown.
        assertTrue(date, date.length() > 0 && !date.startsWith("Fri"));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(support.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Lesson 3: Charity"));
    }

    @Test
    public void episodeScreenStreamsPausesSeeksRewindsAndStops() throws Exception {
        screen = support.open(Podcast16237.class);
        Podcast16237_Episode episode = support.openEpisode(screen, 0, Podcast16237_Episode.class);
        episode.findViewById(R.id.play).performClick();
        // The 300 ms let the fake player prepare the stream and start.
        support.play(300);
        assertTrue(support.audio.isPlaying());
        assertEquals(LESSON_3, support.audio.getCurrentItem().uri);
        // Streaming plays from the uri and leaves the episode out of the cache.
        assertFalse(support.cache.isCached(LESSON_3));
        episode.findViewById(R.id.pause).performClick();
        support.pump();
        assertTrue(support.audio.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The change is sent as user-made (fromUser true), and the seek to 700 ms is then found
        // both in the player and in the position the cache stores for that uri.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        support.pump();
        assertEquals(700, support.audio.getCurrentPosition());
        assertEquals(700, support.cache.getPosition(LESSON_3));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        support.pump();
        assertEquals(0, support.audio.getCurrentPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        support.pump();
        assertTrue(support.audio.isStopped());
    }

    @Test
    public void episodeScreenDownloadsFirstInThatPlayMode() throws Exception {
        // The play mode is written to default SharedPreferences before the screen opens, so the
        // screen starts in download-then-play mode.
        PreferenceManager.getDefaultSharedPreferences(support.app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        screen = support.open(Podcast16237.class);
        Podcast16237_Episode episode = support.openEpisode(screen, 1, Podcast16237_Episode.class);
        episode.findViewById(R.id.play).performClick();
        // Play started the download, which fixes the cache path; registering that path lets the
        // player open the cached copy once pump() delivers the rest.
        PodcastTestSupport.addMedia(support.cache.getFilePath(LESSON_2));
        support.pump();
        assertTrue(support.cache.isCached(LESSON_2));
        assertTrue(support.audio.isPlaying());
        assertEquals(LESSON_2, support.audio.getCurrentItem().uri);
    }

    @Test
    public void episodeScreenDownloadsWithProgressDeletesAndCancels() throws Exception {
        screen = support.open(Podcast16237.class);
        Podcast16237_Episode episode = support.openEpisode(screen, 1, Podcast16237_Episode.class);
        shadowOf(episode).clickMenuItem(R.id.download);
        support.pump();
        String file = support.cache.getFilePath(LESSON_2);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The progress bar works in the units given by toProgressUnits of the file's byte length,
        // and a finished download fills it, so max and progress are equal.
        int size = TimeFormatter.toProgressUnits(new File(file).length());
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertTrue(support.cache.isCached(LESSON_2));
        assertEquals("Downloaded", PodcastTestSupport.text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.delete);
        support.await(() -> !new File(file).exists() && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(new File(file).exists());
        assertEquals("Deleted", PodcastTestSupport.text(episode, R.id.status_text));

        // Repeats the cancel flow of the row menu, this time from the episode screen's options
        // menu.
        shadowOf(episode).clickMenuItem(R.id.download);
        support.cache.setState(LESSON_2, CacheItem.CacheState.DOWNLOADING);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertCancelRequested(LESSON_2);
    }
}
