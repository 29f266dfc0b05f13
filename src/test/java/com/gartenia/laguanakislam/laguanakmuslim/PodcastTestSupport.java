/*
 * Shared JUnit rule for the podcast screen tests: before() resets static singletons, starts a stub
 * server on a fixed local port that serves files under stubs/feeds, creates one AudioService and
 * one AudioCacheService, and registers them as the answer to the screens' binds. Robolectric only
 * records started services, so pump stands in for the system, routing each recorded intent to
 * those instances, to a live FileDownloader, or to a fresh IntentService. open, select, click and
 * menu each act and then pump. The flags below change the server's answers from the test thread,
 * and the scenario methods hold the checks shared by the list tests.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * What the podcast screens' tests share: stubs/feeds served on 127.0.0.1:8716, the address the
 * screens' arrays name; media info for the episodes; and the system's part, where the real
 * AudioService and AudioCacheService answer the screens' binds and every started intent goes to
 * them or to a fresh IntentService. A test holds it as its @Rule: it is set up before each test
 * and its server stopped after.
 */
public class PodcastTestSupport extends ExternalResource {

    /**
     * Every uri the tests build starts with HOST, so each path maps to a file under stubs/feeds.
     */
    static final String HOST = "http://127.0.0.1:8716/";
    /**
     * Every registered source plays this long, so play() past it moves the player on to the next
     * episode.
     */
    static final int EPISODE_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every .xml request, including the ones answered 500.
     */
    final AtomicInteger feedRequests = new AtomicInteger();
    AudioService audio;
    AudioCacheService cache;
    /** While set, the feed answers 500. */
    volatile boolean failFeed;
    /** While set, the feed has a new episode on top. */
    volatile boolean newEpisode;
    /** While set, episodes are sent in two parts with this wait between them, and downloads run in the background. */
    CountDownLatch slowDownloads;
    /** The list opened last. */
    ActivityController<? extends Activity> controller;
    /**
     * Created on the first download started while slowDownloads is set and reused afterwards, so a
     * later cancel reaches the same running instance.
     */
    private FileDownloader downloader;
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        // Reports mounted external storage to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static singletons: drop the receivers of earlier tests' screens and their cache entries
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing cacheMaps keeps cache entries from earlier tests out of this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        startServer();
        // The services must exist before bind, because bind asks each one for its binder.
        audio = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        bind(AudioService.class, "audio.action.START", audio);
        bind(AudioCacheService.class, "AudioCache.action.START", cache);
        // The Podcast16238 feed's episode uris; Podcast16239Test covers its own through a media
        // info provider.
        for (int i = 1; i <= 3; i++)
            addMedia(HOST + "episode" + i + ".wav");
    }

    /** The screens bind each service with its START intent. */
    private void bind(Class<?> type, String action, android.app.Service service) {
        // The intent must match what the screens send, action and component included, for the
        // shadow to answer their bind with this binder.
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim." + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    static void addMedia(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0));
    }

    /** Waits while another run on this machine holds the port. */
    private void startServer() throws Exception {
        // Retries every 100 ms for up to 600 tries, about a minute, then rethrows the
        // BindException.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8716), 0);
            } catch (java.net.BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/feeds, relative to the working directory.
            File file = new File("stubs/feeds", exchange.getRequestURI().getPath());
            if (file.getName().endsWith(".xml"))
                feedRequests.incrementAndGet();
            if (failFeed && file.getName().endsWith(".xml")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(500, -1);
            } else if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                // Putting the new item before the first existing item places it on top, so every
                // existing episode moves down one row.
                if (newEpisode && file.getName().endsWith(".xml"))
                    body = new String(body, "UTF-8").replaceFirst("<item>", "<item><title>New</title><enclosure url=\"" + HOST
                            + "new.wav\" type=\"audio/wav\"/></item><item>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                // Only wav responses are slowed; feeds always go out whole.
                CountDownLatch slow = file.getName().endsWith(".wav") ? slowDownloads : null;
                // For example, a 4000-byte wav goes out as 1024 bytes, then a wait, then the other
                // 2976.
                exchange.getResponseBody().write(body, 0, slow != null ? 1024 : body.length);
                if (slow != null) {
                    exchange.getResponseBody().flush();
                    try {
                        // Waits at most 5 seconds, so a test that never counts down still lets the
                        // response finish.
                        slow.await(5, TimeUnit.SECONDS);
                        exchange.getResponseBody().write(body, 1024, body.length - 1024);
                    } catch (InterruptedException | IOException e) {
                        // the client went away
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** Opens the screen from the launcher and delivers what it starts. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The launcher lists screens by class name in activity_000_classes, and the name's index
        // is the row to click.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
        list.performItemClick(list.getChildAt(index), index, index);
        // The screen is built from the intent the launcher started, so it receives the same
        // extras.
        ActivityController<T> opened = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        controller = opened;
        pump();
        return opened.get();
    }

    /** Delivers every started intent, and what that starts in turn, then runs the main looper. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        ShadowLooper.idleMainLooper();
        // Each round takes the next recorded service intent, routes it, and then idles the looper,
        // so anything started in turn is delivered in later rounds. The loop ends when none are
        // left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            // Audio and cache intents go to the single instances from before(), so their state
            // carries across intents.
            if (target == AudioService.class)
                audio.onStartCommand(intent, 0, 0);
            else if (target == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 0);
            else if (target == FileDownloader.class && slowDownloads != null)
                (downloader != null ? downloader : (downloader = Robolectric.setupService(FileDownloader.class))).onStartCommand(intent, 0, 0);
            else if (IntentService.class.isAssignableFrom(target))
                Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent();
        }
    }

    /** Pumps until the background work the screens started is done. */
    void await(java.util.function.BooleanSupplier done) throws Exception {
        // 300 rounds of a 10 ms sleep plus a pump is about three seconds. It returns quietly on
        // timeout, so callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
    }

    /** Lets the player run for that long. */
    void play(long millis) throws Exception {
        // Advances the main looper's clock, which moves the shadow player's position and can reach
        // its completion.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        pump();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // Measuring and laying out the RecyclerView at 1000×2000 makes it bind view holders;
        // without this the holder lookup finds none.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's long-press menu. */
    static ContextMenuBuilder rowMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu is built through the row's own context-menu creation, as a long press would
        // build it.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The menu's entry with that title; the test fails without one. */
    static MenuItem find(ContextMenuBuilder menu, String title) {
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                found = menu.getItem(i);
        Assert.assertTrue(title + " in " + titles(menu), found != null);
        return found;
    }

    /** Picks the entry with that title from the row's menu. */
    static void choose(Activity activity, int position, String title) {
        activity.onContextItemSelected(find(rowMenu(activity, position), title));
    }

    /** Picks the entry with that title from the row's menu, then delivers what it starts. */
    void select(Activity activity, int position, String title) throws Exception {
        // choose does not pump; select adds the pump for the callers that need delivery at once.
        choose(activity, position, title);
        pump();
    }

    /** Taps the list's row and opens the episode screen it starts. */
    <T extends Activity> T openEpisode(Activity list, int position, Class<T> episode) throws Exception {
        row(list, position).performClick();
        // The detail screen is built from the intent the tap started.
        T opened = Robolectric.buildActivity(episode, shadowOf(list).getNextStartedActivity()).setup().get();
        pump();
        return opened;
    }

    /**
     * Opens the list: the feed's three episodes show, the first with that title, and a cache
     * state set for the second episode's uri shows on its row.
     */
    <T extends Activity> T listLoadsWithCacheState(Class<T> type, Function<Activity, PlaylistStatus> status,
                                                     String firstTitle, String secondUri) throws Exception {
        T screen = open(type);
        Assert.assertEquals(3, list(screen).getAdapter().getItemCount());
        Assert.assertEquals(firstTitle, text(row(screen, 0), R.id.row_title));
        Assert.assertEquals(1, feedRequests.get());
        Assert.assertEquals(PlaylistStatus.SAVED, status.apply(screen));
        // The state is set straight on the cache, and pump delivers what that triggers before the
        // row is read.
        cache.setState(secondUri, CacheItem.CacheState.DOWNLOADED);
        pump();
        Assert.assertEquals("Downloaded", text(row(screen, 1), R.id.row_cache_state));
        return screen;
    }

    /** Opens the list twice: the second time from its saved file; a refresh fetches the feed again. */
    void savedListThenRefresh(Class<? extends Activity> type, Function<Activity, PlaylistStatus> status) throws Exception {
        // The first open fetches and saves the list; the second must load from the file, which is
        // why the request count stays 1 until the refresh.
        open(type);
        Activity screen = open(type);
        Assert.assertEquals(3, list(screen).getAdapter().getItemCount());
        Assert.assertEquals(1, feedRequests.get());
        menu(screen, R.id.refresh);
        Assert.assertEquals(2, feedRequests.get());
        Assert.assertEquals(PlaylistStatus.SAVED, status.apply(screen));
        Assert.assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    /** Opens the list on a failing feed: the status tells, no list shows, and a refresh brings the episodes. */
    void failingFeedThenRefresh(Class<? extends Activity> type, Function<Activity, PlaylistStatus> status) throws Exception {
        failFeed = true;
        Activity screen = open(type);
        // ERROR_EXPANDING with no adapter set; the refresh item must not be left with its action
        // view expanded, so it stays usable for the retry.
        Assert.assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(screen));
        Assert.assertNull(list(screen).getAdapter());
        Assert.assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        failFeed = false;
        menu(screen, R.id.refresh);
        Assert.assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    /** The first row's menu streams, pauses, rewinds, stops and shares its episode, with that title. */
    void rowMenuStreamsPausesRewindsStopsAndShares(Activity screen, String title) throws Exception {
        List<String> offered = titles(rowMenu(screen, 0));
        Assert.assertTrue(offered.toString(), offered.containsAll(Arrays.asList("Download and play", "Download", "Stream", "Share track")));
        select(screen, 0, "Stream");
        play(500);
        Assert.assertTrue(audio.isPlaying());
        Assert.assertEquals(title, audio.getCurrentItem().title);
        select(screen, 0, "Pause");
        Assert.assertTrue(audio.isPaused());
        select(screen, 0, "Rewind");
        Assert.assertEquals(0, audio.getCurrentPosition());
        select(screen, 0, "Stop");
        Assert.assertTrue(audio.isStopped());
        select(screen, 0, "Share track");
        // Share text starts with "Listening to ", the title and " (".
        Assert.assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + title + " ("));
    }

    /**
     * Streams the row's episode, then refreshes the feed, which has gained an episode on top: the
     * episode plays on, marked one row lower.
     */
    void refreshAddingAnEpisodeWhilePlaying(Activity screen, int position) throws Exception {
        // For example, with position 1 the new episode takes row 0, so the playing episode must be
        // marked on row 2.
        select(screen, position, "Stream");
        String playing = audio.getCurrentItem().uri;
        newEpisode = true;
        menu(screen, R.id.refresh);
        Assert.assertEquals(4, list(screen).getAdapter().getItemCount());
        Assert.assertTrue(audio.isPlaying());
        Assert.assertEquals(playing, audio.getCurrentItem().uri);
        // Exactly one row, position + 1, shows the playing marker.
        for (int i = 0; i < 4; i++)
            Assert.assertEquals("row " + i, i == position + 1, row(screen, i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
    }

    /**
     * Streams the row's episode, then refreshes and leaves the list before the feed, which has
     * gained an episode on top, answers: the player goes on with the refreshed list.
     */
    void refreshThenLeaveWhilePlaying(Activity screen, int position) throws Exception {
        select(screen, position, "Stream");
        String playing = audio.getCurrentItem().uri;
        newEpisode = true;
        // The click is not pumped, so the refresh is still pending when the list is paused and
        // stopped; the pump after that delivers it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        pump();
        Assert.assertEquals(4, audio.getPlaylist().size());
        Assert.assertTrue(audio.isPlaying());
        Assert.assertEquals(playing, audio.getCurrentItem().uri);
        // The current index moves from position to position + 1 because of the episode added on
        // top.
        Assert.assertEquals(position + 1, audio.getPlaylist().getCurrentIndex());
    }

    void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }
}
