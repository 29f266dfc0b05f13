/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services: an audio service for play, pause, seek and stop, and a cache service that
 * downloads files and stores per-file state and playback position. The selected track index picks
 * the item whose URI keys every cache lookup and every broadcast match, so showTrack must run
 * before the download, status and seek-bar helpers give useful results. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * In between, the receivers and service callbacks push state changes into the seek bar, status
 * line, play/pause buttons and menus. Commands go to the services by direct calls when a bound
 * reference exists, or by started intents when it doesn't.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartenia.laguanakislam.laguanakmuslim.CacheItem.CacheState;

import java.util.Date;

public class Podcast16239_Episode extends AndromoActivity {

    /**
     * Static, so one navigation helper is shared by every instance of this activity;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // menu items
    private MenuItem gotoTrackItem;
    /**
     * Options menu item references stay null until onCreateOptionsMenu runs, so every helper that
     * toggles them null-checks first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // handler for delayed UI updates
    private final Handler handler = new Handler();

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Read in onCreateOptionsMenu to decide between pinning the share action to the toolbar and
     * removing it from the menu.
     */
    private boolean shareEnabled = true;

    // background color taken from the toolbar swatch
    private int toolbarColor;

    // tint color for the controls and texts
    private int tintColor = 0xdfffffff;

    /**
     * Flipped on each blink tick; it holds the visibility the current-time label takes on the next
     * tick.
     */
    private boolean blinkVisible;

    /**
     * True only after onServiceConnected received a usable service. bindPending marks a
     * bindService call that has been issued, so onStart won't bind twice and onStop knows to
     * unbind even if the connection never arrived.
     */
    private boolean serviceBound;
    private boolean bindPending;

    /**
     * Same pair of flags for the cache service connection, with the same roles as serviceBound and
     * bindPending.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Static and only read here; when false, the download menu options stay hidden and the context
     * menu skips its download entries.
     */
    private static boolean downloadAllowed = true;

