/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can answer without a service instance. A successful load or expand puts its
 * result in the static loadedPlaylist, which a later expand or save then reads, so a load or
 * setLoadedPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, ahead of the queue, and flag the running loader and builder.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16239_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file in which saveStatus keeps the status string under the
     * STATUS key.
     */
    static final String PREFS_NAME = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers inside
     * this app process.
     */
    static final String PLAYLIST_SAVED = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_LOADED = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys for request and broadcast intents; their prefix differs from the action names
     * above, so build them from these constants.
     */
    static final String EXTRA_FILENAME = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECONDS = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread by setStatus, and read by broadcastError there and by onDestroy
     * on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current file operation and builder; onStartCommand and onDestroy reach into them from
     * the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared across service instances and kept after they end; set by a successful load or expand,
     * or from outside through setLoadedPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set by a cancel request and not reset in this instance; checked after a load and before an
     * expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast16239_PlaylistManager() {
        super(Podcast16239_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an ACTION_LOAD request with a max age of 0, which loadPlaylist treats as no age
     * limit; without this extra, onHandleIntent would apply its 86,400,000 ms default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Podcast16239_PlaylistManager.ACTION_LOAD, null, context, Podcast16239_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(Podcast16239_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return loadIntent;
    }

    /**
     * Opens filename and reads the playlist only when the loader neither failed nor was cancelled
     * and the file's timestamp passes the age check; otherwise it returns null and leaves the
     * reason in status. A cancelled open sets no status here, so onHandleIntent detects it through
     * loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before opening, so a slow open does not add to the file's
                // measured age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000; a max of 5,000
                    // marks the file STALE, a max of 0 reads it anyway, and a future timestamp
                    // makes the age negative, which is also STALE when the max is positive.
                    long ageMilliseconds = now - loader.timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMilliseconds <= 0L || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the new playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can check it, giving UNKNOWN when
     * nothing was stored. The stored string must be a PlaylistStatus constant name, because
     * valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                Podcast16239_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Podcast16239_PlaylistManager.STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(
                    Podcast16239_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Same string as PREFS_NAME followed by a dot.
     */
    public static String getPrefix() {
        return "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager" + ".";
    }

    /**
     * Lets other code seed the playlist that a later ACTION_EXPAND or ACTION_SAVE uses, with no
     * load first.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast16239_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Null or empty arguments and an IOException from the write all fall through to ERROR_SAVING
     * plus an error broadcast; success returns early after broadcasting PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write, so onDestroy leaves the loader running while the
            // file is written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the field and preferences; commit writes synchronously, so
     * getStatus on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(Podcast16239_PlaylistManager.STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast16239_PlaylistManager.PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast16239_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(Podcast16239_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must set the failure status first; filename and
     * playlistId are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast16239_PlaylistManager.ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Podcast16239_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Podcast16239_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read preferences, not the field, so they reflect the last status any service
     * instance stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still loading or saving
        // is marked CANCELLED, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so the branches below do not overlap
        // within one service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any cancellation, whether by the flag, the loader or the builder, turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && ((loader == null || !loader.isCancelled())) && (expander == null || !expander.isCancelled())) {
                        // NOT_LOADED carries the status, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, depending on why loadPlaylist returned null.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast16239_PlaylistManager.PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast16239_PlaylistManager.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getLoadedPlaylist get
                            // this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on whatever the last load, expand or setLoadedPlaylist left; if
                // there is none, it ends in ERROR_EXPANDING with no id.
                Playlist playlist = Podcast16239_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied and must name string arrays; the
                    // default of 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set and a filename other than empty; a missing
                    // filename still passes this test and then ends in savePlaylist's
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancel flag is checked before any work; a cancel that arrives during the
                    // build is caught below through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The builder copies the loaded playlist's metadata, while its
                                // tracks come from the resource arrays.
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.languageCode = playlist.languageCode;
                                expander.className = playlist.className;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result; otherwise a null result
                    // means ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast16239_PlaylistManager.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent and moves status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current loadedPlaylist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Podcast16239_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the queue, so a cancel reaches the
        // current loader and builder at once instead of waiting behind them. The cancel intent is
        // still queued through super, and onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy and its cancellation
                // pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
