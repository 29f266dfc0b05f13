/*
 * Drives the Audio57858 player screen under Robolectric, with AudioScreenHost supplying the app
 * and the playback service. Each test acts through taps, menu items or the seek bar, calls
 * host.pump, and then checks the service state and the views. The list holds three tracks in the
 * order Al-Fatihah, Al-Ikhlas, An-Nas, so row 1 is Al-Ikhlas, and stepping back from the first
 * track wraps to the last. A test that reopens the screen destroys the old controller first.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio57858Test {

    private AudioScreenHost host;
    /**
     * open replaces this, so every reopened screen has its own controller, and finish destroys the
     * latest one.
     */
    private ActivityController<Audio57858> controller;
    private Audio57858 screen;

    @Before
    public void start() throws Exception {
        host = new AudioScreenHost();
        open(new Intent(host.app, Audio57858.class));
    }

    private void open(Intent intent) throws Exception {
        // setup runs create, start and resume, so the screen is visible and its menu built before
        // the test acts.
        controller = Robolectric.buildActivity(Audio57858.class, intent).setup();
        screen = controller.get();
        host.pump();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private String title() {
        return PodcastTestSupport.text(screen, R.id.track_title);
    }

    /** The support library's LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listsTracksAndPlaysTappedRow() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", title());
        PodcastTestSupport.row(screen, 1).performClick();
        host.pump();
        assertTrue(host.service.isPlaying());
        assertEquals("Al-Ikhlas", title());
        assertTrue(AudioScreenHost.shown(screen, R.id.pause));
        assertFalse(AudioScreenHost.shown(screen, R.id.play));
        // The total reads 0:04, so a track lasts between 4 and 5 seconds. The seek bar's maximum
        // is that length in milliseconds, not in seconds.
        assertEquals("0:04", PodcastTestSupport.text(screen, R.id.time_total));
        host.play(1500);
        // 1500 ms shows as 0:01 because formatMillis floors to whole seconds.
        assertEquals("0:01", PodcastTestSupport.text(screen, R.id.time_current));
        assertEquals(AudioScreenHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void trackThatFailsIsSkipped() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/tone_b.wav");
        // Makes the player's data source for tone_b.wav throw, so the tapped row 1 fails. The
        // screen counts one error and goes on to the next track, An-Nas. The descriptor is closed
        // once the failure has been registered.
        ShadowMediaPlayer.addException(DataSource.toDataSource(afd), new IOException("unreadable"));
        afd.close();
        PodcastTestSupport.row(screen, 1).performClick();
        host.pump();
        assertEquals(1, host.service.errorCount);
        assertTrue(host.service.isPlaying());
        assertEquals("An-Nas", title());
    }

    @Test
    public void buttonsPausePlayMoveAndMenuStops() throws Exception {
        click(R.id.play);
        assertEquals("Al-Fatihah", title());
        click(R.id.pause);
        assertTrue(host.service.isPaused());
        assertTrue(AudioScreenHost.shown(screen, R.id.play));
        click(R.id.play);
        assertTrue(host.service.isPlaying());
        click(R.id.next);
        assertEquals("Al-Ikhlas", title());
        click(R.id.prev);
        // From Al-Ikhlas, two steps back pass Al-Fatihah and wrap to the last track, An-Nas.
        click(R.id.prev);
        assertEquals("An-Nas", title());
        menu(R.id.stop);
        assertTrue(host.service.isStopped());
        assertTrue(AudioScreenHost.shown(screen, R.id.play));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        click(R.id.play);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, so the screen takes it
        // as a seek to 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.pump();
        assertEquals(3000, host.service.getCurrentPosition());
        assertEquals("0:03", PodcastTestSupport.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleFromIndicatorAndMenuIsKeptAcrossRestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
        // Destroying and reopening the screen checks that the shuffle choice outlives the screen
        // and is not only part of its view state.
        controller.pause().stop().destroy();
        open(new Intent(host.app, Audio57858.class));
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the checked items reflect the current
        // mode before they are read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service.getShuffleMode());
    }

    @Test
    public void shuffledOrderIsShownSoATapPlaysItsRow() throws Exception {
        host.shuffleThenTapEachRow(screen);
    }

    @Test
    public void repeatCyclesOffOneAll() throws Exception {
        PodcastTestSupport.row(screen, 2).performClick();
        host.pump();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Half a second past a track's length, An-Nas is still the track playing, which is how
        // repeat-one shows.
        host.play(AudioScreenHost.TRACK_MILLIS + 500);
        assertEquals("An-Nas", title());
        assertTrue(host.service.isPlaying());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        // With all tracks repeating, the end of the last track wraps to the first, Al-Fatihah.
        host.play(AudioScreenHost.TRACK_MILLIS);
        assertEquals("Al-Fatihah", title());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu sets a mode directly rather than stepping through the indicator's cycle.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
    }

    @Test
    public void sharesNowPlayingAndGoesToCurrentTrack() throws Exception {
        click(R.id.play);
        menu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Al-Fatihah", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSharesTrack() throws Exception {
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        PodcastTestSupport.row(screen, 2).createContextMenu(rowMenu);
        // The item is found by its shown title. The text it shares names the row's own track,
        // An-Nas, even though nothing is playing.
        MenuItem share = null;
        for (int i = 0; i < rowMenu.size(); i++) {
            if ("Share track".equals(rowMenu.getItem(i).getTitle().toString())) {
                share = rowMenu.getItem(i);
            }
        }
        screen.onContextItemSelected(share);
        assertEquals("Listening to An-Nas", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepsStateAcrossRecreation() throws Exception {
        PodcastTestSupport.row(screen, 1).performClick();
        host.pump();
        // recreate yields a new activity instance, so screen must be fetched again before its
        // views are read.
        controller.recreate();
        screen = controller.get();
        host.pump();
        assertEquals("Al-Ikhlas", title());
        assertTrue(AudioScreenHost.shown(screen, R.id.pause));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void autoPlayTrackExtraStartsPlayback() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack is a zero-based row index, so 2 starts An-Nas without a tap.
        open(new Intent(host.app, Audio57858.class).putExtra("AutoPlayTrack", 2));
        assertTrue(host.service.isPlaying());
        assertEquals("An-Nas", title());
    }
}