    // click listeners for play and pause
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Kept as single instances so setPlayingState can swap them onto the buttons container
     * depending on whether the track is playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // button click listeners
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts the displayed track in the play mode loaded from preferences in onStart, then
         * records a "Play" analytics event.
         */
        public final void onClick(View v) {
            playTrack(playMode);

            // log play event
            getActivityTitleForAnalytics();
            Analytics.track(getActivityTypeForAnalytics(), "Play", "Podcast16239");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            // pausePlayback itself checks that the displayed track is the one the service is
            // playing, so a tap while another episode plays does nothing.
            pausePlayback();
        }
    }

    // broadcast event receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies local broadcasts from the audio service that concern the displayed track; every
         * branch matches either the track index or the file URI before it touches the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
                // The player type defaults to 0 when the extra is absent, which fails the match
                // below, so such broadcasts are treated as belonging to another player.
                int playerType = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.CURRENT_ITEM");
                // The state is applied only when it comes from player type 2 (the value this
                // activity hands the service), the service's current index equals the displayed
                // track, and the broadcast item matches the playlist's current item; together
                // these keep another episode's playback from driving these controls.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs stateName to be the exact name of a PlayerState constant; a
                    // missing or unknown name throws instead of returning a default.
                    onPlayerStateChanged(AudioService.PlayerState.valueOf(stateName));

                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    if (state == AudioService.PlayerState.Playing) {
                        // A Playing state may follow a track change, so the "go to current track"
                        // item is re-evaluated here.
                        updateGotoTrackItem();
                    }
                }
                else {
                    // A state change that isn't for the displayed track means this track isn't the
                    // one playing: the seek bar drops to zero, the play button returns and the
                    // time label blinks.
                    resetProgress();
                    setPlayingState(false);
                    startBlinking();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE");
                // isCurrentFile rejects null or empty names, so a broadcast without a file never
                // matches, even when getCurrentFile returns "".
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);
                    // getSeekBar re-finds the view after onStop cleared the field; the position is
                    // in milliseconds, the same units the seek bar max uses.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        // Persisting each reported position lets restoreProgress and updateSeekBar
                        // show it later, when the service is no longer on this track.
                        cacheService.setPosition(fileName, position);
                    }
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action)) {
                // a new track is starting
                int newTrackIndex = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track, so the page keeps showing
                // the playing episode; an equal index skips the redraw. A missing extra arrives as
                // -1.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action)) {
                // Errors only change the status line while a service reference is held; after
                // onStop nulls it, the broadcast is ignored.
                if (audioService != null) {
                    // display error status
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader for the displayed
     * episode; broadcasts for other or empty URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action compares the broadcast's FROM_URI with the displayed file, so downloads
            // of other episodes leave this page alone.
            if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update download progress
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TOTAL_BYTES", 0);
                    // A total of zero means the size is unknown, so only the byte count is shown
                    // and the bar isn't touched; with a known total the "x of y" text is shown and
                    // both sizes are passed to the progress bar.
                    if (max > 0) {
                        showStatus(TimeFormatter.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(max));
                    }
                    else {
                        showStatus(TimeFormatter.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menus are recomputed on each progress tick because download state decides
                    // whether download, cancel and delete are visible; updateMenuItems only
                    // invalidates the menu when a visibility actually changes.
                    updateMenuItems();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download was cancelled
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A downloader cancel shows the CANCELLED label and hides the progress bar.
                    setStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR".equals(action)) {
                // there was an error while downloading
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // display error message if we have one
                    String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown in preference to the
                    // generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheState.ERROR);
                    }
                    // The bar is hidden on errors so a partial progress value isn't left on
                    // screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts for cache file loading, download start and finish,
     * deletion, cancellation, errors and status changes; each is matched to the displayed episode
     * before the UI reacts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // an event related to cache service happened
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED".equals(action)) {
                // the cache status file was loaded in memory
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                // Only the two cache file names this activity hands the service in
                // mCacheServiceConnection count; loading either can change whether the file is
                // cached, so the menus are recomputed.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast16239_cache.dat"))) {
                    // update menu items
                    updateMenuItems();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // download started
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                // A download start changes which of download and cancel apply, so only the menus
                // are refreshed here; the status text comes from later progress broadcasts.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // update menu items
                    updateMenuItems();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // download finished
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                // A finished download and a file already in cache both leave the episode
                // downloaded, so both take the same path: hide the bar, refresh menus, show
                // DOWNLOADED and persist that state with the current position.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // hide download progress status
                    hideDownloadProgress();

                    // update menu items
                    updateMenuItems();

                    // display cache status
                    setStatusState(CacheState.DOWNLOADED);

                    // update status to downloaded
                    updateCacheProgress(fromUri, CacheState.DOWNLOADED);
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED".equals(action)) {
                // downloaded file deleted
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                // After a deletion the status line shows "deleted" for 4.5 seconds before a
                // delayed task restores the real status; a toast also confirms it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // display "deleted" status
                    showStatus(context.getString(R.string.status_deleted));

                    // set a timer to switch to normal status line
                    if (handler != null) {
                        // The Handler was created in a field initializer on the main thread, so
                        // the delayed task runs there and may update views.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task re-reads live state instead of capturing it:
                                // playing or paused wins over the cache service's stored state,
                                // and with neither service bound the status line stays as it is
                                // while menus are still refreshed.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        setStatusState(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if (cacheService != null) {
                                    setStatusState(cacheService.getState(getCurrentFile()));
                                }
                                // Running after the delay lets the delete item disappear once the
                                // cache no longer reports the file as cached.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // show message too
                    Toast.makeText(Podcast16239_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                // A cache-level cancel shows CANCELLED and refreshes menus; unlike the
                // downloader's cancel branch it leaves the progress bar as it is.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // mark download as cancelled
                    setStatusState(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // get error message
                    String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE");
                // Status changes are matched against the displayed file; a null status is skipped,
                // while any other value must be an exact CacheState constant name for valueOf.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATUS");
                    if (statusName != null) {
                        CacheState status = CacheState.valueOf(statusName);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Set in mCacheServiceConnection and cleared in onStop; while null, downloads and deletes fall
     * back to intents and position saves are skipped.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field is what lets the next onStart register a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // UI components
    private ImageButton playButton;
    /**
     * View references are looked up lazily on first use; onStop clears statusView and seekBar so
     * they are found again after the activity restarts.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private View buttonsView;

    // service connections and interfaces
    private Playlist playlist;                                  // current playlist
    /**
     * STREAM by default; onStart overwrites it with the stored preference on every start.
     */
    private PlayMode playMode = PlayMode.STREAM;                // stream or download and play local file?
    /**
     * Index into playlist of the episode on screen; only showTrack assigns it, and only from an
     * index that has an item. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;                                // track number (-1 means don't know)
    private AudioService audioService;                          // service that handles playback
    /**
     * Channel id resolved once in onCreate and used in showTrack to name the podcast in analytics
     * events.
     */
    int podcastId = -1;

    /**
     * Lazily finds the seek bar so callers keep working after onStop released the reference;
     * returns null when the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Receives the audio service once bound and reconciles playlists: the service's copy is
     * adopted when it matches ours, ours is handed over when the service's list is empty or idle,
     * and with no local playlist the service's one is adopted if it belongs to this activity.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the service is bound to the activity
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            // The binder may yield no service; returning before serviceBound is set leaves the
            // activity treating the service as unbound.
            if (Podcast16239_Episode.this.audioService == null) {
                return;
            }

            // if we got the service, set a flag
            serviceBound = true;

            // set initial seek bar progress
            updateSeekBar();

            // if the service knows about current playlist, get it
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so ours is installed in the
                // else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A matching playlist is replaced by the service's copy, so current index and
                    // player state are read from the instance the service updates.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else {
                        // A different playlist is handed over only when the service isn't
                        // preparing, playing or paused, so playback already running elsewhere is
                        // not replaced just by opening this page.
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is what AudioServiceReceiver requires before it
                            // applies STATE_CHANGED broadcasts.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // create new service playlist from our own
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // refresh options and context menu
                supportInvalidateOptionsMenu();

                // When the service is paused on the displayed track, the time label stops
                // blinking, as onPlayerStateChanged does for a Paused broadcast.
                if (Podcast16239_Episode.this.audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        Podcast16239_Episode.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast16239_Episode.this.audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // no playlist, can we get one from service?
                Playlist servicePlaylist = audioService.getPlaylist();
                // size() > 0 keeps an empty service playlist from being adopted.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // does it match activity class name?
                    if (audioService.playerType == 2) {
                        String activityClassName = Podcast16239_Episode.this.getClass().getName();
                        // A service playlist is adopted when its class name equals this activity's
                        // class name or its name is contained in that class name; the service's
                        // current track is then shown.
                        if (activityClassName.equals(servicePlaylist.className) ||
                                activityClassName.contains(servicePlaylist.name)) {
                            // it does, use that playlist
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // called when the service is unbound from the activity
            serviceBound = false;
            // The system calls this when the service is lost unexpectedly, not on a normal unbind,
            // so onStop clears these fields itself.
            audioService = null;
        }
    };

    /**
     * Stores the cache service, points it at the shared and per-podcast cache files, then shows
     * the displayed episode's cache status, saved position and menu state.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef may yield null; cacheBound is set either way, but the setup below runs
            // only with a service.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // Both names must match those the LOADED branch of AudioCacheServiceReceiver
                // accepts; onStart sets them again when the service is already bound.
                cacheService.setSharedCacheFile("audio_cache.dat");
                cacheService.setCacheFile("Podcast16239_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // update title item to show cache status
                        refreshCacheStatus(currentItem.uri);

                        // show current progress (if nothing is playing)
                        boolean isPlayingCurrent =
                                audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.getPlaylist().getCurrentIndex() == trackIndex;
                        // The saved position is restored only when the audio service isn't on this
                        // track; otherwise updateSeekBar shows the live position.
                        if (!isPlayingCurrent) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even if trackIndex has no item, so download
                    // options reflect the newly bound cache service.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference sends every cache-dependent helper down its no-service
            // branch.
            cacheBound = false;
            cacheService = null;
        }
    };

    // blinks the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time label between visible and invisible; the tick period
        // is set inside BlinkTimer.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the audio service for the displayed track's position and reposts itself every 1000 ms
     * only while the service is playing, so pausing or stopping ends the loop after at most one
     * more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop also ends when onStop has released the seek bar or the service is unbound.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlayingCurrent = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (audioService.getPlaylist().getCurrentIndex() == trackIndex) {
                            isPlayingCurrent = true;
                        }
                    }

                    // Only the track the service is on drives the seek bar; for any other track
                    // the loop keeps running while playing but leaves the displayed saved position
                    // alone.
                    if (isPlayingCurrent) {
                        int position = audioService.getCurrentPosition();
                        // A zero or negative position is shown as 0:00 with zero progress.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // update seekbar in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Activity life cycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: inflates the episode controls into their stub, wires the play, pause
        // and buttons views to click listeners and context menus, resolves the podcast id,
        // restores the track index, loads an ad, routes hardware volume keys to music volume and
        // applies the theme tint.
        super.onCreate(savedInstanceState);

        // get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Podcast16239_activity_title);

        // attach to audio controls view
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it with
            // a stub-assigned id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflation hides the stub so no empty placeholder takes space.
            if (inflated == null) {
                // didn't work, for whatever reason: hide that stub!
                stub.setVisibility(View.GONE);
            }
        }

        // add listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering all three views lets a long press on the controls open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance; -1 means the id has not been resolved yet.
        if (podcastId == -1) {
            podcastId = ChannelLookup.lookupId(this, "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239");
        }

        // do we have a bundle to restore from?
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing; onSaveInstanceState writes "Track" on each
            // save, so a restored bundle carries the last shown index, including -1.
            trackIndex = savedInstanceState.getInt("Track");

            // do we have a playlist?
            if (playlist != null) {
                // do we have a currently selected track?
                if (trackIndex != -1) {
                    // show it
                    showTrack(trackIndex);
                }
            }
        }

        // if we didn't find our stuff from the Bundle, try from the Intent
        // or load saved playlist
        if (playlist != null && trackIndex == -1) {
            // retrieve track index from the intent
            Intent intent = getIntent();
            // Reached only when a playlist is already set and no track was restored; the playlist
            // is re-read from the playlist manager before the intent's track is shown.
            if (intent != null) {
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16239_PlaylistManager.getLoadedPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // load banner ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

        // remember requested volume control stream so hardware volume controls
        // operate the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply tint color
        applyTint(-1);
    }

    /**
     * Runs when ad loading was deferred; loads the same content banner as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // please load banner ads now
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }

    /**
     * Paints the controls and header backgrounds with the toolbar's swatch color unless it is the
     * -1 sentinel, then re-tints buttons and labels with the given text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // remember color
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // change background color of audio controls with swatch color
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            // The same swatch color goes to the controls and the episode header so both match the
            // toolbar.
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // change tint of font & image views
        applyTint(textColor);
    }

    /**
     * Handles a new intent delivered to this existing instance: the latest loaded playlist
     * replaces the current one when present, and a track index other than -1 is shown at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the fallback in onStart, read this
            // intent rather than the one that created the activity.
            setIntent(intent);

            // retrieve playlist
            Playlist loadedPlaylist = Podcast16239_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            // show the requested track
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Picks the track to show, loads the play mode, binds the audio and cache services once,
     * registers the broadcast receivers and refreshes the seek bar; onStop undoes the binding and
     * registration so each start begins clean.
     */
    @Override
    public void onStart() {
        super.onStart();

        // if we have no current track but the intent has one, show that
        if (playlist == null) {
            // retrieve playlist
            playlist = Podcast16239_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int newTrackIndex = -1;
            // A restored or already shown track index wins over the intent extra; -1 from both
            // leaves the page without a track.
            if (trackIndex != -1) {
                // load it from restored state
                newTrackIndex = trackIndex;
                showTrack(newTrackIndex);
            }
            else {
                // try to retrieve track from intent extras
                Intent intent = getIntent();
                if (intent != null) {
                    // TRACK_INDEX is the plain key also read in onCreate and onNewIntent, not the
                    // prefixed key used on intents sent to the audio service.
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        // show it
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // load play mode
        playMode = PodcastPreferences.getPlayMode(this);

        // bind to Service
        if (!serviceBound && !bindPending) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // won't bind again.
            bindPending = true;
            Intent audioIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null, getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2 matches the value the connection callbacks and receivers use for this
            // activity.
            audioIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to Cache Service
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT asks the system to rank it as important as this activity
            // while bound.
            startService(cacheIntent);
            bindService(cacheIntent, mCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // we're already bound
            if (cacheBound && cacheService != null) {
                // make sure we have loaded cache status
                cacheService.setSharedCacheFile("audio_cache.dat");
                // Re-points an already bound cache service at this podcast's cache files on each
                // start, as onServiceConnected does on the first bind.
                cacheService.setCacheFile("Podcast16239_cache.dat");
            }
        }

        // start listening to broadcasts
        if (audioReceiver == null) {
            // Receivers are created only when their fields are null, which onStop ensures, so each
            // start registers one of each.
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // update UI
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the displayed track so onCreate can restore it when the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Releases everything onStart bound or registered and resets the flags, so the next onStart
     * binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // detach from cache service
        AudioCacheService.detach(this, cacheService);

        // unbind from services
        if (serviceBound || bindPending) {
            // Unbinding while only a bind is pending still matters, because a bindService call
            // must be matched by unbindService even if the connection was never delivered.
            unbindService(mServiceConnection);
            serviceBound = false;
            bindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(mCacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // stop listening to broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // release view references
        statusView = null;
        // The seek bar and status views are found again lazily after a restart; the other view
        // fields keep their references.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the episode options menu and keeps references to the go-to-track, download, cancel
     * and delete items so later state changes can toggle them without a full rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // get menu option references
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // get share item
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove share menu item if it's disabled
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility each time the menu is prepared: go-to-track needs the service to hold
     * this playlist with a set current index different from the displayed track; download items
     * need downloading allowed, a bound cache service and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "go to current track" option
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: with the service playing index 4 of this playlist while index 2 is
                // shown, the item is visible; showing index 4, or a current index of -1, hides it.
                gotoTrackItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (!downloadAllowed || cacheService == null || playlist == null) {
            // if we don't have a cache service yet, we hide download options
            // (we don't know if the file is downloadable yet)
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        else {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // An item counts as downloadable only if it allows downloading and isn't cached;
            // download then also needs a cache state outside queued, downloading, downloaded and
            // playing, while cancel needs queued or downloading.
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                // Delete follows only whether the file is cached, independent of the download
                // checks.
                deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches toolbar menu actions; download and delete call the cache service directly when
     * bound and otherwise send it a started intent, while cancel does nothing without a bound
     * service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:      // Share current track
                // message starts empty, so with a playlist but no item at trackIndex the shared
                // text becomes empty rather than the activity title; without a playlist the title
                // is kept.
                String message = "";

                // get the activity title
                String text = getTitle().toString();

                // is the current track correct?
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (null != currentItem) {
                        // add track information
                        text = currentItem.title;

                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds "title (author, album, date) uri" from the non-empty parts joined
                        // by ", ". Example: author "A", no album and a parseable date give "title
                        // (A, <date>) uri"; a date DateParser can't parse is dropped, so a
                        // date-only item with such a date yields "title () uri".
                        if (hasAuthor || hasAlbum || hasDate) {
                            text += " (";
                            if (hasAuthor) {
                                text += author;

                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        text += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                           }
                           else if (hasAlbum) {
                                text += album;

                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        text += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                           }
                           else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    text += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            text += ")";
                        }

                        // add file name
                        text += " " + currentItem.uri;
                        message = text;
                    }
                    text = message;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and offered to any app
                // that handles a plain-text ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));

                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // "go to current track" clicked - show the playing track
                int index;
                // Shows the track the playlist marks as current; otherwise a toast says whether no
                // track is current or no playlist exists.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    else {
                        // no track is playing
                        index = R.string.no_current_track;
                    }
                }
                else {
                    index = R.string.error_no_playlist;
                }
                // index holds a string resource id for the toast, not a track index.
                Toast.makeText(Podcast16239_Episode.this, index, Toast.LENGTH_LONG).show();
                return true;

            case R.id.rewind:       // rewind button clicked - rewind to start of current track
                // Rewind and stop act only when the service holds this playlist; rewind also
                // stores position 0 for the playlist's current item in the cache.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    // The bar is zeroed only when the displayed track is the one being rewound, so
                    // rewinding another track of the same playlist leaves this page's progress
                    // alone.
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:         // stop button clicked - stop playback
                if (isPlaylistActive()) {
                    // Stop is sent as a started intent with the STOP action rather than a direct
                    // call on the bound service.
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    // Direct download without autoplay; the intent fallback carries the same URI
                    // and AUTOPLAY false, so both paths request the same thing.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    // we don't have a reference to the service yet: send an intent instead
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Delete falls back to a started DELETE intent carrying the URI when the cache service
            // isn't bound.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                }
                else {
                    // we don't have a reference to the service yet: send an intent instead
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                // menu item selected: open preferences
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu for the controls from cache and playback state; nothing beyond
     * the header is added until both the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // populate menu items depending on file status
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile());
            // For a downloadable file that isn't cached, the menu can offer download and play,
            // download only, cancel, stream, and pause or stop when this track is the one playing.
            if (downloadable) {
                if (downloadAllowed) {
                    if (isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean isStreamable = false;
                String currentFile = getCurrentFile();
                if (cacheService != null) {
                    CacheState cacheState = cacheService.getState(currentFile);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    isStreamable =
                            cacheState != CacheState.STREAMING &&
                            cacheState != CacheState.DOWNLOADING &&
                            cacheState != CacheState.DOWNLOADED &&
                            cacheState != CacheState.PLAYING &&
                            cacheState != CacheState.PAUSED;
                }
                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service playing this exact track; stop below accepts playing or
                // paused.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no service, isPlayingCurrent is false, so the condition short-circuits
                // before audioService is used and Play is always added.
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Play is offered unless this track is playing; pause needs it playing and
                    // stop needs it playing or paused.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the seek bar shows any progress, live or restored from the
            // cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the file is cached, whichever branch ran above.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int menuItem, int resId) {
        // add the item only if it isn't there yet
        if (menu.findItem(menuItem) == null) {
            // The numeric ids 11 to 19 added here are the ones onContextItemSelected switches on.
            menu.add(Menu.NONE, menuItem, Menu.NONE, resId);
        }
    }

    /**
     * Dispatches the context items by their numeric ids; play logs analytics like the play button,
     * and stream forces STREAM mode whatever the preference says.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // handle context menu item selected
        switch (item.getItemId()) {
            case 15:    // play
                playTrack(playMode);

                // log play event
                getActivityTitleForAnalytics();
                Analytics.track(getActivityTypeForAnalytics(), "Play", "Podcast16239");
                return true;

            case 14:    // stream only
                playTrack(PlayMode.STREAM);

                // log play event
                getActivityTitleForAnalytics();
                Analytics.track(getActivityTypeForAnalytics(), "Play", "Podcast16239");
                return true;

            case 16:    // pause
                // Pause goes through only when the displayed track is the service's current one;
                // pausePlayback repeats that check.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            case 17:    // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same rewind steps as the options menu's rewind action.
            case 18:        // rewind to beginning of current track
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:    // delete
                if (cacheService != null) {
                    cacheService.delete(getCurrentFile());
                }
                else {
                    // we don't have a reference to the service yet: send an intent instead
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Download and play needs an item at trackIndex; a play PendingIntent for this
            // playlist and track travels with the download request.
            case 11:    // download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each request gets a fresh id from PendingIdGenerator so its
                        // PendingIntent stays distinct from earlier ones; the same PendingIntent
                        // goes either into the direct call or into the AUTOPLAY_INTENT extra.
                        int playIntentId = PendingIdGenerator.next();
                        PendingIntent playIntent = Podcast16239.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, playIntentId);

                        if (cacheService != null) {
                            // cache service is already ready, just tell it to download file with auto-play
                            cacheService.download(getCurrentFile(), false, true, playIntent);
                        }
                        else {
                            // cache service not ready, send it an intent
                            intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        // log play event
                        getActivityTitleForAnalytics();
                        Analytics.track(getActivityTypeForAnalytics(), "Play", "Podcast16239");
                    }
                }
                return true;

            // Download without autoplay, the same request as the options menu's download item.
            case 12:    // download only
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    // we don't have a reference to the service yet: send an intent instead
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:    // cancel download
                if (cacheService != null) {
                    // Without a bound cache service, cancel has no intent fallback and does
                    // nothing.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Parent checking

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Helper methods to play a specific track

    private boolean isPlaylistActive() {
        // returns true if the audio service has the same playlist as this activity
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when a cache service is bound and the file's state is none of queued, downloading,
     * downloaded or playing; any other state, such as paused or cancelled, allows a new download.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            // not if we don't have a cache service running
            return false;
        }
        else {
            // check status
            CacheState cacheState = cacheService.getState(uri);
            return cacheState != CacheState.QUEUED &&
                    cacheState != CacheState.DOWNLOADING &&
                    cacheState != CacheState.DOWNLOADED &&
                    cacheState != CacheState.PLAYING;
        }
    }

    /**
     * Used by the options and context menus to decide whether to offer cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            // not if we don't have a cache service running
            return false;
        }
        else {
            // check status
            CacheState cacheState = cacheService.getState(uri);
            return cacheState == CacheState.QUEUED ||
                    cacheState == CacheState.DOWNLOADING;
        }
    }

    /**
     * updateMenuItems shows its cancel item only while this returns true.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            // not if we don't have a cache service running
            return false;
        }
        else {
            // check status
            CacheState cacheState = cacheService.getState(uri);
            return cacheState == CacheState.DOWNLOADING;
        }
    }

    private boolean isPlayingCurrent() {
        // Stricter than isPlaylistActive: the service must hold this playlist and its current
        // index must equal the displayed track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
    }

    private CacheState getCacheState(String uri) {
        if (cacheService == null) {
            // NONE stands in for an unbound cache service so callers can compare states without a
            // null check.
            return CacheState.NONE;
        }
        else {
            return cacheService.getState(uri);
        }
    }

    private CacheState resolveCacheState(String uri, CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getState(uri);
        }
        // Example: with no cache service, or a file whose stored state is NONE, syncWithService
        // gets PLAYING; any stored state, such as DOWNLOADED, is returned instead of the default.
        return cacheState != CacheState.NONE ?
                cacheState :
                defaultState;
    }

    private boolean isCurrentTrack() {
        // Checks only the local playlist's current index, without asking the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentFile(String episodeUri) {
        // Null or empty URIs never match, so a page without a track, whose file is "", can't match
        // an empty extra.
        return (episodeUri != null) && (episodeUri.length() > 0) && episodeUri.equals(getCurrentFile());
    }

    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // "" when there is no playlist or no item at trackIndex; cache lookups then receive "" as
        // the key.
        return "";
    }

    /**
     * Starts the displayed track: hands the playlist to the service, then chooses by item: live
     * streams always stream, cached files play, STREAM mode streams, and otherwise the file is
     * downloaded with an autoplay PendingIntent. Each playing path stores the seek bar position in
     * the cache and sends a PLAY intent whose SEEK_TO is that position.
     */
    private void playTrack(PlayMode playMode) {
        // Nothing happens for a missing playlist or an invalid track index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // hand our playlist to the service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // These settings reach the service only when it is already bound; the PLAY intents
                // below carry player type 2 as an extra either way.
                audioService.setAutoPlay(true);
            }

            // get selected audio item
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // can't download file, so must stream it
                    Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds becomes the start position, 0 when
                    // there is no seek bar.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", seekTo);

                    // update status to playing (effectively streaming)
                    if (cacheService != null) {
                        cacheService.setPosition(currentItem.uri, seekTo);
                    }
                    // Live streams always show PLAYING, with the start position stored before the
                    // service starts.
                    setStatusState(CacheState.PLAYING);

                    // start the service
                    startAndBind(intent);
                }
                else if (currentItem.isAsset() || !currentItem.isDownloadable()) {
                    // no caching - it must be local file, nothing to download
                }
                else if (cacheService != null) {
                    // we have a cache service to talk to
                    if (cacheService.isCached(currentItem.uri)) {
                        // file is already cached, just play it from there
                        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", seekTo);

                        // update status to playing (it is aleady cached)
                        cacheService.setPosition(currentItem.uri, seekTo);
                        CacheState cacheState = CacheState.PLAYING;
                        if (audioService != null) {
                            // Shown as STREAMING when the service is already streaming this same
                            // file, otherwise PLAYING.
                            if (audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                cacheState = CacheState.STREAMING;
                            }
                        }
                        setStatusState(cacheState);

                        // start the service
                        startAndBind(intent);
                    }
                    else if (playMode == PlayMode.STREAM) {
                        // stream file, don't download it
                        // we still use the cached values to decide what progress to show
                        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", seekTo);

                        // update status to streaming
                        cacheService.setPosition(currentItem.uri, seekTo);
                        CacheState cacheState = CacheState.STREAMING;
                        if (audioService != null) {
                            // The reverse rule: STREAMING unless the service already plays this
                            // same file without streaming.
                            if (audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()) {
                                cacheState = CacheState.PLAYING;
                            }
                        }
                        setStatusState(cacheState);

                        // start the service
                        startAndBind(intent);
                    }
                    else if (isDownloadable(currentItem.uri)) {
                        // not cached yet, download the file in background
                        String fromUri = currentItem.uri;
                        // The download path needs a non-empty URI and NetworkPolicy approval; the
                        // current seek bar position is stored for the file before the download is
                        // requested.
                        if (fromUri != null && fromUri.length() > 0) {
                            // error if no external storage
                            if (NetworkPolicy.isAllowed()) {
                                // remember the progress
                                cacheService.setPosition(currentItem.uri, getSeekProgress());

                                // start the download
                                if (!cacheService.download(fromUri, false, true, Podcast16239.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, PendingIdGenerator.next()))) {
                                    // download returning false means the request was not accepted,
                                    // reported with a toast.
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                // error message since we we don't have external storage access
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else {
                    // no cache service
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the service so it keeps running independent of the binding, and binds only if not yet
     * bound; when already bound no connection callback will come, so the seek bar is refreshed at
     * once.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // it's already bound, so just update the ui
            updateSeekBar();
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, and only when the
     * service is on the displayed track.
     */
    private void pausePlayback() {
        boolean isPlayingCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
        if (isPlayingCurrent) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            startService(new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 without a seek bar.
     */
    private int getSeekProgress() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Methods to update UI

    private void setPlayingState(boolean playing) {
        // Swaps the play and pause buttons and points the buttons container's click at the
        // opposite action, so tapping the container pauses while playing and plays otherwise.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the label lazily; writes are dropped when the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows zero progress and 0:00 without touching the position stored in the cache.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Changes the item and invalidates the menu only when the wanted visibility differs, so
     * repeated Playing broadcasts don't rebuild the menu.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            // Visible when a track is shown, the service holds this playlist and the playlist's
            // current index differs from the shown track.
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (wasVisible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache service and invalidates
     * the menu only when at least one item changed; without a cache service or playlist all three
     * are hidden.
     */
    private void updateMenuItems() {
        if (cacheService == null || playlist == null) {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.isCached(currentFile);
            boolean changed = false;
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow = downloadable && isDownloadable(currentFile);
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is shown only while the cache state is DOWNLOADING.
                boolean shouldShow = downloadable && isDownloading(currentFile);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow = cacheService.isCached(getCurrentFile());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Re-finds the seek bar on each call, then shows the service's live position and duration when
     * it is playing or paused on the displayed track, or else the position stored in the cache; it
     * also installs the drag listener and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingCurrent = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.getPlaylist().getCurrentIndex() == trackIndex) {
                    isPlayingCurrent = true;
                }
            }

            // Here max comes from the service duration, while showTrack sets it from the item's
            // seconds times 1000; both are milliseconds.
            if ((audioService.isPlaying() || audioService.isPaused()) && isPlayingCurrent) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of zero or less shows 0:00 as the total.
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressUpdater while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Without a cache service or item only the bar is zeroed; the time label keeps its
                // text.
                if (cacheService == null || item == null) {
                    seekBar.setProgress(0);
                }
                else {
                    int progress = cacheService.getPosition(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act: they seek the service when it plays this track and
                    // always store the new position, so dragging on a stopped episode sets where
                    // the next play starts through getSeekProgress.
                    if (fromUser && audioService != null) {
                        boolean isPlayingCurrent = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.getPlaylist().getCurrentIndex() == trackIndex) {
                                isPlayingCurrent = true;
                            }
                        }

                        if (isPlayingCurrent) {
                            audioService.seekTo(progress);
                        }
                        // The label follows the drag even when the service is on another track.
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setPosition(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean playing = audioService.isPlaying();
            // Shows pause only when the service is playing the displayed track.
            setPlayingState(playing && isPlayingCurrent);
        }
    }

    /**
     * Does nothing without a cache service.
     */
    private void refreshCacheStatus(String fromUri) {
        if (cacheService != null) {
            setStatusState(cacheService.getState(fromUri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY leave the status line blank; every other state shows its label.
     */
    private void setStatusState(CacheState cacheState) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusView.setText("");
            }
            else {
                String status = cacheState.getLabel(this);
                statusView.setText(status);
            }
        }
    }

    private void showStatus(String status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * The bar hides itself once progress reaches max. Example: 50 of 100 stays visible; 100 of 100
     * hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records the final cache state for the file, together with the service's position when it
     * plays the displayed track.
     */
    private void updateCacheProgress(String fromUri, CacheState cacheState) {
        if (fromUri != null && cacheService != null && playlist != null) {
            // -1 marks "no audio service on this track". In that case only the state is stored.
            // Otherwise the service's current position is saved together with the state.
            int progress = -1;
            if (isPlayingCurrent()) {
                progress = audioService.getCurrentPosition();
            }
            if (progress == -1) {
                cacheService.setState(fromUri, cacheState);
            }
            else {
                cacheService.setPosition(fromUri, progress, cacheState);
            }
        }
    }

    private void restoreProgress(String fromUri) {
        if (cacheService != null) {
            int progress = cacheService.getPosition(fromUri);
            // Only a positive stored position is applied; zero leaves the bar and label as they
            // are.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Blinking starts only once the time label has been looked up, and the label is forced visible
     * as it starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * -1 means resolve from the toolbar theme: the theme's text color is used when the attribute
     * exists, otherwise tintColor keeps its previous value. The tint then colors the play and
     * pause icons and the time, status, track and date labels.
     */
    private void applyTint(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }

        // SRC_IN keeps the icon's shape and replaces its colors with the tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView autoColorView = (TextView) findViewById(R.id.time_current);
        if (autoColorView != null) autoColorView.setTextColor(tintColor);

        autoColorView = (TextView) findViewById(R.id.status_text);
        if (autoColorView != null) autoColorView.setTextColor(tintColor);

        autoColorView = (TextView) findViewById(R.id.time_total);
        if (autoColorView != null) autoColorView.setTextColor(tintColor);

        autoColorView = (TextView) findViewById(R.id.track_text);
        if (autoColorView != null) autoColorView.setTextColor(tintColor);

        autoColorView = (TextView) findViewById(R.id.date_text);
        if (autoColorView != null) autoColorView.setTextColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics type string for the play events logged from this screen.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16239_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Makes index the displayed track when the playlist has an item there, fills title, track
     * number, date and description, then refreshes cache status, download bar, saved position,
     * duration, menus and player state, and logs a "Show Track" event; an index without an item
     * changes nothing.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            // select the track
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;

                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    date = item.date;
                    Date dt = DateParser.parse(date);
                    Date currentDate = new Date();
                    if (dt != null) {
                        // A parsed date becomes a relative span at minute granularity; an
                        // unparseable date is shown as its raw string.
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView autoColorView = (TextView)findViewById(R.id.track_text);
                int trackNumber = trackIndex;
                if (trackNumber != -1 && playlist != null) {
                    if (null != autoColorView) {
                        // Example: index 2 in a 5-item playlist shows the x_of_y string with 3 and
                        // 5.
                        autoColorView.setText(getString(R.string.x_of_y, trackNumber + 1, playlist.size()));
                        autoColorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != autoColorView) {
                        autoColorView.setVisibility(View.GONE);
                    }
                }

                autoColorView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (null != autoColorView) {
                        autoColorView.setText(date);
                        autoColorView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != autoColorView) {
                        autoColorView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description == null) {
                        // A missing description falls back to the no_description string.
                        description = getString(R.string.no_description);
                    }

                    descriptionTextView.setText(description);
                }

                String artist = "";

                TextView headingView = (TextView)findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                autoColorView = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (autoColorView != null) {
                        autoColorView.setText(artist);
                        autoColorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (autoColorView != null) {
                        autoColorView.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);

                // hide download progress
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    // The download bar stays visible only while this item is downloading; progress
                    // broadcasts fill it in.
                    hideDownloadProgress();
                }

                // show saved progress
                restoreProgress(item.uri);

                // Duration is in seconds; times 1000 gives the milliseconds the seek bar and
                // TimeFormatter use. Example: 125 seconds sets a max of 125000.
                if (item.duration > 0) {
                    String totalTime = TimeFormatter.formatMillis(item.duration * 1000);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // update "go to track" menu item
                updateGotoTrackItem();

                // update menu items
                updateMenuItems();

                // sync with service
                syncWithService();

                // log an event
                getActivityTitleForAnalytics();
                // The event category includes the channel name looked up from podcastId.
                Analytics.track("Podcast (" + ChannelLookup.lookupName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /////////////////////////////////////////
    // Methods for updating UI display

    private void syncWithService() {
        // Applies the state read directly from the bound audio service, rather than from a
        // broadcast, after a track is shown; does nothing while unbound.
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            setPlayingState(playing);

            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();

                // Playing, Stopped and Preparing start the time label blinking, while Paused stops
                // it.
                startBlinking();

                // set cache state and progress
                String uri = getCurrentFile();
                // The cache's own state wins when it has one, such as STREAMING or DOWNLOADED;
                // otherwise PLAYING is shown.
                CacheState cacheState = resolveCacheState(uri, CacheState.PLAYING);
                setStatusState(cacheState);

            }
            else if (state == AudioService.PlayerState.Paused) {
                stopBlinking();
                setStatusState(CacheState.PAUSED);
            }
            else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();

                startBlinking();

                // set cache state and progress
                String uri = getCurrentFile();
                // Stopped falls back to STOPPED, which setStatusState renders as a blank line
                // unless the cache holds another state.
                CacheState cacheState = resolveCacheState(uri, CacheState.STOPPED);
                setStatusState(cacheState);
            }
            else if (state == AudioService.PlayerState.Preparing) {
                startBlinking();

                // show "buffering" status if track is not cached
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null &&
                            currentItem.isDownloadable() &&
                            (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                        // "Buffering" is shown only for downloadable items that aren't cached.
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Updates buttons, seek bar, blinking and status for a state broadcast that
     * AudioServiceReceiver has already matched to the displayed track.
     */
    private void onPlayerStateChanged(AudioService.PlayerState state) {
        setPlayingState(state == AudioService.PlayerState.Playing);
        if (state == AudioService.PlayerState.Playing) {
            // Only the Playing branch refreshes the seek bar, and that refresh also restarts
            // position polling.
            updateSeekBar();

            startBlinking();

            // set cache state and progress
            String uri = getCurrentFile();
            CacheState cacheState = resolveCacheState(uri, CacheState.PLAYING);
            setStatusState(cacheState);
        }
        else if (state == AudioService.PlayerState.Paused) {
            stopBlinking();
            setStatusState(CacheState.PAUSED);
        } else if (state == AudioService.PlayerState.Stopped) {
            // Stopped clears the displayed progress; the position stored in the cache is kept.
            resetProgress();

            startBlinking();

            // set cache state and progress
            String uri = getCurrentFile();
            CacheState cacheState = resolveCacheState(uri, CacheState.STOPPED);
            setStatusState(cacheState);
        }
        else if (state == AudioService.PlayerState.Preparing) {
            startBlinking();

            // show "buffering" status if track is not cached
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null &&
                        currentItem.isDownloadable() &&
                        (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                    showStatus(getString(R.string.buffering));
                }
            }
        }
    }
}
