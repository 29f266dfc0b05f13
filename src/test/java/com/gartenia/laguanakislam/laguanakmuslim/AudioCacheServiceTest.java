/*
 * Exercises AudioCacheService against a real local HTTP server. Requests go in as start commands;
 * drain runs the FileDownloader and any other IntentServices they start on the test thread; and
 * every broadcast the cache sends is captured in received. Tests then check the broadcast extras,
 * the cache state of a URL, the file on disk and how many times the server was hit. The slow
 * endpoint and its latches let one test cancel a download that is half done.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.gartenia.laguanakislam.laguanakmuslim.";

    /**
     * Each byte holds its index modulo 256, so a copy with bytes missing or out of place fails the
     * array comparison.
     */
    private final byte[] audio = new byte[300000];
    /**
     * Counts only fetches of /track.mp3, to show that a cached URL is not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * slowStarted opens once the first part of slow.mp3 has been sent, and slowResume lets the
     * handler send the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowResume = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String track;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        // Port 0 lets the system pick a free port, and track is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        // Sends a first part, then waits for the test before sending the rest
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(audio, 0, 8192);
                body.flush();
                slowStarted.countDown();
                slowResume.await(5, TimeUnit.SECONDS);
                body.write(audio, 8192, audio.length - 8192);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
            exchange.close();
        });
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";

        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Captures the downloader's progress and every cache outcome that the tests read through
        // last.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // Without this category in the filter, broadcasts that carry it would not match and would
        // never reach received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = start();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that is still waiting, so it ends before the server stops
        // instead of sitting out its five-second wait.
        slowResume.countDown();
        server.stop(0);
    }

    /** Starts the service and binds it, as the screens do. */
    private AudioCacheService start() {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // startId rises with each command, in the way the system numbers them.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        // The service is taken from the binder's serviceRef, so the test calls the same instance a
        // bound screen would.
        return (AudioCacheService) ((LocalBinder) controller.get().onBind(start)).serviceRef.get();
    }

    private void send(String action, String uri) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
        drain();
    }

    /** Runs the services that were started, one after another, and delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each started service is built from its class name and its handleIntent runs on this
        // thread. Idling the main looper after each one lets its broadcasts land and records any
        // service it started, which the loop then runs in turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            try {
                Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, and drains between tries, for work
        // done on the downloader's own thread.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            drain();
        }
        assertTrue(done.call());
    }

    private Intent last(String action) {
        // The latest matching broadcast wins, and the result is null when none arrived.
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                found = intent;
        return found;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheWithProgress() throws IOException {
        send("DOWNLOAD", track);

        assertEquals(track, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(track));
        assertTrue(service.isCached(track));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(track)).toPath()));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast reports 300000 bytes done out of 300000.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // No foreground notification was posted for this download.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCachedUrlIsAlreadyInCacheWithoutAnotherFetch() {
        send("DOWNLOAD", track);
        send("DOWNLOAD", track);

        Intent already = last("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(track), already.getStringExtra(P + "extra.TO_PATH"));
        // The server saw only one request, so the second DOWNLOAD was answered from the cache.
        assertEquals(1, requests.get());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aFailingUrlEndsInError() {
        // No handler is registered for /missing.mp3, so the JDK server answers 404, and the error
        // message must quote that code.
        String missing = track.replace("track.mp3", "missing.mp3");
        send("DOWNLOAD", missing);

        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(missing, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.ERROR, service.getState(missing));
        assertFalse(service.isCached(missing));
    }

    @Test
    public void aCancelDuringTheDownloadLeavesNothingCached() throws Exception {
        String slow = track.replace("track.mp3", "slow.mp3");
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", slow)).startCommand(0, ++startId);
        // The downloader runs its queue on its own thread, as on a device
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onStartCommand on a created IntentService queues the intent for its worker thread, so
        // the download runs while the test goes on.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waiting here makes sure the cancel arrives mid-transfer, after the first 8192 bytes.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        service.cancelDownload(slow);
        // Hands the downloader the next service start, which was issued after the cancel. Only
        // after that is the server allowed to finish.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        slowResume.countDown();

        await(() -> service.getState(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(slow));
        // Neither the final file nor its .part file may remain.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
        // Ends the downloader's worker thread.
        downloader.onDestroy();
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        send("DOWNLOAD", track);
        File file = new File(service.getFilePath(track));
        send("DELETE", track);

        // Deletion is waited for rather than assumed to be done when send returns.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
    }

    @Test
    public void theSavedIndexIsLoadedWhenTheServiceStartsAgain() {
        // Each setCacheFile is followed by drain, so the work it starts has run before the test
        // goes on.
        service.setCacheFile("test_cache.dat");
        drain();
        send("DOWNLOAD", track);
        String path = service.getFilePath(track);
        // received is cleared first, so the SAVED broadcast found below is the one this save sent.
        received.clear();
        send("SAVE_CACHE", null);
        assertEquals("test_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        controller.destroy();
        drain();
        // As after the process ends: no map is left in memory
        AudioCacheService.registerCache("test_cache.dat", null);
        // A fresh service instance must load its index from test_cache.dat and give back the same
        // path.
        service = start();
        service.setCacheFile("test_cache.dat");
        drain();

        assertEquals("test_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(track));
        assertEquals(path, service.getFilePath(track));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() {
        service.setCacheFile("first_cache.dat");
        drain();
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", track)).startCommand(0, ++startId);
        // The download has only been queued when the cache file switches, so drain runs it after
        // the second file is current.
        service.setCacheFile("second_cache.dat");
        drain();

        assertEquals(track, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The finished download is not in the second file's index. Clearing the first file's map
        // and reloading it shows the download was recorded there.
        assertFalse(service.isCached(track));
        AudioCacheService.registerCache("first_cache.dat", null);
        service.setCacheFile("first_cache.dat");
        drain();
        assertTrue(service.isCached(track));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void withoutStorageNothingIsDownloaded() {
        // With storage removed, the download is refused before any request is made, and the URL is
        // not added to the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send("DOWNLOAD", track);

        assertEquals(0, requests.get());
        assertFalse(service.contains(track));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
