/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services, one for audio and one for the download cache. onStart binds both services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them, so most
 * service work happens between those two calls. The playlist is either built at once from resource
 * arrays or loaded and expanded by a playlist manager service that reports back by broadcast; each
 * new list goes to the adapter and the audio service and is written to a file. A CacheRefreshTask
 * pass reconciles each row's cache state with the files on disk and with the service's current
 * track, then redraws the list. Long-press menus turn rows into download, stream, play, pause,
 * stop, rewind, delete and share actions, and a track info dialog fetches metadata in the
 * background.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.Manifest;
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

/**
 * Implements the click listener for the transport buttons and repeat indicator, plus the
 * episode-open, context-menu and adapter listener interfaces; refreshAdapter passes this activity
 * to PlaylistAdapter in three listener slots. The service calls, receivers and dialogs below all
 * work on fields of this one instance, so where a call falls in the onCreate, onStart, onStop,
 * onDestroy order decides which of those fields are set.
 */
public class Podcast16237 extends AndromoActivity implements android.view.View.OnClickListener, ItemEventListener.EpisodeOpenListener, ItemEventListener.ContextMenuListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.CacheAdapterListener
{
    /**
     * Context menu group ids. The item id of each menu entry is the playlist position, and the
     * group id picks the action in onContextItemSelected. The three ringtone ids are also used as
     * permission request codes by requestRingtonePermission and matched again in
     * onRequestPermissionsResult, so changing their values changes both paths together.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFY_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_WAKEUP_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP  = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Dialog ids passed through showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_INFO is
     * the progress dialog whose onPrepareDialog starts the metadata fetch; DIALOG_TRACK_INFO
     * displays the fetched fields. Any other id falls to the parent.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettings;
     * onActivityResult uses it to resume the pending ringtone request. Its value differs from the
     * three ringtone group ids, which serve as permission request codes.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so it applies to every instance. When false, onCreateItemContextMenu leaves out both
     * download entries but still offers cancel, stream and the playback entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Minus one means not looked up yet. onCreate fills it once per instance, and both share paths
     * hand it to ChannelLookup.lookupName when no other share text is available.
     */
    int channelId = -1;

    /** The background task that starts queued downloads and checks the cache state for playlist items. */
    private CacheRefreshTask cacheRefreshTask;
    /** Task that checks and updates the cache state for playlist items off the UI thread. */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs one reconciliation pass over every playlist item: cached entries whose pin flag
         * disagrees with the file on disk are corrected, queued downloads are started, stale
         * playing marks are set back to STOPPED, and the service's current item is marked as
         * playing, streaming or paused. Returns true only when a pin or state call ran, which
         * tells onPostExecute to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // onStop cancels this task without waiting for it and then clears the service fields,
            // so the pass works on its own references to both services.
            AudioService audioService = Podcast16237.this.audioService;
            AudioCacheService audioCacheService = Podcast16237.this.audioCacheService;
            // True whenever any setDownloaded or setState call ran. onPostExecute redraws the list only
            // when this is true.
            boolean result = false;

