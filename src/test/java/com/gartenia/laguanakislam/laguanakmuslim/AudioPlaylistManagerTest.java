package com.gartenia.laguanakislam.laguanakmuslim;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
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

    private static final String PM = "com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.";
    private static final String EXTRA = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.";
    private final List<Intent> answers = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private String run(Intent intent) {
        answers.clear();
        Robolectric.buildIntentService(Audio57988_PlaylistManager.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        String actions = "";
        for (Intent answer : answers) {
            actions += answer.getAction().substring(answer.getAction().lastIndexOf('.') + 1) + " ";
        }
        return actions.trim();
    }

    private Intent load(long maxAge) {
        return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio57988_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesAndLoadsWhileFresh() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED", run(load(86400000L)));
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.playlistId = "Audio57988/playlist_5";
        Audio57988_PlaylistManager.setCurrentPlaylist(template.build());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(new Intent(PM + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio57988_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio57988_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio57988_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio57988_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio57988_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // The M3U entry became its three tracks, followed by the plain track.
        assertEquals(4, Audio57988_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Ya Nabi Salam", Audio57988_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        Audio57988_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(load(86400000L)));
        Playlist loaded = Audio57988_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio57988/playlist_5", loaded.id);
        assertEquals("Tala al-Badru", loaded.getItem(3).title);

        // A file saved two days ago is stale for the one-day limit.
        File saved = new File(context.getFilesDir(), "Audio57988_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED", run(load(86400000L)));
        assertEquals("STALE", answers.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
