/*
 * Exercises track info picked from a row's menu. A local HttpServer stands in for the stream
 * status page, and AsyncTask work is caught in the background list instead of running, so each
 * test decides when it runs. The usual order is: pick the menu item, which shows the wait dialog,
 * run the queued work, then pump the main looper so results reach the dialogs. The answer field
 * sets the HTTP status the page returns. info() reads the latest dialog; bundled tracks take their
 * tags from the shadow metadata retriever, and live tracks take them from the fetched page.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info from a row's menu, with a stream server's status page served on 127.0.0.1:8717,
 * where the live tracks in the screens' arrays point.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private AudioScreenHost host;
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile int answer = 200;
    /** The tasks' background work, run after the wait dialog shows, as on a device. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new AudioScreenHost();
        // Every Runnable handed to the executor is appended to background and stays there until a
        // test drains the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Backlog 0 takes the system default; if the port is busy, create throws and the test
        // fails in setup.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8717), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions read these fields as listeners 3, peak 10, maximum 100, unique 5,
            // bitrate 128 and title "Nasheed hour".
            byte[] page = "<html><body>3,1,10,100,5,128,Nasheed hour</body></html>".getBytes("UTF-8");
            // The length is known up front; the body is sent whatever the status, so a 500 still
            // carries the page.
            exchange.sendResponseHeaders(answer, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    @After
    public void finish() {
        host.close();
        // Stops without waiting for open exchanges and frees the fixed port for the next test.
        server.stop(0);
    }

    private void trackInfo(Activity screen, int position) throws Exception {
        host.pick(screen, position, "Track info");
        // FIFO order; the loop checks again after each run, so work queued while draining also
        // runs.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Results the work posted to the main thread are only handled here, after the background
        // has finished.
        host.pump();
    }

    /** The text of a part of the info dialog, null when that part is hidden. */
    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = (TextView) dialog.findViewById(id);
        // Returns null when the dialog has closed as well as when that view is hidden.
        return dialog.isShowing() && text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsTitleDescriptionAndTags() throws Exception {
        // The shadow retriever knows a file descriptor's tags by a name that the test gives it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        // The name matches the one the transform returns, so metadata looked up for any descriptor
        // finds these three tags.
        DataSource tagged = DataSource.toDataSource("bundled track");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nasyid Kids");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        Activity screen = host.open(Audio57858.class);
        trackInfo(screen, 0);
        assertEquals("Al-Fatihah", info(R.id.title_text));
        assertEquals("The opening", info(R.id.description_text));
        assertEquals("Nasyid Kids", info(R.id.artist_text));
        assertEquals("Juz Amma", info(R.id.album_text));
        assertEquals("2015", info(R.id.year_text));
        // A bundled track has no stream status, so the status part stays hidden.
        assertEquals(null, info(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsFetchedStatus() throws Exception {
        Activity screen = host.open(Audio57988.class);
        trackInfo(screen, 4);
        assertEquals("Radio Nasheed\n\nNasheed hour", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
    }

    @Test
    public void fetchRunningWhenTheScreenIsRecreatedStartsAgainThere() throws Exception {
        host.open(Audio57988.class);
        host.pick(host.controller.get(), 3, "Track info");
        // Drops the fetch queued for the first instance, so its result never arrives and only the
        // recreated screen can bring the info.
        background.clear();
        host.controller.recreate();
        // The system restores the wait dialog before the list is loaded again; Robolectric's
        // showDialog keeps no managed dialogs, so that restore is played here.
        Audio57988 screen = (Audio57988) host.controller.get();
        // Id 3 is the wait dialog; preparing it on the new instance is what starts the fetch again
        // there, and the queued work runs after a pump.
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        host.pump();
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        host.pump();
        assertEquals("Tala al-Badru", info(R.id.title_text));
    }

    @Test
    public void failedFetchShowsToast() throws Exception {
        // Set before the fetch runs, so the page answers with 500.
        answer = 500;
        Activity screen = host.open(Audio57988.class);
        trackInfo(screen, 4);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The wait dialog is gone and no info dialog came.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void audio57986ListsPlaysAndShowsTrackInfo() throws Exception {
        Activity screen = host.open(Audio57986.class);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        PodcastTestSupport.row(screen, 0).performClick();
        host.pump();
        // Clicking row 0 starts playback in the host's service with that row's title.
        assertTrue(host.service.isPlaying());
        assertEquals("Anak Soleh", host.service.getCurrentItem().title);
        // Opened again, the screen expands its arrays anew: the player goes on with that list.
        host.close();
        screen = host.open(Audio57986.class);
        // assertSame checks identity: the player holds the very list the manager shares.
        assertSame(Audio57986_PlaylistManager.getSharedPlaylist(), host.service.getPlaylist());
        assertEquals("Anak Soleh", host.service.getCurrentItem().title);
        // Row 1 is a live track, so its info carries the fetched status as well as the row's
        // description.
        trackInfo(screen, 1);
        assertEquals("Radio Anak Muslim\n\nNasheed hour", info(R.id.title_text));
        assertEquals("Live nasheed radio", info(R.id.description_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (5 unique)"));
    }
}
