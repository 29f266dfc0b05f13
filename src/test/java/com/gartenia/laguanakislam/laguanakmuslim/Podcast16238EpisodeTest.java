/*
 * Tests the Podcast16238 episode screen, reached by tapping row 0 of the Podcast16238 list, whose
 * episode is episode 3. The tests press the screen's buttons, options menu and seek bar and check
 * the player, the download cache and the status text. The checks that follow support.click and
 * support.menu directly depend on those helpers having delivered what the action started.
 * Downloads are held back with a latch when a cancel has to arrive while a download is still
 * running.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The Podcast16238 episode screen's jobs, opened from the launcher's podcast list.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16238EpisodeTest {

    /**
     * The uri of row 0's episode, "Episode 3: Patience".
     */
    private static final String EPISODE_3 = PodcastTestSupport.HOST + "episode3.wav";

    @Rule
    public final PodcastTestSupport support = new PodcastTestSupport();
    private Podcast16238_Episode screen;

    /** Opens the list's first episode. */
    private void openFirstEpisode() throws Exception {
        screen = support.openEpisode(support.open(Podcast16238.class), 0, Podcast16238_Episode.class);
    }

    private String status() {
        return PodcastTestSupport.text(screen, R.id.status_text);
    }

    @Test
    public void tappedEpisodeShowsItsTitleDateAndDescription() throws Exception {
        openFirstEpisode();
        assertEquals("Episode 3: Patience", PodcastTestSupport.text(screen, R.id.title_text));
        assertEquals("On patience in hard times.", PodcastTestSupport.text(screen, R.id.description_text));
        // Row 0 of three episodes is shown 1-based, as "1 of 3".
        assertEquals("1 of 3", PodcastTestSupport.text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertFalse(PodcastTestSupport.text(screen, R.id.date_text).isEmpty());
    }

    @Test
    public void upLeadsBackToTheList() throws Exception {
        openFirstEpisode();
        // Clears the activities the list started, so the null check further down sees only what Up
        // started.
        shadowOf(support.app).clearNextStartedActivities();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        // Up finishes the episode screen without starting another activity.
        assertEquals(null, shadowOf(support.app).getNextStartedActivity());
    }

    @Test
    public void playStreamsThenPauseSeekRewindStopAndShare() throws Exception {
        openFirstEpisode();
        support.click(screen, R.id.play);
        support.play(300);
        assertTrue(support.audio.isPlaying());
        assertFalse(support.cache.isCached(EPISODE_3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        support.click(screen, R.id.pause);
        assertTrue(support.audio.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The change is sent as user-made, so the player seeks to 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        support.pump();
        assertEquals(600, support.audio.getCurrentPosition());
        support.menu(screen, R.id.rewind);
        assertEquals(0, support.audio.getCurrentPosition());
        support.menu(screen, R.id.stop);
        assertTrue(support.audio.isStopped());
        support.menu(screen, R.id.share);
        assertTrue(shadowOf(support.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode 3: Patience"));
    }

    @Test
    public void downloadModeDownloadsFirstThenPlaysFromTheCacheAndDeletes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(support.app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        openFirstEpisode();
        screen.findViewById(R.id.play).performClick();
        String file = support.cache.getFilePath(EPISODE_3);
        PodcastTestSupport.addMedia(file);
        support.pump();
        assertTrue(support.cache.isCached(EPISODE_3));
        assertTrue(support.audio.isPlaying());
        support.menu(screen, R.id.stop);
        // Once the episode is cached and stopped, the options menu offers Delete.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());
        support.menu(screen, R.id.delete);
        // Waits until the status shows Deleted; the file check follows only after that.
        support.await(() -> "Deleted".equals(status()));
        assertFalse(new File(file).exists());
        assertEquals("Deleted", status());
    }

    @Test
    public void downloadShowsProgressAndStatusAndCancelStopsIt() throws Exception {
        openFirstEpisode();
        support.menu(screen, R.id.download);
        assertTrue(support.cache.isCached(EPISODE_3));
        assertEquals("Downloaded", status());
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        // A finished download fills the bar: max is the progress units for 8044, and progress
        // equals max.
        assertEquals(TimeFormatter.toProgressUnits(8044), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());

        // The latch is released only after the cancel is chosen, which keeps the second download
        // running while the cancel arrives.
        support.slowDownloads = new CountDownLatch(1);
        String episode2 = PodcastTestSupport.HOST + "episode2.wav";
        // TRACK_INDEX 1 switches the open screen to the second row's episode, episode 2, without
        // reopening it.
        screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        support.menu(screen, R.id.download);
        // The cancel entry is checked only after the cache reports DOWNLOADING, so the menu shows
        // the running download's state.
        support.await(() -> support.cache.getState(episode2) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        support.menu(screen, R.id.cancel_download);
        // Releases the held download once the cancel has been sent, so the cancelled outcome can
        // reach the status text.
        support.slowDownloads.countDown();
        support.await(() -> "Cancelled".equals(status()));
        assertEquals("Cancelled", status());
        // A cancelled download leaves episode 2 uncached.
        assertFalse(support.cache.isCached(episode2));
    }
}
