/*
 * Background IntentService that loads, expands and saves one shared playlist, handling one request
 * at a time on its worker thread. onHandleIntent dispatches by action: LOAD reads a saved file
 * through Playlist.PlaylistLoader, EXPAND builds tracks from string-array resources with
 * Playlist.PlaylistBuilder, and SAVE writes the static loadedPlaylist back to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers, and results go out as local
 * broadcasts. CANCEL acts in onStartCommand as soon as it arrives, not in queue order, by flagging
 * the running loader and builder.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16238_PlaylistManager extends IntentService {

    /**
     * Shared prefix for every action and broadcast name below; the extras use a different prefix
     * that lacks the Podcast16238 segment.
     */
    public static final String ACTION_PREFIX = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.";
    /**
     * Actions.
     */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /**
     * Broadcast actions.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Key under which setStatus stores the status enum name in the PREFERENCES_KEY file;
     * readStatus reads it back.
     */
    public static final String PREF_KEY_STATUS = "STATUS";
    public static final String PREFERENCES_KEY = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager";
    /**
     * Extras.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Status name attached to BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED intents.
     */
    private static final String EXTRA_STATUS =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Process-wide playlist that outlives service instances. It is set by a successful load or
     * expand and by setLoadedPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * current status of this class
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // instance variables, used when loading, expanding, or saving
    private volatile boolean cancelled;
    /**
     * Loader that is currently opening or saving a file, kept in a field so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    /**
     * Builder of the current or most recent expansion, kept so that it can be cancelled and so
     * that its cancelled state can be checked later.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates PlaylistManager.
     */
    public Podcast16238_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Podcast16238_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request whose max age of 0 accepts a saved file of any age, overriding the
     * one-day default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16238_PlaylistManager.class);
        intent.putExtra(Podcast16238_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast16238_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when none was ever stored.
     * valueOf throws IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // default status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // static method -- simply read status from saved preferences
        SharedPreferences settings = contextWrapper
                .getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist directly; EXPAND and SAVE both read whatever is stored here.
     */
    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * Loads the playlist from file.
     *
     * @param playlistFilename the playlist filename
     * @param maxAgeMilliSecs  the maximum allowable age of the saved
     *                         playlist file in milli-seconds; or 0 to accept any age of
     *                         the file
     */
    private Playlist loadPlaylist(String playlistFilename,
                                  long maxAgeMilliSecs) {

        // load the playlist from file
        Playlist playlist = null;
        // Stored in the field before opening, so a cancel arriving on another thread can reach the
        // loader.
        this.playlistTask = new Playlist.PlaylistLoader();
        if (this.playlistTask != null) {

            try {

                // load
                long now = System.currentTimeMillis();
                // The time was taken before opening, so fileAge is measured from the start of this
                // request.
                this.playlistTask.open(this, playlistFilename);

                // A load that was cancelled but did not fail sets no status here and returns null;
                // onHandleIntent then sees the cancellation and records CANCELLED_LOADING.
                if (!this.playlistTask.isCancelled() && !this.playlistTask.hasFailed()) {

                    // loaded successfully
                    long fileAge = now - this.playlistTask.timestamp;
                    // Staleness applies only when maxAgeMilliSecs is positive. With the default
                    // 86400000, a file stamped 90000000 ms ago gives STALE and null, and a future
                    // timestamp (negative age) is also STALE; with 0, any age is read.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {

                        // stale file
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // fresh file
                        playlist = this.playlistTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent publishes
                        // it to loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (this.playlistTask.hasFailed()) {

                    // unreadable file
                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException e) {

                // file not found exception
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // other I/O exception
                e.printStackTrace();

                // IOExceptions other than file-not-found, including any from readPlaylist, end as
                // ERROR_LOADING with a null result.
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        // Null for every outcome except a fresh, successfully read file; the status tells the
        // cases apart.
        return playlist;
    }

    /**
     * Saves the playlist to file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // save playlist to local file
        if (playlist != null && playlistFilename != null
                && !"".equals(playlistFilename)) {

            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces playlistTask; onDestroy skips cancelling the
            // loader while the status is SAVING.
            this.playlistTask = new Playlist.PlaylistLoader(playlist);
            if (this.playlistTask == null) {
                return;
            }
            try {

                // save
                this.playlistTask.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
                return;

            } catch (IOException e) {

                // handle error
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed save; the error
        // broadcast carries ERROR_SAVING as its status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the in-memory status used by broadcastError and persists it, so the static helpers,
     * which have no instance, see it too.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Broadcasts saved playlist.
     */
    private void broadcastSaved(String playlistFilename) {

        // add extras and broadcast response
        Intent intent = new Intent();
        // Only the filename is attached; the saved broadcast carries no playlist ID.
        intent.setAction(Podcast16238_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast16238_PlaylistManager.EXTRA_FILENAME, playlistFilename);

        // use local broadcast manager
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is current before
     * any broadcast that follows.
     */
    private void writeStatus(String keyName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error during load, expand or save.
     */
    private void broadcastError(String playlistFilename,
                                String playlistId) {

        // add extras and broadcast response
        Intent intent = new Intent();
        // The status comes from the field, so setStatus must run first for the broadcast to carry
        // the right error; filename and ID are added only when non-null.
        intent.setAction(Podcast16238_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast16238_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            intent.putExtra(Podcast16238_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast16238_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // use local broadcast manager
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expand or setLoadedPlaylist has stored a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it can be called without a running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Same persisted-status check, true for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast helper uses it, and IntentService calls onCreate
        // before any onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel pending tasks
        if (this.status != PlaylistStatus.SAVING) {
            // A save in progress is left alone; in any other status, a loader still loading or
            // saving is marked CANCELLED.
            if (this.playlistTask != null && (this.playlistTask.isLoading() || this.playlistTask.isSaving())) {
                this.playlistTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled regardless of the status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sets no status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // output error message if file not provided
                setStatus(PlaylistStatus.LOADING);
                // The status is already LOADING here, so a missing filename still ends as
                // ERROR_LOADING in the else branch.
                final String playlistFilename = intent.getStringExtra(
                        Podcast16238_PlaylistManager.EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(
                        Podcast16238_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {

                    // load the playlist
                    Playlist newLoadedPlaylist = loadPlaylist(playlistFilename,
                            maxAgeMilliSecs);
                    // Results are published only if no cancel arrived: the flag, the loader state
                    // and the builder state are all checked, and expander may still hold the
                    // builder from an earlier EXPAND on this instance.
                    if (!this.cancelled && (this.playlistTask == null
                            || !this.playlistTask.isCancelled()) && (this.expander == null
                            || !this.expander.isCancelled())) {

                        // update static or output error message
                        if (newLoadedPlaylist != null) {
                            if (newLoadedPlaylist != null) {

                                // add extras and broadcast response
                                Intent newIntent = new Intent();
                                newIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only by a fresh, uncancelled
                                // load; a stale or failed load leaves the previous one in place.
                                loadedPlaylist = newLoadedPlaylist;
                                newIntent.putExtra(
                                        Podcast16238_PlaylistManager.EXTRA_FILENAME,
                                        playlistFilename);
                                newIntent.putExtra(
                                        Podcast16238_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        newLoadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(newIntent);
                            }

                        } else {

                            // add extras and broadcast response
                            Intent newIntent = new Intent();
                            // NOT_LOADED covers STALE, NOT_FOUND and ERROR_LOADING, and the status
                            // extra tells them apart.
                            newIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(Podcast16238_PlaylistManager.EXTRA_STATUS,
                                    this.status.name());
                            newIntent.putExtra(
                                    Podcast16238_PlaylistManager.EXTRA_FILENAME,
                                    playlistFilename);
                            this.broadcastManager.sendBroadcast(newIntent);
                        }

                    } else {
                        // Cancelled loads are reported as errors with CANCELLED_LOADING, even if a
                        // playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // record status
                setStatus(PlaylistStatus.EXPANDING);

                // read from current value of static variable
                Playlist newLoadedPlaylist = loadedPlaylist;
                // Expansion needs a playlist already loaded or set; without one it fails at once,
                // with no filename or ID in the error.
                if (newLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // get IDs of resources needed for expansion
                String playlistId = newLoadedPlaylist.id;
                // Missing resource IDs default to 0, and getStringArray rejects ID 0 with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(
                        Podcast16238_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        Podcast16238_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        Podcast16238_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        Podcast16238_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                // save file settings
                String playlistFilename = intent.getStringExtra(
                        Podcast16238_PlaylistManager.EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this check, so saving can be requested with no name,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(playlistFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            Podcast16238_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // expand
                Playlist expandedPlaylist = null;
                // The cancelled flag is checked once, before building starts.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newLoadedPlaylist != null) {

                        // string arrays from resources
                        Resources resources = getResources();
                        if (resources != null) {

                            // build playlist
                            this.expander = new Playlist.PlaylistBuilder(
                                    newLoadedPlaylist.id,
                                    newLoadedPlaylist.name);
                            if (this.expander != null) {

                                // string arrays from resources
                                String[] filenames = null;
                                filenames = resources.getStringArray(filesResId);
                                String[] titles = null;
                                titles = resources.getStringArray(titlesResId);
                                String[] itemDescriptions = null;
                                itemDescriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = null;
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // expand
                                this.expander.description = newLoadedPlaylist.description;
                                this.expander.imageUrl = newLoadedPlaylist.imageUrl;
                                this.expander.author = newLoadedPlaylist.author;
                                this.expander.link = newLoadedPlaylist.link;
                                this.expander.className = newLoadedPlaylist.className;
                                expandedPlaylist = this.expander.addTracks(
                                        filenames, titles, itemDescriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation on the builder takes precedence over a built result, so a playlist
                // finished after cancel() is not published.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before it replaces
                    // loadedPlaylist and is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // add extras and broadcast response
                    if (expandedPlaylist != null) {

                        // add extras and broadcast response
                        Intent newIntent = new Intent();
                        newIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one, so a later SAVE writes it.
                        loadedPlaylist = expandedPlaylist;
                        newIntent.putExtra(
                                Podcast16238_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(newIntent);
                    }

                    // save after expanding, if requested
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread before the next queued intent
                        // and sends its own SAVED or error broadcast.
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }

                } else {
                    // Reached when no playlist was built and the builder is not cancelled,
                    // including after the early cancelled-flag branch.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // output error if file not provided
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever loadedPlaylist holds now, whether it was loaded, expanded
                // or set directly; null ends as ERROR_SAVING.
                String playlistFilename = intent.getStringExtra(
                        Podcast16238_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
     * request is still running on the worker thread. The cancelled flag is never reset, so later
     * loads and expansions on this instance report as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        // check for cancel action
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // cancel pending task
            this.cancelled = true;
            // Marks the loader directly; loadPlaylist checks isCancelled after open returns.
            if (this.playlistTask != null) {
                this.playlistTask.state
                        = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service; the CANCEL intent is still passed to super below, queued,
            // and ignored by onHandleIntent.
            stopSelf();
        }

        // call base class
        return super.onStartCommand(intent, flags, startId);
    }

}
