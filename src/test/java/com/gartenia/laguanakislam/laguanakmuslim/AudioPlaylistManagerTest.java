/*
 * Drives the playlist manager intent services of two audio screens under Robolectric and checks
 * their local broadcasts as a saved playlist goes from absent, to expanded and saved, to loaded,
 * then to rejected. run() executes one service intent on the test thread, idles the main looper so
 * the queued broadcasts reach the receiver, and returns the action suffixes in arrival order.
 * expandSaveAndLoad registers the receiver for one screen's broadcast actions and walks the whole
 * cycle, and the @After hook removes that registration again. Each manager's current playlist is
 * static and is read and set through reflection.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistManagerTest {

    /**
     * The extra-key prefix is the same for both screens' managers: only the action names carry the
     * screen name.
     */
    private static final String EXTRA = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.";
    /**
     * Every broadcast received since run() last cleared the list, in arrival order; the tests read
     * the STATUS extra from answers.get(0).
     */
    private final List<Intent> answers = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            answers.add(intent);
        }
    };

    @After
    public void stopListening() {
        // Removes the registration made by expandSaveAndLoad, so a later test's broadcasts are not
        // also collected into this instance's list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Returns, for example, "PLAYLIST_EXPANDED PLAYLIST_SAVED": the text after the last dot of
     * each action, joined by spaces and trimmed. It returns the empty string when nothing was
     * broadcast.
     */
    private String run(Class<? extends IntentService> manager, Intent intent) {
        answers.clear();
        // handleIntent runs onHandleIntent synchronously, so every broadcast is already queued by
        // the time it returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so answers would still be empty
        // without this idle.
        ShadowLooper.idleMainLooper();
        String actions = "";
        for (Intent answer : answers) {
            actions += answer.getAction().substring(answer.getAction().lastIndexOf('.') + 1) + " ";
        }
        return actions.trim();
    }

    /**
     * LOAD finds nothing, EXPAND builds the list from the arrays, hands it to the player that held
     * the list and saves it, LOAD then reads it back while it is fresh and refuses it once it is
     * older than the limit or damaged.
     */
    private Playlist expandSaveAndLoad(String screen, Class<? extends IntentService> manager, int files, int titles,
                                       int descriptions, int types) throws Exception {
        // Actions are namespaced per screen, for example the prefix followed by "action.LOAD", so
        // one screen's receiver never hears the other manager.
        String prefix = "com.gartenia.laguanakislam.laguanakmuslim." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent filter must cover every category an intent carries, so the filter includes the
        // default category in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Each screen saves under its own name in the files directory, so the two tests' saved
        // lists never collide.
        String file = screen + "_playlist.json";
        // The age limit is 86400000 ms, one day; further down, the saved timestamp is pushed two
        // days back to exceed it.
        Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        // No file has been saved yet, so LOAD answers NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", run(manager, load));
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra(EXTRA + "STATUS"));

        // The template carries only an id; EXPAND has to fill the tracks from the four array
        // resources.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.playlistId = screen + "/playlist";
        Playlist unexpanded = template.build();
        // The static current playlist and the player hold this same instance, so assertSame below
        // shows that EXPAND replaced it in the player too.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, unexpanded);
        AudioService player = Robolectric.setupService(AudioService.class);
        player.setPlaylist(unexpanded);
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // The player holding the list goes on with the expanded one.
        assertSame(manager.getDeclaredMethod("getCurrentPlaylist").invoke(null), player.getPlaylist());

        // With the current playlist cleared, the playlist read afterwards can only come from LOAD
        // reading the file.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
        assertEquals("PLAYLIST_LOADED", run(manager, load));
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(screen + "/playlist", loaded.id);

        // The saved file is read back from getFilesDir under the same name that was passed to the
        // manager.
        File saved = new File(context.getFilesDir(), file);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // 2 * 86400000 = 172800000 ms before now, which is twice the one-day limit given to LOAD.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Only the first "timestamp":digits pair is replaced; json itself keeps the untouched text
        // for the next step.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", run(manager, load));
        assertEquals("STALE", answers.get(0).getStringExtra(EXTRA + "STATUS"));

        // Half of the original JSON ends mid-structure, so reading it fails and LOAD reports
        // ERROR_LOADING rather than STALE.
        Files.write(saved.toPath(), json.substring(0, json.length() / 2).getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", run(manager, load));
        assertEquals("ERROR_LOADING", answers.get(0).getStringExtra(EXTRA + "STATUS"));
        return loaded;
    }

    @Test
    public void audio57858Manager() throws Exception {
        Playlist loaded = expandSaveAndLoad("Audio57858", Audio57858_PlaylistManager.class, R.array.Audio57858_track_files,
                R.array.Audio57858_track_titles, R.array.Audio57858_track_descriptions, R.array.Audio57858_track_types);
        // The three entries of the Audio57858 arrays.
        assertEquals(3, loaded.size());
    }

    @Test
    public void audio57988ManagerExpandsItsPlaylistFile() throws Exception {
        Playlist loaded = expandSaveAndLoad("Audio57988", Audio57988_PlaylistManager.class, R.array.Audio57988_track_files,
                R.array.Audio57988_track_titles, R.array.Audio57988_track_descriptions, R.array.Audio57988_track_types);
        // The M3U entry became its three tracks, followed by the plain track and the live stream.
        assertEquals(5, loaded.size());
        // Index 1 falls inside the tracks taken from the M3U entry.
        assertEquals("Ya Nabi Salam", loaded.getItem(1).title);
        assertEquals("Tala al-Badru", loaded.getItem(3).title);
    }
}