            // Both the playlist and the cache service are needed; with either one missing the pass
            // does nothing and returns false, so no redraw happens.
            if (playlist != null && audioCacheService != null)
            {
                // Both flags come from separate calls to NetworkPolicy.isAllowed. When
                // cacheAllowed is false the checks below treat every cached file as missing:
                // pinned items are unpinned and unpinned DOWNLOADED items drop to NONE.
                boolean cacheAllowed = NetworkPolicy.isAllowed();
                boolean downloadAllowed = NetworkPolicy.isAllowed();
                AudioItem currentItem;
                String uri;
                CacheItem cacheItem;

                // Stays false when the audio service is absent. When true the service is playing
                // this same playlist, so its current item can be matched against the rows.
                boolean playingSameList = false;
                if (audioService != null)
                {
                    playingSameList = playlist.matches(audioService.getPlaylist());
                    // For a different list the current item becomes AudioItem.empty(); the
                    // play-state block further down also requires playingSameList, so in that case
                    // no row is marked as playing.
                    currentItem = playingSameList ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        // Checked once per item so that the cancel(true) from onStop ends the pass
                        // between items; rows already updated keep their new state.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Only items the cache service knows get the pin, queue and
                            // stale-state checks. The current-item block after this one sits
                            // outside this test, so the current row gets a play state even when it
                            // has no cache entry.
                            if (audioCacheService.contains(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);

                                // Unpin items whose file no longer exists. Pin downloaded items whose file exists.
                                if (cacheItem.downloaded)
                                {
                                    // Example: a pinned item whose file was removed from disk
                                    // fails cachedFileExists, so it is unpinned and result becomes
                                    // true. A pinned item whose file still exists is left alone
                                    // and does not set result.
                                    if (!(cacheAllowed && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned item in state DOWNLOADED is pinned when its file
                                    // exists and reset to NONE when it does not. Either outcome
                                    // sets result, because a call was made in both cases.
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state is taken from the cacheItem object fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                // Starting a download does not set result.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // If this is not the item being played, set it back to a stopped state.
                                    if (!playingSameList || !sameItem)
                                    {
                                        // Example: row 3 shows PLAYING but the service's current
                                        // item is row 5, so row 3 is set to STOPPED. When the
                                        // service plays another list, every PLAYING or STREAMING
                                        // row reaching this check is set to STOPPED.
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Check to see if the item is current and is playing or paused.
                            // Playing items will have state set to PLAYING or STREAMING.
                            // Paused items will have state set to PAUSED.
                            if (sameItem && playingSameList)
                            {
                                if (audioService.isPlaying())
                                {
                                    // isPlaying takes priority over isPaused; when neither holds,
                                    // the current row keeps whatever state it had. STREAMING or
                                    // PLAYING is chosen by audioService.isStreaming().
                                    audioCacheService.setState(uri, audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the pinned and downloaded states are checked.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;

                            // Same pin and unpin rule as the branch with the service; in this
                            // branch queued items are not started and play states are not changed.
                            if (audioCacheService.contains(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);

                                // Unpin items whose file no longer exists. Pin downloaded items whose file exists.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheAllowed && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null && audioCacheService == null)
            {
            }
            return result;
        }

        /**
         * Nothing to undo on cancel: the pass writes to the cache service as it goes, and a
         * cancelled AsyncTask is routed here instead of to onPostExecute.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The isCancelled check is a second guard beside AsyncTask's own routing of cancelled
            // tasks. A changed pass redraws every row with notifyDataSetChanged, since the pass
            // does not record which rows changed.
            if (!isCancelled() && result)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Taken once in onCreate; every register call in onStart and every unregister call in onStop
     * goes through this instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     * onSaveInstanceState reads the scroll offset from its scroll view while the dialog is
     * showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. Saved in onSaveInstanceState, restored in
     * onCreate, applied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfo or by the metadata callback, saved into
     * the bundle and restored in onCreate, so onPrepareDialog can refill the dialog after the
     * activity is recreated. A null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Set before showDialog(DIALOG_GET_INFO), cleared when
     * the result arrives, on cancel and in onDestroy; when it comes back non-null from the bundle,
     * onCreate counts track info as active.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelled with cancel(true) when the progress dialog is cancelled
     * and in onDestroy.
     */
    ActiveTask currentInfoTask;
    /**
     * Url of the last stream whose info fetch failed, written by onFetchError and read by
     * isNewHtml. While it matches, asking for that stream's info again skips the network fetch and
     * shows the playlist entry alone. Saved in the bundle under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; its OK button and its cancel listener set it false.
     * onCreate uses it to choose the maximum age passed to startPlaylistLoad.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * carried through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item while the menu shows it, otherwise null. startRefreshAnimation and
     * stopRefreshAnimation act on the item only when this is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh item existed;
     * onCreateOptionsMenu then starts it. Saved in the bundle under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers only the null ones, and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected. onStop unbinds but leaves this field set; only
     * onDestroy clears it, so code running between onStop and onDestroy can still reach the old
     * instance.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true only once the connection arrives, while audioBindRequested
     * turns true as soon as bindService is called; onStop unbinds when either one is set and
     * clears both.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * The same pair of flags for the cache service. Unlike audioService, audioCacheService is
     * cleared in onStop after unbinding.
     */
    private boolean audioCacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * autoPlayTrack comes from the AutoPlayTrack launch extra, with -1 meaning none.
     * onServiceConnected or refreshAdapter plays it once the service and playlist are both
     * available and then resets it. autoPlayPending asks for track 0 in the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it with the key
     * material.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set true when the instance is retained across a configuration change and back to false in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * shareContextEnabled gates the share entry in the row menu and its handler;
     * shareOptionEnabled decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    private SeekBar seekBar;
    /**
     * Found by id on first use in progressUpdater and in the position broadcast handler, then
     * reused.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setStatusText; cleared in onStop and in playTrack so the next status text
     * looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Last status message shown in the title view; saved in the bundle and shown again from
     * onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSourceTask infoTask;
    /**
     * Visibility flag that the blinker flips on every tick.
     */
    private boolean blinkVisible = false;

    /** Timer that blinks the current time view. */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                // Each tick shows or hides the time view from blinkVisible and then flips the
                // flag, so the view alternates between the two. Ticks do nothing until
                // currentTimeView has been found.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * one second later while the service reports playing. Once playback stops the chain ends, and
     * it resumes only when something posts the runnable again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means no position is available: the bar is given -1 and the
                // label shows 0:00 instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText("0:00");
                }
                // If we are currently playing, then update the progress counter.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L /* 1 second */);
            }
        }
    };

    /** A handler for marshaling work onto the UI thread. */
    private final Handler handler = new Handler();
    /**
     * A single toast reused by setRepeatMode, so quick repeated taps replace its text rather than
     * stacking toasts.
     */
    private Toast statusToast = null;
    /** The playlist to be displayed by this activity. */
    private Playlist playlist;
    /**
     * Default play mode; onStart overwrites it from PodcastPreferences on every start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private int activeColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * Flags that must be true before the ringtone, notification sound or alarm sound choices in
     * onContextItemSelected do anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The group id and playlist position of a ringtone request that is waiting on the
     * write-settings screen, a rationale dialog or a permission answer. Minus one means none; each
     * end of the flow, granted or refused, resets both fields.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    // The display rotation when the activity was created.
    private int lastRotation = -1;

    /**
     * Names of possible parent activity classes, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared NavigationHelper with the key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The type and title reported to analytics for this screen; the title comes from the same
     * string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast16237_activity_title);
    }

    /**
     *  Connection for communicating with the audio service. This is used to bind to the service
     *   instance in order to make calls directly into the instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called once the audio service bind completes. It adopts or hands over the playlist,
        // starts a cache refresh pass, runs any pending auto play and refreshes the options menu.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to LocalBinder and the instance is read from serviceRef; a null
            // result skips the playlist work below but still sets audioServiceBound.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                // If the service has no playlist, give it ours. If it holds a matching playlist,
                // use the service's instance.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service holds an empty list, so it takes ours, with player type 2
                // and auto play on. If it already holds a matching list, the activity adopts the
                // service's instance and hands it to the adapter, so both share one current index
                // and player state. If it plays some other list, neither side changes.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    // recyclerView is already set here, since onCreate assigns it before onStart
                    // starts any bind.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                }
                // Start a refresh of the cache state.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                {
                    cacheRefreshTask.execute();
                }

                // Example: launched with AutoPlayTrack 3, playTrack(3) runs now and both auto play
                // fields are cleared so refreshAdapter does not start the track a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag changes; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    /**
     *  Connection for communicating with the audio cache service. This is used to bind to the service
     *   instance in order to make calls directly into the instance.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // Called once the cache service bind completes. It names the cache files, gives the
        // adapter its cache source and starts a refresh pass. Each new pass replaces the
        // cacheRefreshTask field, so onStop can cancel only the latest one.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            audioCacheBound = true;

            // The shared file and this screen's own file; the LOADED handler in
            // AudioCacheServiceReceiver compares against these exact names, and onStart sets them
            // again when the service is already bound.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Podcast16237_cache.dat");

            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }

            // The adapter exists only after refreshAdapter has run, that is after a playlist was
            // built; if it is still missing, refreshAdapter supplies the cache source later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }
            // Start a refresh of the cache state.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
            {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The adapter's cache source is cleared so rows stop asking the service; the
            // audioCacheService field itself stays set until onStop.
            audioCacheBound = false;
            infoTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    // ****************************************************************************************
    // * Audio service broadcast receiver
    // * Handles receiving broadcast messages from the audio service.
    // ****************************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service plays this activity's playlist, so
         * playback started from another screen does not touch this list, seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from the audio service if we are not playing the current playlist
            if (!isPlayingCurrentPlaylist()) return;

            // A state change redraws every row so the play, pause and stop marks follow the
            // service.
            if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
                intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only update this if the seekBar object exists.
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when it is missing. The time label is found
                    // on first use and then reused.
                    int position = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title view text and is kept in statusText so it
                // survives recreation.
                String message = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                if (message != null) setStatusText(message);
            }
        }
    }

    // ****************************************************************************************
    // * Audio cache service broadcast receiver
    // * Handles receiving messages from the audio cache service.
    // ****************************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache broadcasts for any file, not only this playlist's; only the DELETED case
         * checks that the uri belongs here before reacting.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change redraws all rows so their progress and state icons follow the cache.
            if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted file arrives in the FROM_URI extra. The toast appears only when that
                // uri is in this playlist, so deletions made for other screens stay silent.
                String filename = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOfUri(filename);
                    if (index != -1)
                    {
                        Toast.makeText(Podcast16237.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                // LOADED is broadcast for whatever file the cache service loads. Only the two
                // names given to setSharedCacheFile and setCacheFile trigger a refresh here, so these
                // literals must match them.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast16237_cache.dat")))
                {
                    // The audio cache information has loaded. Run an update of the adapter.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                    {
                        cacheRefreshTask.execute();
                    }
                    // The immediate redraw shows the loaded cache data right away; the refresh
                    // pass started just above may redraw again once it has reconciled file and
                    // play states.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only a non-empty message produces a toast.
                String message = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) Toast.makeText(Podcast16237.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ****************************************************************************************
    // * Set ringtone service broadcast receiver
    // * Handles receiving messages from the set ringtone service.
    // ****************************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // ****************************************************************************************
    // * PlaylistManager broadcast receiver
    // * Handles receiving broadcast messages from the playlist manager service.
    // ****************************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes results from the playlist manager service. LOADED and EXPANDED install the
         * manager's playlist, NOT_LOADED falls back to expansion, and ERROR stops the refresh
         * animation when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so the match is against the list
                // shown until now. A service with no playlist at all also counts as playing this
                // list.
                boolean playingThisList = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                {
                    playingThisList = true;
                }
                // Repeat is reset to OFF and shuffle is taken from currentShuffleMode before the
                // new list is used anywhere.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist updatedPlaylist = Podcast16237_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service first gets the list with its current track kept,
                    // then the adapter shows it, then it is saved to the file. The later
                    // setPlaylist call repeats the hand-over only when the service was playing
                    // this list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt by expansion, which
                // also saves it.
                expandPlaylist();
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as LOADED except the save, since expandPlaylist already asks
                // the manager to save after expanding. The refresh animation stops even when no
                // playlist came back.
                boolean playingThisList = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                {
                    playingThisList = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist updatedPlaylist = Podcast16237_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Lifecycle Events
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the list view, restores dialog and refresh state from the bundle, reads the
        // launch extras, and then starts a playlist load, builds the playlist from resources, or
        // waits for a manager that is already busy.
        super.onCreate(savedInstanceState);

        // Keep one local broadcast manager instance for register and unregister calls.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16237_activity_title);

        // The recycler is found before any service connection or receiver runs, since those use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (channelId == -1)
        {
            // The lookup runs once for each instance. The share fallback later passes the value to
            // ChannelLookup.lookupName.
            channelId = ChannelLookup.lookupId(this);
        }

        boolean isTrackInfoActive;

        if (savedInstanceState != null)
        {
            // See if the track info dialog was showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfoActive = showingTrackInfo;

            // Key names must match those written in onSaveInstanceState, including LastBad7Html
            // and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item whose track info was being retrieved, if any.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending when the activity was destroyed also counts as active track
            // info.
            if (pendingInfoItem != null) isTrackInfoActive = true;

            // Restore the track info from the previous session.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);

            // The saved names differ from the fields: refreshInProgress is stored as
            // StartProgressWhenActionReady and playlistExpandable as PlaylistIsExpandable.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            isTrackInfoActive = false;
        }

        // Check to see if we are responding to an outside command from the intent.
        Intent intent = getIntent();
        if (intent != null)
        {
            // Minus one when the extra is missing. The track is played once the audio service
            // connects, or when refreshAdapter runs with the service already known.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        //
        // Unless the manager is already loading or expanding, whose broadcast brings the playlist.
        //
        if (!Podcast16237_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check to see if the playlist is expandable. If it is, then we will try to load and expand it
            // otherwise we build the playlist from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16237_track_types, R.array.Podcast16237_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is one day, 24 * 60 * 60 * 1000 = 86400000 ms, unless track info is
                // showing or was being fetched, in which case 0 is passed. The manager answers by
                // broadcast with LOADED or NOT_LOADED.
                startPlaylistLoad(!showingTrackInfo && !isTrackInfoActive ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Create a new playlist instance from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built from four parallel resource arrays of files, titles, descriptions and
                // types. The name and class name match the template built in expandPlaylist.
                builder.name = "Podcast16237/podcast_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast16237_track_files,
                        R.array.Podcast16237_track_titles,
                        R.array.Podcast16237_track_descriptions,
                        R.array.Podcast16237_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16237_Episode";
                playlist = resourceBuilder.build();
                // Creates the adapter now, since no manager broadcast will bring this playlist.
                refreshAdapter();
            }
        }
        else
        {
            // Set the playlist expandable flag if this is not a rebuild.
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy the flags are computed here; on a
                // rebuild they were already restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16237_track_types, R.array.Podcast16237_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets refreshInProgress, and
            // onCreateOptionsMenu starts the animation later.
            if (Podcast16237_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

        // lastRotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }

    /**
     * Completes a ringtone request after the system permission dialog; the request code is the
     * context menu group id that requestRingtonePermission passed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                // Only a granted first result continues; a denial, or the empty result that comes
                // with a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFY_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_WAKEUP_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, granted or not, including codes handed
        // to the parent.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen: rerun the pending request if allowed now.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            // The user is back from the write-settings screen. If writing is now allowed, the
            // stored request moves on to the storage permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The parent sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // audioServiceBound only turns true in onServiceConnected, so audioBindRequested is what
        // stops a second bindService while the first bind is still connecting. onStop resets both
        // flags after unbinding.
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;

            // Bind the audio service to this activity.
            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the value this class sets on the service everywhere it touches it.
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // startService keeps the cache service running on its own, while the bind gives direct
        // calls. BIND_ABOVE_CLIENT ranks the service as more important than this activity when
        // memory is reclaimed.
        if (!audioCacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // If not bound, start the cache service.
            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
        else
        {
            // When the service is already bound, the cache file names are set again on each start.
            if (audioCacheBound && audioCacheService != null)
            {
                audioCacheService.setSharedCacheFile("audio_cache.dat");
                audioCacheService.setCacheFile("Podcast16237_cache.dat");
            }
        }

        // Create a receiver to get broadcast messages from the audio cache service
        if (audioCacheReceiver == null)
        {
            IntentFilter statusFilter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
        }

        // Create a receiver to get broadcast messages from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter statusFilter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter statusFilter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, statusFilter);
        }

        // Create a receiver to get broadcast messages from the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter statusFilter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
        }
    }

    @Override
    public void onPause()
    {
        // Saves the list position, player state and current track before the screen leaves the
        // foreground.
        super.onPause();

        // Save the list position and player state before going into the background.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the manager is saving or expanding it already.
        if (playlistExpandable && !Podcast16237_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel the cache task if it is running.
        if (cacheRefreshTask != null)
        {
            // cancel(true) stops the pass between items and keeps its result from being drawn.
            // Only the task held in the field is cancelled.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when the bind was only requested and not yet connected, since bindService
        // was already called.
        if (audioServiceBound || audioBindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // Clear the adapter's cache source.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) ((PlaylistAdapter) adapter).setCacheSource(null);

        // Always release the cache service regardless of it being bound or not.
        AudioCacheService.detach(this, audioCacheService);
        // Both flags are cleared and the service field is nulled, so a later refresh pass and the
        // row menus see no cache service until the next connection.
        if (audioCacheBound || cacheBindRequested)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            // Unregister the audio cache broadcast receiver.
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            // Unregister the audio service broadcast receiver.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            // Unregister the set ringtone broadcast receiver.
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            // Unregister the playlist manager broadcast receiver.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the lazy view lookups start again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancel any currently running track info task.
        if (currentInfoTask != null)
        {
            // Stops a running info fetch and clears the fetch state before the activity goes away.
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingInfoItem = null;

        // Release service references.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The parcelable is written only when a fetch is pending; otherwise onCreate reads null
        // and treats track info as inactive unless the dialog was showing.
        if (pendingInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it is showing;
        // otherwise the saved field keeps its last value.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keep the track info so the dialog can be rebuilt after a restart.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        // Re-expand or reload an expandable playlist when the activity comes back.
        super.onRestart();

        // Only an expandable playlist is refreshed on return. EXPANDED status re-expands it, SAVED
        // reloads the file with a one-day limit, and any other status does nothing here.
        if ( playlistExpandable )
        {
            AdManager.reset();

            PlaylistStatus status = Podcast16237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Remembers the toolbar color once it is known.
     */
    @Override
    protected void onToolbarSwatchReady(final int scrimColor, int textColor)
    {
        // Minus one is ignored, and the field changes only when the color differs from the stored
        // one.
        if (scrimColor != -1 && scrimColor != toolbarColor)
        {
            toolbarColor = scrimColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the recycler, time_current, track_title and contentAdLayout ids
        // looked up in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);

        // When sharing is on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled)
        {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed.
        if (needRefreshAction)
        {
            // The item is kept and remembered, and an animation asked for before the menu existed
            // starts now.
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (refreshInProgress) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // The parent gets the inflater, the menu and true.
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean enabled = false;
            // The go-to-current-track item is visible only when the service plays this playlist
            // and the playlist has a current index; the same test guards the action in
            // onOptionsItemSelected.
            if (playlist != null && audioService != null)
            {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (playingThisList && position != -1)
                {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // consumed starts true; items this screen does not handle set it false and fall through to
        // the parent.
        boolean consumed = true;
        switch (menuItem.getItemId())
        {
            // Repeat items need a playlist; they pass a null message, so no toast is shown.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            // Shuffle items are left to the parent.
            case R.id.shuffle_mode_on:
            {
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                consumed = false;
                break;
            }

                // Click the stop button
            case R.id.stop:
                // Stop is sent as a service command built from the service's own stop action and
                // class.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // The list position is saved first, then expandPlaylist asks the manager to
                // rebuild and save the list and starts the refresh animation.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Refresh", "Podcast16237");
                break;

                // Open the episode page of the track being played.
            case R.id.goto_current_track:
            {
                // Example: the service plays this list at index 4, so the episode screen opens
                // with TRACK_INDEX 4 after the playlist is placed in the manager. Otherwise a
                // toast says there is no current track.
                boolean foundCurrent = false;
                if (playlist != null && audioService != null)
                {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (playingThisList && position != -1)
                    {
                        Intent intent = new Intent(this, Podcast16237_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast16237_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        foundCurrent = true;
                    }
                }
                if (!foundCurrent)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.share:
            {
                String shareText = "";
                // Share text priority: the service's now playing text followed by the current
                // item's uri; else the current item of this list through buildShareText; else the
                // channel name. Example: now playing text N and uri U give listening_to(N), a
                // space, then U.
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track string is not treated as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }
            default:
                consumed = false;
        }

        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onEpisodeOpen(int position)
    {
        // Negative positions are ignored. The playlist goes to the manager before the intent,
        // which is then handed to AdManager.showInterstitial wrapped in an IntentRunnable.
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast16237_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast16237_PlaylistManager.setPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Without the cache service only the share entry can
     * be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Create menu options for downloadable items
            if (audioCacheService != null)
            {
                // Downloadable items that are neither assets nor cached get the download, cancel,
                // stream and playback entries. Every other item, cached ones included, gets play,
                // pause, stop, rewind and delete entries from the second branch.
                if (item != null && item.isDownloadable() && !item.isAsset() && !audioCacheService.isCached(item.uri))
                {
                    if (downloadEnabled)
                    {
                        boolean addDl = false;
                        String uri = item.uri;
                        if (audioCacheService != null)
                        {
                            // Offer a download unless it is already queued, downloading, downloaded or playing.
                            CacheItem.CacheState state = audioCacheService.getState(uri);
                            // Example: state NONE offers download, and also download-and-play
                            // unless the state is STREAMING; QUEUED, DOWNLOADING, DOWNLOADED or
                            // PLAYING offers neither.
                            addDl = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (addDl)
                        {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // If in the process of downloading then add a context menu item for canceling
                    String uri = item.uri;
                    boolean downloading = (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (downloading)
                    {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean addStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getState(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing; a queued item can still be streamed.
                        addStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (addStream)
                    {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // An item counts as playing when the service holds this playlist and the row
                    // is its current index.
                    boolean playingThisItem = false;
                    if (audioService != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                playingThisItem = true;
                            }
                        }
                    }
                    if (playingThisItem && audioService.isPlaying())
                    {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    // For the current item while playing or paused, stop appears, and rewind too
                    // when the position is past 0. In every other case rewind appears when the
                    // cache service holds a saved position above 0.
                    if (playingThisItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Add the play menu option if we are not currently playing this item.
                    boolean playingThisItem = false;
                    if (audioService != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                playingThisItem = true;
                            }
                        }
                    }
                    // This branch reads the player state stored on the playlist rather than asking
                    // the service. Example: the current row in Playing gets pause and stop but no
                    // play; the current row in Stopped gets play, plus rewind when the position is
                    // above 0.
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!playingThisItem || playerState != AudioService.PlayerState.Playing)
                    {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (playingThisItem)
                    {
                        if (playerState == AudioService.PlayerState.Playing  || playerState == AudioService.PlayerState.Preparing)
                        {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped)
                        {
                            menu.add(CONTEXT_MENU_GROUP_STOP, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    // If this is a downloaded file, then add a delete option.
                    if (item != null)
                    {
                        // Delete is offered only for cached items.
                        if (audioCacheService.isCached(item.uri))
                        {
                            menu.add(CONTEXT_MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            // Share is added for every valid row when enabled, even when the cache service is
            // missing.
            if (shareContextEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the playlist position of the selected row.
        int position = item.getItemId();

        // The group id picks the action; the item id is the playlist position set when the menu
        // was built.
        if (position != RecyclerView.NO_POSITION)
        {
            Intent intent = null;
            AudioItem listItem;
            String shareText;
            switch (item.getGroupId())
            {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch.
                case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null)
                    {
                        listItem = playlist.getItem(position);
                        if (listItem != null)
                        {
                            pendingInfoItem = listItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // Ringtone choices first need the system write-settings permission, then the
                    // storage permission; requestWriteSettings or requestRingtonePermission stores
                    // the pending request for the later callbacks.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettings(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFY_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SET_NOTIFY_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettings(CONTEXT_MENU_GROUP_SET_NOTIFY_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_WAKEUP_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SET_WAKEUP_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettings(CONTEXT_MENU_GROUP_SET_WAKEUP_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareContextEnabled)
                    {
                        if (playlist != null)
                        {
                            listItem = playlist.getItem(position);
                            if (listItem != null)
                            {
                                // Falls back to the channel name when the built text is empty.
                                shareText = buildShareText(listItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                                }

                                // Share intent
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        listItem = playlist.getItem(position);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
                        {
                            // A new request code keeps this pending intent separate from the
                            // others built for the same service.
                            int requestCode = PendingIdGenerator.next();
                            PendingIntent pi = createPlayPendingIntent(this, playlist, position, listItem.title, requestCode);
                            if (pi != null)
                            {
                                // With the cache service bound, the download is queued with auto
                                // play and the play pending intent; otherwise the same request
                                // goes through a DOWNLOAD service intent carrying the pending
                                // intent as an extra.
                                if (audioCacheService != null)
                                {
                                    // Queue the download and play it when done.
                                    audioCacheService.download(listItem.uri, false, true, pi);
                                }
                                else
                                {
                                    // Create and send an intent to the cache service to download the file and use the play intent as the autoplay intent.
                                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", listItem.uri);
                                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
                                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Podcast", "Play", "Podcast16237");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        listItem = playlist.getItem(position);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // A plain download with no auto play, by direct call or by
                                // DOWNLOAD service intent.
                                audioCacheService.download(listItem.uri, false);
                            }
                            else
                            {
                                // Create and send an intent to the cache service to download the file.
                                intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        listItem = playlist.getItem(position);
                        if (listItem != null)
                        {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;

                // Stream and play both go through playTrack, which resumes from the saved position
                // when one is stored.
                case CONTEXT_MENU_GROUP_STREAM:
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Podcast", "Play", "Podcast16237");
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause is sent only when the service plays this playlist and this row is its
                    // current item.
                    boolean playingThisItem = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                playingThisItem = true;
                            }
                        }
                        if (playingThisItem)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    playingThisItem = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                playingThisItem = true;
                            }
                        }
                        if (playingThisItem)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_REWIND:
                    // For the playing item the service seeks to 0 and the saved position is reset;
                    // for any other row only the saved position is reset. The list redraws when
                    // either happened.
                    boolean playingThisFile = false;
                    boolean positionReset = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                playingThisFile = true;
                            }
                        }
                        if (playingThisFile)
                        {
                            // We are playing this item. Set the playback position to the start.
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setPosition(playlist.getUri(position), 0);
                            positionReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Otherwise reset the saved playback position.
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            positionReset = true;
                        }
                        if (positionReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete goes to the bound cache service or, when unbound, through a DELETE
                // service intent.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        listItem = playlist.getItem(position);
                        if (listItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(listItem.uri);
                            }
                            else
                            {
                                // Create and send an intent to the cache service to delete the file.
                                intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", listItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the item as consumed, even when its checks made it do
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // The service takes this playlist first, then plays from its current index; without a
            // playlist index 0 is sent.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Podcast", "Play", "Podcast16237");
                }
            }
            else if (id == R.id.pause)
            {
                // Click the pause button
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                // Click the stop button
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the playlist's current index moves and the rows redraw.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast16237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same rule as previous, moving forward with a manual trigger.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast16237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // Cycle the repeat mode: off, one track, all tracks.
            	Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	switch (mode)
                {
                    case OFF:
                        // Example: OFF goes to ONE_TRACK and shows the repeating-current-song
                        // toast; ALL_TRACKS goes back to OFF.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // ********************************************************************************
    // * Playlist methods
    // ********************************************************************************
    private void refreshAdapter()
    {
        // Does nothing before onCreate has found the recycler.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) 
        {
            // The first call creates the adapter with this activity as its three listeners and the
            // current cache service, which may still be null; later calls swap in the playlist
            // and, when bound, the cache source.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16237));
        } 
        else 
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
            }
        }

        // Scrolls back to the row stored by savePlaybackState.
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
        	// Auto play starts here only while the service is preparing, or paused on a different
        	// list. Example: autoPlayTrack 2 with the service paused on another list plays track
        	// 2. autoPlayTrack is cleared either way.
        	if ( autoPlayTrack >= 0 )
        	{
                boolean playingList = playlist.matches(audioService.getPlaylist());
	           	// Start the queued track
        		if (audioService.isPreparing() || (audioService.isPaused() && !playingList))
                {
        			playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
        	}
        	else if (autoPlayPending)
        	{
                boolean playingList = playlist.matches(audioService.getPlaylist());
                // Start the 1st track
				if (audioService.isPreparing() || (audioService.isPaused() && !playingList))
                {
					playTrack(0);
                }
        	}
			// autoPlayPending is cleared every time this runs with both the playlist and the
			// service known.
			autoPlayPending = false;
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent with no flags under the given request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        // Builds a PLAY command for the audio service naming the track index, player type 2, the
        // playlist id, the manager prefix and, if present, a title.
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, context, AudioService.class);
        // This is an indexed playlist. Set the track index.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_ID", playlist.id);
        // Use the extra to hint which instance of the playlist manager to talk to.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_MANAGER_PREFIX", Podcast16237_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TITLE", title);
        // Pending intent the service can use to load the saved playlist.
        Intent loadIntent = Podcast16237_PlaylistManager.createLoadIntent(context, "Podcast16237_playlist.json");
        // The load intent gets its own request code from PendingIdGenerator.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, PendingIdGenerator.next(), loadIntent, 0));
        return intent;
    }

    private void requestRingtonePermission(int request, int trackIndex)
    {
        // Stored before any dialog so the permission result and the button handlers know which
        // request and track to resume or drop.
        pendingPermissionRequest = request;
        pendingPermissionTrack = trackIndex;
        boolean requestPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (requestPermission)
        {
            // The permission has not been granted. See if we are being asked to explain why we want the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // A declined permission request is no longer pending.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored group id, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Podcast16237.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        // Any other button drops the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // A cancelled permission request is no longer pending.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else
        {
            // Already granted: the ringtone is set at once with the type that matches the group
            // id; unknown ids do nothing.
            switch (request)
            {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFY_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_WAKEUP_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The permission request has been granted and handled. Free the request.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(int requestCode, final int pos)
    {
        // Stored so onActivityResult can resume this request after the settings screen.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // A declined permission request is no longer pending.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen that lets this package write settings;
                                // the result arrives in onActivityResult under
                                // PERMISSION_REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gartenia.laguanakislam.laguanakmuslim"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default:
                                // Any other button drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A cancelled permission request is no longer pending.
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     *  Hands the updated playlist to the audio service, keeping the service's current track
     *  when it plays the same list.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        // Does nothing when the service is unbound or the list is null.
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.ensureInitialized();
                // Callers pass the field itself after assigning it, so this branch runs when the
                // service holds a different instance. A list that is not the same playlist makes
                // the method return without handing it over.
                if (svcPlaylist != playlist)
                {
                    if (!svcPlaylist.isSamePlaylist(updatedPlaylist)) return;
                    // Example: the service's index 4 points at item X, but the updated list has X
                    // at 5; getItem(4) is not X, so X is looked up and found at 5, which becomes
                    // the current index. If X is absent, the index is left unset.
                    int currIndex = svcPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while it points at the service's
                    // current item in the updated list. Otherwise the item is looked up in the
                    // updated list, first as an item and then by uri.
                    if (currIndex == -1 || !AudioItem.areSame(updatedPlaylist.getItem(currIndex), audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the updated playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currIndex = updatedPlaylist.indexOf(currentItem);
                            if (currIndex == -1) currIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currIndex)) updatedPlaylist.setCurrentIndex(currIndex);
                }
                // The player state is copied from the service so rows show the right play state.
                updatedPlaylist.playerState = audioService.getPlayerState();
            }
            // When the service had no playlist at all, it simply receives this one.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False for a null or empty name or an unbound cache service; otherwise true when a file
        // exists at that path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void playTrack(int pos)
    {
        // The current index is set even when nothing is sent below.
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist; without an adapter or a service
        // nothing is played.
        if (adapter != null) item = (AudioItem) adapter.getItem(pos);
        if (item != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", pos);
			if (audioCacheService != null)
			{
				// Resumes from the cache service's saved position. Example: a saved 0 sends
				// SEEK_TO 0; a negative value sends no seek.
				int savePosition = audioCacheService.getPosition(item.uri);
				if (savePosition >= 0) 
				{
					intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", savePosition);
				}
			}
			startService(intent);
            trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind. Setting the
			// bind-requested flag keeps onStart from binding a second time.
			if (!audioServiceBound)
            {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
		}
    }

    /**
     * True only when both the service and the playlist exist and the service holds a matching
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setRingtone(int pos, int ringtoneType)
    {
        // Make sure external storage exists and is mounted before attempting
        // to save the item to external storage.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Phone ringtones need a device with a phone type; notification and alarm
                        // sounds are set on any device. Live streams cannot be set and produce a
                        // toast naming the sound type.
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // ringtone type.
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type)
    {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            // Only the three RingtoneManager types have names; any other type throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(stringId);
    }

    private static String getEventName()
    {
        // Lowercases the type name and appends _event.
        return "Podcast".toLowerCase() + "_event";
    }

    private String buildShareText(AudioItem item)
    {
        String listening = "";
        // Example: title T, artist A, album B and no date give "T (A, B) U" for uri U, which is
        // then wrapped by listening_to. With only a date, the parenthesis holds just the formatted
        // date.
        if (item != null && item.title != null && item.title.length() > 0)
        {
            listening = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate)
            {
                listening += " (";
                if (hasArtist)
                {
                    listening += artist;
                    if (hasAlbum) listening += ", " + album;
                    if (hasDate)
                    {
                        // The date text is parsed by DateParser and shown abbreviated, as a date
                        // only.
                        Date broadcast = DateParser.parse(date);
                        listening += ", " + DateUtils.formatDateTime(this, broadcast.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasAlbum)
                {
                    listening += album;
                    if (hasDate)
                    {
                        Date broadcast = DateParser.parse(date);
                        listening += ", " + DateUtils.formatDateTime(this, broadcast.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasDate)
                {
                    Date broadcast = DateParser.parse(date);
                    listening += DateUtils.formatDateTime(this, broadcast.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                }
                listening += ")";
            }
            if (listening.length() > 0) listening += " ";
            listening += item.uri;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            // Without a title the uri alone is used; with neither, listening_to gets an empty
            // argument.
            listening = item.uri;
        }
        // Every result is wrapped in the listening_to string.
        listening = getString(R.string.listening_to, listening);
        return listening;
    }

    /**
     *  Asks the playlist manager service to load the saved playlist if it is not older than maxAge.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The manager gets the playlist file name Podcast16237_playlist.json and the maximum age
        // in milliseconds as extras.
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.action.LOAD", null, this, Podcast16237_PlaylistManager.class);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16237_playlist.json");
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     *  Asks the playlist manager service to expand the playlist from the resources and save it.
     */
    private void expandPlaylist()
    {
        // The template playlist goes to the manager's static setter before the EXPAND command
        // starts.
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16237_PlaylistManager.class);
        // The playlist manager expands the playlist template set here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast16237/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16237_Episode";
        Podcast16237_PlaylistManager.setPlaylist(builder.build());
        // Resource ids of the four arrays travel as extras, with the file name and a flag to save
        // after expanding.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16237_track_files);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16237_track_titles);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16237_track_descriptions);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16237_track_types);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16237_playlist.json");
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops on an EXPANDED broadcast, an ERROR_EXPANDING status or in onStop.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // Hand the playlist to the playlist manager and ask its service to save it to the file.
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16237.PlaylistManager.action.SAVE", null, this, Podcast16237_PlaylistManager.class);
        // The intent carries only the file name; the playlist itself is placed in the manager by
        // the static setter before the service starts.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16237_playlist.json");
        Podcast16237_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        // The local starts as SEQUENTIAL, so that is the value returned in every case.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
    	return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist and stores it. A null or empty message means
     * no toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, then to the playlist, then to the preferences file.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        // Save the repeat mode to the preferences.
        SharedPreferences prefs = getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE in a named preferences file; commit writes it
                // synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Display a toast that tells the user what mode we are in.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The shared toast is created once and its text replaced on each call.
                if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (statusToast != null)
                {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Restore the list's previous scroll position.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // Reads listIndex from this activity's preferences, defaulting to row 0.
            int currentItem = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(currentItem);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; when no row is fully visible, row 0 is stored.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listPosition);
                    if (playlist != null)
                    {
                        // With a playlist, its player state name and current index are stored
                        // beside the list position.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void setStatusText(String text)
    {
        // statusText is kept even when the title view cannot be found.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void startRefreshAnimation()
    {
        // If the menu has already been created, then start the refresh on the menu item.
        // Otherwise, remember to start it when the menu item is added.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Example: with the menu present the action view expands and refreshInProgress is false;
        // with no menu refreshInProgress is true, so onCreateOptionsMenu starts it.
        refreshInProgress = refreshMenuItem == null;
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared even when there is no menu item.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    private boolean isNewHtml(String uri)
    {
        // A null uri counts as not new; any other uri is new unless it equals the last failed url.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Clears the fetch state first; the dialog work is posted to the handler.
        currentInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_INFO);
                    // ShoutcastInfo.empty() is compared by reference; any other non-null result
                    // fills the stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        // Example: item title T and song title S give T, two line separators, then
                        // S; an empty song title leaves just T.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + eol + eol + shoutcastInfo.getSongTitle() : item.title;
                        // The stream text lists online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and switches on which; a cancel by back press or
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // A new view is inflated each time the dialog is created; onPrepareDialog fills it on
            // every show.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GET_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is running, cancelling the progress dialog cancels it, clears the
                // fetch state and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Stop retrieving the track info when the progress dialog is cancelled.
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Allow the parent class to handle the normal dialogs.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section, with its heading and rule, is shown only when its text is
                // non-empty; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
                        if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistTitle != null) artistTitle.setVisibility(View.GONE);
                        if (artistRule != null) artistRule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
                        if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumTitle != null) albumTitle.setVisibility(View.GONE);
                        if (albumRule != null) albumRule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
                        if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearTitle != null) yearTitle.setVisibility(View.GONE);
                        if (yearRule != null) yearRule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionTitle != null)
                        {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null)
                        {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_INFO:
                // Preparing the progress dialog starts the fetch for the pending item.
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams fetch stream info unless this url failed last time.
                        if (isNewHtml(item.uri))
                        {
                            pendingInfoItem = item;
                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(ShoutcastInfo result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onFetchError(String url, int code)
                                {
                                    // The failed url is remembered so the next request for it
                                    // skips the fetch.
                                    lastBadHtml = url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;
                        MetadataCallback listener = new MetadataCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                // Show the metadata read from the track, falling back to the playlist entry.
                                final TrackInfo metadata = result;
                                currentInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_INFO);
                                            trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are read through an asset file descriptor; other items go to
                        // CacheTask by uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentInfoTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Example: folder podcasts and uri a.mp3 give podcasts/a.mp3; a
                                // null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the dialog shows only the
                                // playlist's title and description.
                                ex.printStackTrace();
                                currentInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            CacheTask task = new CacheTask(listener);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, the progress dialog is closed at once.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }

    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before API 23 writing settings needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service also counts as a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     *  Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only media returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }
}
