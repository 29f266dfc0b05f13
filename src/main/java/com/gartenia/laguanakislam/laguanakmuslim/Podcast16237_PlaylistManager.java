/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intents. LOAD reads a saved file into the shared static
 * playlist when the file is young enough. EXPAND rebuilds that static playlist from resource
 * arrays with a PlaylistBuilder and can save the result, and SAVE writes the static playlist to a
 * file. A screen must therefore set the static playlist before sending EXPAND or SAVE, and reads
 * it back after a LOADED or EXPANDED broadcast. CANCEL is caught in onStartCommand on the main
 * thread, where it marks the running loader or builder cancelled while the worker thread is still
 * busy. Every step writes its status to preferences before the broadcast that reports it is sent.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the Podcast16237 playlist on the IntentService worker thread, one
 * intent at a time, and broadcasts each result. The status is also kept in shared preferences, so
 * the static readers work without a service instance.
 */
public class Podcast16237_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    private static final String PREFERENCES_KEY = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /** The playlist handed between the screens and this service: loaded, expanded, or to be expanded or saved. */
    private static Playlist playlist;

    /**
     * A copy of the last status for this instance, used to fill broadcasts; the stored preference
     * is what static readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and never cleared, so later LOAD and EXPAND intents handled
     * by this same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader of the current load or save, kept so CANCEL and onDestroy can mark it from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    /**
     * The builder of the current expand, kept so CANCEL and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Podcast16237_PlaylistManager() {
        super(Podcast16237_PlaylistManager.class.getSimpleName());
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Must be called before sending EXPAND or SAVE, because those intents act on this field rather
     * than on data in the intent.
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A LOAD of the given file at any age, for the audio service to get the playlist back.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 switches the age check off in loadPlaylist, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The stored status; UNKNOWN when none was ever written.
     */
    static PlaylistStatus getStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        // An unknown stored name makes valueOf throw.
        return PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * True while a load or an expand is under way, whose broadcast will bring the playlist.
     */
    static boolean isLoadingOrExpanding(Context context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand (which saves after it) is under way.
     */
    static boolean isSavingOrExpanding(Context context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand that the worker thread is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistTask != null) playlistTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load, or a loader not yet flagged by a
        // SAVING status, is cancelled.
        if (status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isLoading() || playlistTask.isSaving())) {
            playlistTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // A builder that has finished or failed is left alone.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (ACTION_LOAD.equals(action)) {
            // Written before any work, so isLoadingOrExpanding turns true at once for other
            // components.
            setStatus(PlaylistStatus.LOADING);
            if (filename == null || filename.length() == 0) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Without the extra, files older than 86400000 ms (24 hours) are rejected as stale.
            Playlist loaded = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
            // loadPlaylist always assigns playlistTask, so it is never null here. A cancel during
            // the read left ERROR_LOADING, which is replaced with CANCELLED_LOADING.
            if (cancelled || playlistTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loaded != null) {
                // Replaces the shared playlist only after a load that succeeded.
                playlist = loaded;
                broadcast(new Intent(BROADCAST_PLAYLIST_LOADED).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_PLAYLIST_ID, loaded.id));
            } else {
                // The status name says why (STALE, NOT_FOUND or ERROR_LOADING), so a receiver can,
                // for example, expand and save a fresh copy when the file was stale.
                broadcast(new Intent(BROADCAST_PLAYLIST_NOT_LOADED).putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILENAME, filename));
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the template stays fixed even if a screen replaces the
            // static playlist during the expand.
            Playlist template = playlist;
            if (template == null || cancelled) {
                setStatus(template == null ? PlaylistStatus.ERROR_EXPANDING : PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Resources res = getResources();
            // Only the listed metadata is copied; subtitle, link and languageCode start empty, and
            // a feed may fill link.
            expander = new Playlist.PlaylistBuilder(template.id, template.name);
            expander.description = template.description;
            expander.author = template.author;
            expander.imageUrl = template.imageUrl;
            expander.category = template.category;
            expander.folder = template.folder;
            expander.className = template.className;
            expander.source = template.source;
            expander.shuffleMode = template.shuffleMode;
            expander.repeatMode = template.repeatMode;
            // The intent must carry all four array resource ids; the arrays are read in parallel
            // by index.
            Playlist expanded = expander.addTracks(
                    res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
            // Checked before the result because a cancelled build still returns a partial
            // playlist.
            if (expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is told before the shared playlist is replaced and the
                // broadcast is sent.
                AudioService.onPlaylistExpanded(expanded);
                playlist = expanded;
                broadcast(new Intent(BROADCAST_PLAYLIST_EXPANDED).putExtra(EXTRA_PLAYLIST_ID, expanded.id));
                // The save uses the intent's filename; without one it ends in ERROR_SAVING with an
                // error broadcast.
                if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) savePlaylist(expanded, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, template.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null shared playlist or a missing filename ends in ERROR_SAVING.
            savePlaylist(playlist, filename);
        }
    }

    /**
     * The saved playlist when the file is at most maxAge old (0: any age), else null with the status
     * telling why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistTask = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the read, so a slow read does not add to the file's age.
            long now = System.currentTimeMillis();
            playlistTask.open(this, filename);
            // A cancel here also becomes ERROR_LOADING, which onHandleIntent then turns into
            // CANCELLED_LOADING.
            if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - playlistTask.timestamp;
            // With maxAge 86400000, a file saved 25 hours ago has age 90000000 and is STALE; a
            // save time in the future gives a negative age and is STALE too.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The file is parsed into a playlist only after the age check passes.
            Playlist loaded = playlistTask.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // Nothing is written without a playlist and a non-empty filename.
        if (toSave != null && filename != null && filename.length() > 0) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader holds the playlist to write; it replaces any earlier one, so later
            // cancels act on this save.
            playlistTask = new Playlist.PlaylistLoader(toSave);
            try {
                playlistTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcast(new Intent(BROADCAST_PLAYLIST_SAVED).putExtra(EXTRA_FILENAME, filename));
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a bad argument or any failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a static getStatus call on another thread sees the new
        // value as soon as this returns.
        getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putString(PREF_KEY_STATUS, newStatus.name()).commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // The current status always goes with the error; filename and playlist id are added only
        // when known.
        Intent intent = new Intent(BROADCAST_ERROR).putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter matches only when it lists every category the intent has, so
        // receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
