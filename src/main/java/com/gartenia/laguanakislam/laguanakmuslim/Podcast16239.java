package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast16239 extends AndromoActivity implements View.OnClickListener, ItemEventListener.EpisodeOpenListener, ItemEventListener.ContextMenuListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.CacheAdapterListener {
    /**
     * Static, so one NavigationHelper serves every instance of this screen; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Static switch read by onCreateItemContextMenu; when false, the download and
     * download-and-play entries are left out while cancel, stream and the playback entries are
     * still offered.
     */
    private static boolean cacheActionsEnabled = true;
    /**
     * Last text shown through setStatusText; saved under "StatusText" and put back into the title
     * view by onCreate after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioBindRequested is set before bindService returns, so a second onStart or playTrack does
     * not bind again while the connection is pending; onStop unbinds when either flag is set,
     * since a pending bind must be unbound too, and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair as audioBound/audioBindRequested, for the cache service: cacheServiceStarting
     * covers the time between bindService and onServiceConnected, and onStop clears both after
     * unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every startCacheRefresh call; the field keeps only the most recent task, and
     * that is the one onStop cancels.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * True when the track resource arrays describe a list the playlist manager has to expand; then
     * the list is loaded from and saved to "Podcast16239_playlist.json" instead of being built in
     * onCreate. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains the instance across a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
     * whichever of audioConnection and updatePlaylistView first sees both the playlist and the
     * service plays it and resets it, so it starts at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The list this screen shows; replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and may be swapped for the service's own instance on connect.
     */
    private Playlist playlist;
    private CacheSourceTask cachedTrackInfoTask;
    /**
     * -1 until onCreate looks it up; its name is the fallback share text when no track text can be
     * built.
     */
    int channelId = -1;
    /**
     * pendingPermissionType holds one of the MENU_GROUP_RINGTONE/NOTIFICATION_SOUND/ALARM_SOUND
     * ids, which also serve as the permission request code; both fields go back to -1 on every
     * finishing path (granted, denied, cancelled, or settings still not writable).
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Reused by setRepeatMode so repeated taps on the repeat indicator replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Feature switches for the context menu and toolbar: with ringtoneEnabled, notificationEnabled
     * and alarmEnabled false, their menu groups do nothing in onContextItemSelected; shareEnabled
     * adds the per-track share entry and shareActionEnabled keeps the toolbar share item.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false,
            alarmEnabled = false, shareEnabled = true, shareActionEnabled = true;
    private int toolbarColor;
    /**
     * The refresh item exists only when needsRefresh is true; a spinner requested before the menu
     * exists is remembered in refreshSpinning (saved as "StartProgressWhenActionReady") and
     * replayed by onCreateOptionsMenu.
     */
    private boolean needsRefresh;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread; the track-info paths use it to open and close dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Contents of the track-info dialog, filled by fillTrackInfo, read by onPrepareDialog, and
     * saved and restored so the dialog shows the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A uri compared by hasNewHtml: when a live stream's uri equals it, onPrepareDialog skips the
     * stream-info fetch and posts the fallback runnable. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is in play. It is saved
     * as a parcelable, and its presence makes onCreate treat the dialog as showing.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed, and nulled by startTrackInfo once a result arrives.
     */
    ActiveTask trackInfoTask;
    /**
     * True while the track-info dialog is up; onPrepareDialog fills the dialog only when it is
     * set, and the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    private int displayRotation = -1;
    private int activeColor = 0xDFFFFFFF, dimColor = 0xDFFFFFFF;

    /**
     * Used by savePlaybackState to read the first fully visible row and by restoreScrollPosition
     * to jump back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * On connect the service's playlist wins when it describes the same list, so index and player
     * state stay shared; an empty service is handed this screen's list; a service busy with a
     * different list is left alone. The cache refresh and any pending auto-play run only when both
     * a playlist and a service exist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioBound = true;
            refreshPlayerControls();
            // serviceRef.get() can yield null, and playlist may still be loading; in either case
            // only the controls and menu are refreshed and playback setup waits for
            // updatePlaylistView.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means later index moves in this screen and
                    // in the service act on the same object; the adapter is pointed at it too.
                    // refreshPlaylistViews always returns true, so setAutoPlay receives true.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(refreshPlaylistViews());
                        refreshPlaylistViews();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no list or an empty one: hand over this screen's list so
                    // transport commands refer to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(refreshPlaylistViews());
                }
                refreshPlaylistViews();
                startCacheRefresh();
                // A specific track from the intent takes priority over the generic "play from the
                // start" request; both are reset here so updatePlaylistView will not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item's visibility depends on audioService, so the menu is
            // rebuilt once the service arrives.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * True when the service is playing a list that isSamePlaylist matches; prev/next and
     * AudioServiceReceiver use it to decide between commanding the service and acting only on the
     * local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access is granted at install time, so the answer is always true
     * there and the settings screen is never opened.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out, and setAsRingtone then refuses only the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only or absent card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu built, the refresh item's action view is expanded at once and refreshSpinning
     * stays false; without it, refreshSpinning records the request so onCreateOptionsMenu can call
     * back here.
     */
    private void showRefreshSpinner() {
        boolean spinLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinLater = false;
        } else {
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    /**
     * Clears the deferred flag as well, so a spinner hidden before the menu exists is not replayed
     * later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 from the swatch callback leaves the earlier toolbarColor in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * The manager service takes the playlist from the static setLoadedPlaylist handoff, not from
     * the intent, so that call has to come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.SAVE", null,
                Podcast16239.this, Podcast16239_PlaylistManager.class);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16239_playlist.json");
        Podcast16239_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
     * PlaylistManagerReceiver expand from resources. onCreate passes 0 when track info was on
     * screen and one day otherwise, onRestart always one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.LOAD", null,
                Podcast16239.this, Podcast16239_PlaylistManager.class);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16239_playlist.json");
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local playlist, each only if present, then persists
     * its name; a null or empty message changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously and the result is not checked; the value is stored under
        // "REPEAT_MODE".
        SharedPreferences preferences = getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The menu paths pass null here, so only the repeat indicator button produces a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Copies the service's current track into a freshly loaded playlist when both describe the same list.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds the object this screen already had, the index copy
                // is skipped and only the player state is copied. A different service list that
                // does not match the new one returns early, so the service keeps playing its own
                // list.
                if (currentPlaylist != playlist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service's current index is trusted only when the item at that index in
                    // the new list is the item the service is actually playing. Otherwise the
                    // playing item is searched for in the new list, first as an object and then by
                    // its uri, and the result is -1 when nothing matches.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // Example: the service plays item X at index 3 of the old list and the
                    // reloaded list gains one episode at the top, so index 3 now holds another
                    // item; indexOf finds X at 4 and the new list's current index becomes 4. An
                    // index of -1 leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copied whenever the service has any playlist, so the context menu's
                // Stopped/Playing/Preparing checks see the service's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached even when the service had no playlist, which is how a freshly loaded list
            // becomes the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // No-op hooks; their return values are fixed.
    private static boolean refreshPlayerControls() {
        return false;
    }

    private static boolean refreshNowPlayingText() {
        return false;
    }

    private static boolean refreshPlaylistViews() {
        return true;
    }

    private static boolean refreshModeIndicators() {
        return false;
    }

    /**
     * Repeat mode given to each loaded or expanded playlist and used by the repeat button when no
     * playlist exists yet.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * False whenever the cache service is unbound or the name is null or empty; otherwise the
     * answer is whether the file exists on disk. Called from CacheRefreshTask's background thread.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * The view is looked up once and kept; onStop clears titleView and progressBar but not this
     * one.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * AsyncTask.execute queues the pass on the shared background executor; an earlier pass still
     * running is not cancelled here.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen is reachable, passing the fixed "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * The episode screen gets the index in the intent and the playlist through the static
     * setLoadedPlaylist handoff; AdManager opens it via IntentRunnable after the interstitial
     * step. Negative indices, such as an unresolved row, are ignored.
     */
    @Override
    public final void onEpisodeOpen(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast16239_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast16239_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentRunnable(this, intent));
    }


    /**
     * A web item that is not cached yet gets download, cancel and stream choices plus
     * pause/stop/rewind; an asset, a non-web item or a cached one gets play, pause, stop, rewind
     * and delete. Without a bound cache service only share is offered, and nothing at all for an
     * invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (audioItem != null && audioItem.hasWebUri() && !audioItem.isAsset()
                    && !audioCacheService.isCached(audioItem.uri)) {
                if (cacheActionsEnabled) {
                    // Download is offered unless the item is queued, downloading, already
                    // downloaded or playing. Example: state STREAMING passes this check, but
                    // download-and-play is then skipped, leaving only plain download.
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);
                        canDownload = cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, ORDER_ITEM,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(MENU_GROUP_DOWNLOAD, index, ORDER_ITEM,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the download is actually running, not while it is
                // merely QUEUED.
                if (audioCacheService != null
                        && audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, ORDER_ITEM,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);
                    canStream = cacheState != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(MENU_GROUP_STREAM, index, ORDER_ITEM,
                            R.string.audio_context_menu_stream);
                }

                // Current track means the service holds a list matching this one and the row is
                // that list's current index; playlist is non-null here because of the guard at the
                // top.
                boolean currentTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                if (currentTrack && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, index, ORDER_ITEM,
                            R.string.audio_context_menu_pause);
                }

                // Stop needs the current track to be playing or paused; rewind additionally needs
                // a service position above zero.
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, index, ORDER_ITEM,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, index, ORDER_ITEM,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(audioItem.uri) > 0) {
                    // For a track that is not current, rewind depends on the position the cache
                    // service saved for its uri.
                    menu.add(MENU_GROUP_REWIND, index, ORDER_ITEM,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the choices follow playlist.playerState, which syncWithService copied from
                // the service, instead of asking the service directly.
                boolean currentTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                AudioService.PlayerState playerState = playlist.playerState;

                // Play is offered for every row except the current track while it is Playing, so a
                // paused or stopped current track can be started again.
                if (!currentTrack || playerState != AudioService.PlayerState.Playing) {
                    menu.add(MENU_GROUP_PLAY, index, ORDER_ITEM,
                            R.string.audio_context_menu_play);
                }

                if (currentTrack) {
                    if (playerState == AudioService.PlayerState.Playing ||
                            playerState == AudioService.PlayerState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, index, ORDER_ITEM,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for the current track in every state except Stopped,
                    // including Preparing.
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(MENU_GROUP_STOP, index, ORDER_ITEM,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, index, ORDER_ITEM,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(audioItem.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, index, ORDER_ITEM,
                            R.string.audio_context_menu_rewind);
                }

                // Delete applies only to items the cache service reports as cached.
                if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(MENU_GROUP_DELETE, index, ORDER_ITEM,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Every menu item uses ORDER_ITEM, so entries appear in the order added and share comes
        // last.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, ORDER_ITEM,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds "title (album, artist, date) uri", dropping empty parts and the parentheses when all
     * three are empty, and wraps the result in R.string.listening_to. Example: title "Ep 5", no
     * album, artist "Host", date set gives "Ep 5 (Host, <short date>) <uri>". Dates go through
     * DateParser and are formatted with an abbreviated month.
     */
    private String buildShareText(AudioItem audioItem) {
        String listeningTo = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            listeningTo = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String publishDate = audioItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasPublishDate = publishDate != null && publishDate.length() > 0;

            if (hasAlbum || hasArtist || hasPublishDate) {
                listeningTo += " (";

                if (hasAlbum) {
                    listeningTo += album;
                    if (hasArtist) {
                        listeningTo += ", " + artist;
                    }
                    if (hasPublishDate) {
                        Date date = DateParser.parse(publishDate);
                        listeningTo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasArtist) {
                    listeningTo += artist;
                    if (hasPublishDate) {
                        Date date = DateParser.parse(publishDate);
                        listeningTo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasPublishDate) {
                    Date date = DateParser.parse(publishDate);
                    listeningTo += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }

                listeningTo += ")";
            }

            if (listeningTo.length() > 0) {
                listeningTo += " ";
            }

            listeningTo += audioItem.uri;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // Without a title only the uri is shared; with neither, an empty string goes into the
            // format string.
            listeningTo = audioItem.uri;
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Context entries carry the track index as their item id and the action as their group id, so
     * one handler serves every row; an item id of -1 is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemPosition = item.getItemId();
        if (selectedItemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItemPosition);
                    if (audioItem != null) {
                        // Storing the item before showDialog matters: onPrepareDialog for the
                        // progress dialog reads pendingTrack to decide which fetch task to start.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The three sound cases share one chain: open the write-settings screen if needed,
            // then ask for storage permission, then setAsRingtone. All do nothing unless their
            // feature flag is set.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_RINGTONE, selectedItemPosition);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, selectedItemPosition);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, selectedItemPosition);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, selectedItemPosition);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_ALARM_SOUND, selectedItemPosition);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, selectedItemPosition);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            String listeningTo = buildShareText(audioItem);

                            // Falls back to the channel name when the built text is empty.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        ChannelLookup.lookupName(this, channelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItemPosition);
                    if (audioItem != null && audioItem.hasWebUri() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per call keeps PendingIntents for different tracks
                        // distinct, since PendingIntent matching ignores extras and would
                        // otherwise hand back one shared intent.
                        int requestCode = PendingIdGenerator.next();
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist,
                                selectedItemPosition, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            // A bound service is called directly; otherwise the same request goes
                            // out as a DOWNLOAD intent carrying uri, autoplay flag and the
                            // PendingIntent to fire when done. Live streams and non-web items are
                            // skipped.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.track("Podcast", "Play", "Podcast16239");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItemPosition);
                    if (audioItem != null && audioItem.hasWebUri() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; no intent fallback is sent.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedItemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and play both go through playTrack; playTrack itself chooses nothing between
            // streaming and cached playback.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(selectedItemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Play", "Podcast16239");
                break;

            // Only the current track of the list the service is playing can be paused or stopped
            // from its row; the command goes out as an intent with the service's own action
            // string.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedItemPosition)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedItemPosition)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinding the current track seeks the service to 0 and clears the cached position;
            // any other track only gets its cached position set to 0, which playTrack later sends
            // as SEEK_TO. Rows are redrawn because they reflect positions.
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedItemPosition);
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(selectedItemPosition), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(selectedItemPosition), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound service, or as a DELETE intent when unbound; the DELETED
            // broadcast later shows a toast if the uri belongs to this list.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItemPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending request first, because the permission result arrives later in
     * onRequestPermissionsResult. Already granted: act now and clear. Otherwise show a rationale
     * dialog when the system asks for one, or request at once; type is the request code, so the
     * result switch can map it back to a ringtone type.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending type, equal to
                                        // type here.
                                        ActivityCompat.requestPermissions(Podcast16239.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; any other type does nothing but
            // still clears the pending fields.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package; onActivityResult picks up
     * REQUEST_WRITE_SETTINGS_PERMISSION and continues with the storage-permission step if access
     * was granted there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gartenia.laguanakislam.laguanakmuslim"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * dismissing by back or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1-3 are the sound menu groups; an empty grantResults, as when the request is
     * interrupted, counts as not granted. The pending fields are cleared for every code, including
     * ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The settings screen returns no useful result code, so access is checked again; if still
     * missing, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Re-enters the chain at the storage-permission step with the type and track saved
                // before the settings screen opened.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service for the ringtone type only. Each failure shows a long toast; success hands the
     * item, playlist folder and type to SetRingtoneService, whose answer arrives as a RINGTONE_SET
     * or ERROR broadcast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager ones;
     * setAsRingtone calls it only with those.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Moves the local current index first, so the row highlight changes even when playback cannot
     * start. The item comes from the adapter; with no adapter item or no service, nothing is sent
     * to the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", index);
            // A saved cache position of 0 or more becomes SEEK_TO, so a track resumes where it was
            // left; a negative value means none is stored.
            if (audioCacheService != null) {
                int startingPosition = audioCacheService.getPosition(audioItem.uri);
                if (startingPosition >= 0) {
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", startingPosition);
                }
            }
            startService(intent);
            // Forces setStatusText to look the title view up again.
            titleView = null;
            // The play intent also serves as the bind intent when no connection exists yet;
            // audioConnection then runs its normal connect handling.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view == null ? View.NO_ID : view.getId();
        // Play sends the list's current index, or 0 when there is no list, together with player
        // type 2, after handing the list to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast16239.this, audioService.getClass());
                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Play", "Podcast16239");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Podcast16239.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Podcast16239.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev/next go to the service; otherwise only the
            // local index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Podcast16239.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast16239.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Podcast16239.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.TriggerType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast16239.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            String toastMessage;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Share becomes an always-visible action with its icon; refresh is kept only when the list is
     * expandable, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Options this method handles set handledOption; everything else, including the shuffle items,
     * falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOption = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // The episode screen opens only when the service plays this list and a current index
            // is set, the same rule onPrepareOptionsMenu uses for visibility; otherwise a
            // no-current-track toast is shown.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1) {
                        intent = new Intent(Podcast16239.this, Podcast16239_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast16239_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(Podcast16239.this, R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    startActivity(intent);
                }
                handledOption = true;
                break;

            // Saves scroll position and state first, then re-expands the list from the resource
            // arrays; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Refresh", "Podcast16239");
                handledOption = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledOption = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledOption = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledOption = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handledOption = true;
                break;

            case R.id.share: {
                String content = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the current item's uri; without an active track the local current item
                // is used, and the channel name is the last fallback.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        content = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (content.length() == 0) {
                    content = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                handledOption = true;
            }
            break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handledOption = true;
                break;
        }

        if (!handledOption) {
            handledOption = super.onOptionsItemSelected(item);
        }

        return handledOption;
    }

    /**
     * Keeps goto_current_track visible exactly when its handler would open a screen instead of
     * showing the toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean showItem = false;

            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                showItem = playingThisPlaylist && trackIndex != -1;
            }

            gotoCurrent.setVisible(showItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Seeds the manager with an empty playlist carrying id, source, modes and episode class, then
     * passes the resource array ids to fill it. The id matches the one onCreate uses for the
     * non-expandable build.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast16239_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistId = "Podcast16239/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239_Episode";

        Podcast16239_PlaylistManager.setLoadedPlaylist(builder.build());

        // The four arrays are read by index together, so they must stay the same length and order.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast16239_track_files);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast16239_track_titles);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast16239_track_descriptions);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast16239_track_types);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16239_playlist.json");
        // Asks the manager to write the expanded list to the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shown after startService; the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    /**
     * Scroll row, player state and current index are stored every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // On return from the background the list is refreshed according to the manager's last
            // status: EXPANDED re-expands, SAVED reloads the file with a one-day age limit, any
            // other status does nothing.
            PlaylistStatus playlistStatus = Podcast16239_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks the retained-instance case; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with what
     * the service is playing, and returns whether any record changed; onPostExecute redraws the
     * list only then. The raw AsyncTask types make the result an Object that holds a Boolean.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean downloadsChanged = false;
            // onStop cancels this task without waiting for it and then nulls the service fields,
            // so the pass works on its own references to both services.
            AudioService audioService = Podcast16239.this.audioService;
            AudioCacheService audioCacheService = Podcast16239.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Both flags come from NetworkPolicy.isAllowed(); when it is false, every
                // downloaded record is treated as missing and queued items are not started.
                boolean hasMedia = NetworkPolicy.isAllowed();
                boolean downloadAllowed = NetworkPolicy.isAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, a placeholder item is compared instead of the
                    // service's item.
                    AudioItem nowPlayingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    // isCancelled is checked on every track so cancellation in onStop stops the
                    // loop at the next item.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);

                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);

                                // A record flagged downloaded whose file is gone loses the flag; a
                                // record in DOWNLOADED state without the flag gains it if the file
                                // exists, or falls back to NONE if it does not. Both count as a
                                // change.
                                if (cacheItem.downloaded) {
                                    boolean isActuallyCached = hasMedia && isCachedFilePresent(cacheItem.fileName);
                                    if (!isActuallyCached) {
                                        audioCacheService.setDownloaded(audioUri, false);
                                        downloadsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isActuallyCached = hasMedia && isCachedFilePresent(cacheItem.fileName);
                                    if (isActuallyCached) {
                                        audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    downloadsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed back to the download queue; PLAYING or
                                // STREAMING marks left on items that are no longer playing become
                                // STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.hasWebUri() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isNowPlayingItem)) {
                                    audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    downloadsChanged = true;
                                }
                            }

                            // The now-playing item is marked STREAMING, PLAYING or PAUSED from the
                            // service's state even when the cache holds no record for it; a
                            // stopped service sets no mark.
                            if (playingThisPlaylist && isNowPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    downloadsChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback marks are
                    // changed.
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.downloaded) {
                                    boolean isActuallyCached = hasMedia && isCachedFilePresent(cacheItem.fileName);
                                    if (!isActuallyCached) {
                                        audioCacheService.setDownloaded(audioUri, false);
                                        downloadsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isActuallyCached = hasMedia && isCachedFilePresent(cacheItem.fileName);
                                    if (isActuallyCached) {
                                        audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }

            return downloadsChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the pass reported a change and the list view still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean downloadsChanged = (Boolean) result;
            if (!isCancelled() && downloadsChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service plays this list:
     * state changes redraw rows, position changes move the seek bar and time text, and errors
     * appear in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
                intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar the refresh hook is called instead; the position extra defaults
                // to 0.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    refreshPlayerControls();
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlayingText();
            } else if (!"com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState, then looks up the track_title view once and reuses
     * it until titleView is cleared.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Group ids for context entries; 1 to 3 also serve as permission request codes, so every id
     * here must stay distinct and differ from REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * One order value for all entries, so the menu keeps the order in which items are added.
     */
    private static final int ORDER_ITEM = 0;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    protected RecyclerView recyclerView;
    private TextView currentTimeView;

    private SeekBar progressBar;

    /**
     * Each run flips the current-time view between visible and invisible; nothing happens until
     * that view has been looked up.
     */
    private BlinkTimer toggleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView titleView;

    /**
     * The caller supplies the request code, which must differ per pending intent for the reason
     * given in the download-and-play case; flags are 0.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY command addressed to AudioService with track index, player type 2, playlist id
     * when known, the manager's prefix and an optional title. It also carries a PendingIntent that
     * starts the manager's load of "Podcast16239_playlist.json".
     */
    private static Intent createPlayIntent(
            Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast16239_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TITLE", trackTitle);
        }

        // A second fresh id keeps this load PendingIntent apart from every other one the screen
        // creates.
        Intent playlistLoadIntent =
                Podcast16239_PlaylistManager.createLoadIntent(context, "Podcast16239_playlist.json");
        PendingIntent playlistPendingIntent = PendingIntent.getService(
                context,
                PendingIdGenerator.next(),
                playlistLoadIntent,
                0);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

        return intent;
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the playlist and, when bound,
     * the cache source; then it restores the saved scroll row and handles pending auto-play.
     * Without a list view it returns before any of this.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast16239));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Start a pending auto-play once both the playlist and the audio service are available.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or paused
                // on a different list. A session paused on this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track and no pending request the method returns here and autoPlayPending
                // stays as it was.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base onCreate calls the setContentView override, so the list view exists before lookups.
     * State restore comes before the playlist decision because maxAgeMillis depends on it; then
     * the list is loaded, built from resources, or left to a load already running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16239_activity_title);

        // setHasFixedSize tells the list view that adapter changes do not alter its own size, so
        // it can skip full relayouts.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (channelId == -1) {
            channelId = ChannelLookup.lookupId(this);
        }

        // Records whether track info was on screen; a pending fetch counts as showing.
        boolean oldShowingTrackInfo = false;
        if (savedInstanceState != null) {
            oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = oldShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                oldShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index passed in the launching intent is played once a playlist and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, a second request is not started; the
        // result arrives through the receiver registered in onStart.
        if (!Podcast16239_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast16239_track_types,
                    R.array.Podcast16239_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 0 instead of one day when track info was open before recreation.
                long maxAgeMillis = showingTrackInfo || oldShowingTrackInfo ?
                        0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Fixed lists are built here and shown at once; the service is usually not bound
                // yet, so any auto-play waits for audioConnection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast16239/podcast_playlist_4";
                Playlist.PlaylistBuilder arrayBuilder = builder.fromResources(this,
                        R.array.Podcast16239_track_files,
                        R.array.Podcast16239_track_titles,
                        R.array.Podcast16239_track_descriptions,
                        R.array.Podcast16239_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.MANUAL;
                arrayBuilder.shuffleMode = getShuffleMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.className = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16239_Episode";
                playlist = arrayBuilder.build();

                updatePlaylistView();
            }
        } else {
            // A fresh launch recomputes the expandable flags; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16239_track_types,
                        R.array.Podcast16239_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Podcast16239_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Cancels the running info fetch with interruption and drops the pending track and service
     * reference; unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16239_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On connect the service is pointed at the shared "audio_cache.dat" and this screen's
     * "Podcast16239_cache.dat", the adapter gets it as its cache source so rows can show download
     * states, and a refresh pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Podcast16239_cache.dat");
            refreshPlaylistViews();

            // Auto-play is enabled on the audio service only when it is playing this list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheRefresh();
        }

        // The adapter loses its cache source; the audioCacheService field itself is cleared only
        // by onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cachedTrackInfoTask = null;
            refreshPlaylistViews();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Runs on the seek bar's queue: each run shows the service position and, while playing,
     * schedules itself again 1000 ms later, so updates stop once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then shows "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                refreshPlayerControls();
            }
        }
    };

    /**
     * The first fully visible row is stored in this activity's private preferences with the player
     * state name and current index; NO_POSITION, for example on an empty list, becomes row 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Keys written here are read back by onCreate under the same names, including "LastBad7Html";
     * the track-info scroll offset is captured only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play-mode preference is read again on every start, so changes made on the
        // preferences screen apply when returning.
        playMode = PodcastPreferences.getPlayMode(this);

        // The bind carries player type 2 in a START intent; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null,
                    Podcast16239.this, AudioService.class);
            serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;

            Intent cacheIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads continue in the background.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            // Already bound or binding: the cache file names are set again when the service is
            // available.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.setSharedCacheFile("audio_cache.dat");
                audioCacheService.setCacheFile("Podcast16239_cache.dat");
            }
        }

        // Receivers are registered through LocalBroadcastManager, so they get only broadcasts sent
        // inside this process; each is registered once and removed in onStop.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Tears down in a fixed order: save the list, cancel the refresh pass, unbind the audio
     * service, detach the cache source from the adapter, unbind the cache service, then unregister
     * receivers and drop view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Podcast16239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache source before the cache service is unbound and the field
        // nulled.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        AudioCacheService.detach(this, audioCacheService);
        // A bind still pending is unbound as well; clearing both flags lets the next onStart bind
        // again.
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so setStatusText looks them up again; the spinner is hidden
        // and its deferred flag cleared.
        titleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list becomes the current playlist, an
     * unavailable saved list triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service with the previous list:
                // true when the service has no list or one matching the list being replaced.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast16239_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast16239.this.playlist = loadedPlaylist;
                    // Repeat mode is reset to the default and shuffle taken from getShuffleMode,
                    // whatever the file stored.
                    Podcast16239.this.playlist.repeatMode = repeatMode;
                    Podcast16239.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Podcast16239.this.playlist);
                    updatePlaylistView();
                    // The loaded list is written back at once so the file reflects it.
                    savePlaylist();

                    // Handed to the service even when syncWithService returned early for a
                    // different list, as long as the test above matched.
                    if (playing) {
                        audioService.setPlaylist(Podcast16239.this.playlist);
                        audioService.playerType = 2;
                    }
                    refreshModeIndicators();
                    refreshPlayerControls();
                    refreshPlaylistViews();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast16239_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Podcast16239.this.playlist = loadedPlaylist;
                    Podcast16239.this.playlist.repeatMode = repeatMode;
                    Podcast16239.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Podcast16239.this.playlist);
                    updatePlaylistView();

                    if (playing) {
                        audioService.setPlaylist(Podcast16239.this.playlist);
                        audioService.playerType = 2;
                    }
                    refreshPlaylistViews();
                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not a playlist was delivered, so the spinner never stays after
                // an expansion finishes.
                hideRefreshSpinner();
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException unless the status extra is exactly
                    // the name of a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service: status changes redraw, a deleted file that
     * belongs to this list shows a toast, a reloaded cache file used here starts a new refresh
     * pass, and errors with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaylistViews();
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(audioUri);
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri is in this list, so deletions for
                // other screens stay silent.
                String audioUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(audioUri);
                        if (index != -1) {
                            Toast.makeText(Podcast16239.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen uses trigger a refresh pass and redraw.
                String filename = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast16239_cache.dat")) {
                        startCacheRefresh();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast16239.this, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Managed dialogs: DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields, and DIALOG_GETTING_TRACK_INFO
     * is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast16239.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch with interruption, clears the pending track and
                // removes the dialog so the next showDialog creates it fresh; with no task
                // running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every show. For DIALOG_TRACK_INFO it fills the text and hides empty sections; for
     * DIALOG_GETTING_TRACK_INFO it starts the matching fetch task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Empty or missing titles show the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each have a heading, a rule
                // line and a text view that are shown together when the value is non-empty and all
                // set GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the scroll view knows
                        // its content height; trackInfoScrollY is 0 for a new track and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }

                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams whose uri differs from lastBadHtml get a stream-info fetch; a uri
                // equal to it goes straight to the fallback runnable, posted so it runs after this
                // show completes.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new Podcast16239TrackFetchListener(this, track));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    handler.post(new Podcast16239FallbackRunnable(this, track));
                    return;
                }

                pendingTrack = track;
                MetadataCallback fileListener = new Podcast16239MetadataCallback(this, track);
                // Assets are opened from the app's asset folder through a file descriptor; any
                // other item is read through CacheTask by uri.
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = track.uri;
                        String audioFolder = playlist.folder;
                        // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with a
                        // null or empty folder, "ep1.mp3" is opened.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                CacheTask cacheTask = new CacheTask(fileListener);
                trackInfoTask = cacheTask;
                cacheTask.execute(new String[]{track.uri});
                return;
            }
            // No pending track, for example after cancellation, so the progress dialog is closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which is what sends a stream to the
     * fallback instead of a fetch.
     */
    private boolean hasNewHtml(String audioUri) {
        return audioUri != null && !audioUri.equals(lastBadHtml);
    }

    /**
     * With real stream info, the title becomes the track title, two line separators and the
     * current song title, and the status text lists online or offline, current and unique
     * listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
     * cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem track, ShoutcastInfo result) {
        String shoutcast;
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance
        // counts as no info.
        if (result != null && result != ShoutcastInfo.empty()) {
            String crlf = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + crlf + crlf + result.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // Status other than 0 reads as online.
            shoutcast =
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            crlf +
                            getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) +
                            crlf +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            crlf +
                            getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            crlf +
                            getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Entry point for the fetch callbacks: task state is cleared at once, and the dialog swap is
     * posted so the progress dialog is removed before the info dialog is shown.
     */
    void startTrackInfo(final AudioItem track, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, result);
                    // A new track always opens at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The base class does not apply its custom window color to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
