/*
 * Runs an audio playlist screen: a RecyclerView of tracks with a transport bar, bound to
 * AudioService for playback and talking to AudioCacheService, a playlist manager service and
 * SetRingtoneService through intents and local broadcasts. The playlist is either built at once
 * from resource arrays or requested from the manager, whose LOADED or EXPANDED broadcast installs
 * it and syncs it with the service's own playlist. The shared state is currentPlaylist, which may
 * be the very object the service plays, and audioService; most controls act on the service only
 * when isPlayingThisPlaylist() holds. onStart binds and registers receivers and onStop saves,
 * unbinds and unregisters, so broadcasts reach this screen only between them. Shuffle and repeat
 * modes persist in shared preferences, and long-press menus chain permission steps before setting
 * a sound.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps arrive through onEpisodeOpen and row long-presses through onCreateItemContextMenu, both
 * from ItemEventListener; the transport buttons and the shuffle and repeat indicators all share
 * this class's onClick.
 */
public class Audio57858 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.CacheAdapterListener, ItemEventListener.EpisodeOpenListener, ItemEventListener.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.NavigationHelper sActivityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Keys in the prefs() file. The stored values are enum constant names written by
     * setShuffleMode and setRepeatMode and parsed back with valueOf, so renaming a ShuffleMode or
     * RepeatMode constant makes an already stored value throw IllegalArgumentException when it is
     * read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extra keys for intents sent to AudioService and AudioCacheService and for broadcasts:
     * EXTRA_SEEK_POSITION, EXTRA_NOW_PLAYING_TEXT and EXTRA_ERROR_MESSAGE are read from
     * broadcasts, EXTRA_PLAYER_TYPE is both sent and read, and the others are only put on outgoing
     * intents.
     */
    private static final String EXTRA_TITLE = "com.gartenia.laguanakislam.laguanakmuslim.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_ID = "com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TRACK_INDEX = "com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.gartenia.laguanakislam.laguanakmuslim.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY";
    private static final String EXTRA_FROM_URI = "com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI";
    /**
     * Read from the launching intent in onCreate. These two keys are bare names, without the
     * package prefix that the keys above carry.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Marks that the launching intent asked for no track; every auto-play test is autoPlayTrack >=
     * 0, so any negative value means none.
     */
    private static final int AUTO_PLAY_NONE = -1;

    /**
     * Sound types passed to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getTypeLabel, which throws for any value other than these three.
     */
    static final int TYPE_RINGTONE = 1;
    static final int TYPE_NOTIFICATION = 2;
    static final int TYPE_ALARM = 4;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the pending sound request
     * kept in permRequestCode; 50 is the startActivityForResult code for the system write-settings
     * screen, checked in onActivityResult.
     */
    private static final int REQUEST_NONE = -1;
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the progress
     * dialog shown while an item's info is fetched, 2 the dialog that shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_HTML_FETCH = 3;

    /**
     * Set only from onToolbarSwatchReady when the swatch supplies a bar colour other than -1; it
     * then paints the controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide whether a title is already shown.
     */
    private String statusText;
    /**
     * Null until audioConnection reports the binding and set to null again in onDestroy, which is
     * why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver receiver;
    private boolean cacheBound;
    /**
     * Null while the cache service is not connected; the download and delete handlers then start
     * AudioCacheService with an explicit intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; the task checks isCancelled between playlist items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved while the dialog shows, restored
     * after layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into views, and the bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value restored from the bundle makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when its progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when the fetch ends.
     */
    ActiveTask infoTask;
    /**
     * Uri of the last stream whose info fetch failed, saved in the bundle; differsFromLast
     * compares against it so that stream is not fetched again. It is volatile because it is
     * written from a fetch callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist the playlist manager must expand; it
     * decides between loading through the manager and building the playlist directly, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are present;
     * onServiceConnected and refreshList clear it once handled.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose expanded action view shows a refresh in progress; null until
     * onCreateOptionsMenu runs, and null when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before refreshItem existed;
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled; onCreate
     * uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's matching playlist,
     * this may be the same object the service plays, so index and shuffle changes reach both at
     * once.
     */
    private Playlist currentPlaylist;
    private CacheSourceTask cacheObserver;

    /**
     * Views looked up lazily; seekBar and titleView are set to null in onStop so the next use
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up in onCreate while still -1 and used only to name the channel in share text when
     * nothing better is known.
     */
    int channelId = -1;
    /**
     * Pending set-as-sound request: which kind (a REQUEST_ code) and which list position. The two
     * fields are set and cleared together; REQUEST_NONE with -1 means nothing is pending.
     */
    private int permRequestCode = REQUEST_NONE;
    private int permRequestPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the visible toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    // both default to 0xDFFFFFFF until the toolbar colours are known
    private int activeColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * bindPending marks a bindService call whose connection callback has not yet arrived. onStart
     * binds only when neither flag is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries and their handlers; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Visibility toggled on each blink tick; the next tick shows the time when true and hides it
     * when false.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity; fetch callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent; consumed once by onServiceConnected or
     * refreshList and then reset to -1.
     */
    private int autoPlayTrack = AUTO_PLAY_NONE;

    /**
     * Connection to AudioService. On connect it refreshes the controls and then reconciles the
     * service's playlist with the one shown here before any auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder; serviceRef.get() may yield null, which the checks
            // below allow for.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so controls first reflect whatever
            // the service is playing at bind time.
            refreshUi();
            // A paused track on this playlist makes the current time blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // adopt the service's playlist if it matches ours, or hand ours to an idle service
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: when it is the same playlist,
                // this activity adopts the service's instance; when it is a different one, nothing
                // is handed over. An idle service with no playlist or an empty one receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Every hand-over to or adoption from the service in this class resets
                        // errorCount to 0, and most also switch the service's autoplay off.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits until the service has our playlist. An explicit index wins over
                // the pending flag; launched with AutoPlayTrack 3, track 3 plays and autoPlayTrack
                // returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn because the resolved modes may now come from the connected
            // service.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService; it names the cache files as soon as the service arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // Two cache files: one under a shared name and one named for this activity.
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio57858_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache observer is dropped along with the connection.
            cacheObserver = null;
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible; startBlink starts it
     * while a track of this playlist is paused, and stopBlink stops it and leaves the view
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service plays; it reposts itself
     * only while isPlaying() is true, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the time then reads 0:00 and ProgressBar
                // clamps the negative progress to 0.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    int delay = 1000;
                    seekBar.postDelayed(progressUpdater, delay);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title "T", artist "A" and year "Y" the text is "T
     * (A, Y)". With only album "B" it is "T (B)". With no title the bare uri is used. When
     * hasWebUri() is true the uri is appended after a space. The result is always wrapped in
     * listening_to, even when nothing was found and data is still "".
     */
    private String describeItem(AudioItem item) {
        String data = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // closeParen is true when at least one of artist, album or year is present, so an
                // empty "()" is never added.
                boolean closeParen = hasArtist || hasAlbum || hasYear;
                if (closeParen) {
                    title += " (";
                    // With an artist, album and year follow it, each after ", "; artist A and
                    // album B give "T (A, B)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        // Without an artist, album comes first and then year; with only year Y the
                        // text is "T (Y)".
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    data = title + item.uri;
                }
                else {
                    data = title;
                }
            }
            else {
                // No title: the bare uri stands in, and with no uri either data stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    data = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, data);
        return message;
    }

    /**
     * position is the list position chosen in the context menu, not a TYPE_ constant. It is
     * stored in permRequestPosition and later passed to setAsSound. permRequestCode
     * REQUEST_NONE together with permRequestPosition -1 means no request is pending, and every exit
     * path except a real permission request restores that pair.
     */
    private void requestStoragePermission(int requestCode, int position) {
        permRequestCode = requestCode;
        permRequestPosition = position;
        // With storage permission already granted, the request is carried out at once in the else
        // branch below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the reason is explained first; only a positive answer goes
            // on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirm(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirm passes this one listener to both buttons, so which
                                // tells them apart; any other button clears the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        permRequestCode = REQUEST_NONE;
                                        permRequestPosition = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio57858.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
                                        break;
                                    default:
                                        permRequestCode = REQUEST_NONE;
                                        permRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permRequestCode = REQUEST_NONE;
                                permRequestPosition = -1;
                            }
                        }
                );
            }
            else {
                // The answer arrives in onRequestPermissionsResult, which reads permRequestPosition
                // for the position and then clears both fields.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: act on the stored position right away instead of waiting
            // for onRequestPermissionsResult.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setAsSound(permRequestPosition, TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    setAsSound(permRequestPosition, TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_PERMISSION:
                    setAsSound(permRequestPosition, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permRequestCode = REQUEST_NONE;
            permRequestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given max
     * age. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED starts an expansion instead.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent managerIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.action.LOAD", null, this, Audio57858_PlaylistManager.class);
        managerIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Audio57858_playlist.json");
        managerIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(managerIntent);
    }

    /**
     * Called when a track info fetch finishes. infoTask and pendingItem are cleared first so
     * onSaveInstanceState no longer stores a finished fetch. The UI work is posted to handler,
     * which was created with the activity on the main thread. A file's tags fill artist, album
     * and year; without them these are blanked.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // creates it afresh.
                    removeDialog(DIALOG_HTML_FETCH);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference and acts as the "no stream data"
                    // marker. Such results fall through to a title-only dialog.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // The stream's song title goes two line breaks below the item title; title
                        // "Radio" and song "Song" give "Radio", an empty line, then "Song".
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the four lines below add listener
                        // counts and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields just set into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE keeps whatever drawable the button already has and tints it active; SEQUENTIAL
     * and any other mode reset the shuffle drawable and tint it dim.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the shown playlist, then to the service's playlist, then to the icon,
     * the rows and the prefs file. message, when non-empty, is shown as a toast; menu callers pass
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from ours. When both
        // fields refer to the same adopted object, it was shuffled once above and hasSameOrder
        // keeps it from being shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!servicePlaylist.hasSameOrder(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);
        // The rows show the new order at once, so a tap plays the track its row names.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // commit() writes synchronously, so the stored mode is in place before resolveShuffleMode
        // next reads it.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the shown playlist, redraws the icon and
     * persists the name with commit(); message works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Confirmation dialog with OK and Cancel both wired to the same click listener; back or a
     * touch outside goes to onCancelListener instead, so callers reset their state in both.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons.
     */
    private void updatePlayPause(boolean playing) {
        // Playback of another playlist never counts as playing here, so this screen then shows its
        // play button.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url other than the last failed one. With lastBadHtml "s", the url "s"
     * gives false, so onPrepareDialog skips a new fetch for that stream and shows empty stream
     * info.
     */
    private boolean differsFromLast(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request first, because the answer only arrives later in onActivityResult, after
     * the user returns from the system write-settings screen opened by the positive button.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permRequestCode = requestCode;
        permRequestPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirm(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                permRequestCode = REQUEST_NONE;
                                permRequestPosition = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the write-settings screen for this app's package; its
                                // result comes back with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gartenia.laguanakislam.laguanakmuslim"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permRequestCode = REQUEST_NONE;
                                permRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = REQUEST_NONE;
                        permRequestPosition = -1;
                    }
                }
        );
    }

    // Hands the (re)loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // Callers assign currentPlaylist before calling, so the check asks whether the service
        // already holds the very playlist being synced. When the service has no playlist, the new
        // one is handed over without carrying an index across.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (servicePlaylist != currentPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is searched for in the new playlist, first
                    // as an item and then by uri. An item at index 2 of the old list and at 5 in
                    // the new one leaves the new list at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it is.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show whether the current track plays or
                // is paused.
                playlist.playerState = audioService.getPlayerState();
            }
            // Reached with no service playlist or with a matching one; a different service
            // playlist returned earlier.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColors(int color) {
        // -1 means no swatch colour: the active colour then comes from the toolbar theme's text
        // colour, or keeps its current value when no toolbar theme is set.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            activeColor = color;
        }
        // dimColor starts equal to activeColor and is replaced by the theme's secondary text
        // colour when a toolbar theme exists.
        dimColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }
        ImageView view;

        // Play, pause, prev, next, both time labels and the title take the active colour; the
        // shuffle and repeat indicators start dim and are later re-tinted by their update methods.
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, that item is not a live stream, and for a ringtone that the device has a phone radio;
     * each failure shows a long toast. Only then does SetRingtoneService receive the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(Audio57858.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices with no phone radio cannot take a ringtone; notification and alarm
                    // sounds are still allowed.
                    if (!hasCellular() && type == TYPE_RINGTONE) {
                        Toast.makeText(Audio57858.this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                }
                else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTimeTotal(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index: the index is set on the shown playlist, the item is read back from
     * the adapter, and with a service present the playlist is handed over and a play intent
     * carrying the index is started. Without a service or an item at that index nothing is
     * started.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                // startService delivers the play command even while the binding below is still
                // pending.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // Not bound: bind with the same intent and let onServiceConnected refresh the
                // controls; bound: refresh now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshUi();
                }
            }
        }
    }

    private void setTimeCurrent(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a TYPE_ value to its label string; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the saved state still holds the
        // latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a full expansion of the resource playlist by the playlist manager. A playlist shell
     * carrying id, modes and class name is stored in the manager's static slot before the EXPAND
     * intent is started. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh progress stays visible until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57858_PlaylistManager.class);
        // The id matches the one onCreate gives the playlist it builds from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio57858/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.className = getClass().getName();
        Audio57858_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57858_track_files);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57858_track_titles);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57858_track_descriptions);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57858_track_types);
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Audio57858_playlist.json");
        // Tells the manager to save the playlist once it is expanded.
        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the shown playlist to the list, creating the adapter on first use, restores the saved
     * scroll position, then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio57858));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matching = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a paused track of this playlist is not restarted. Either way the
                // request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing pending: return without touching the flag, which is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean matching = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared prefs for shuffle and repeat. Unlike getPreferences, used for the list position, this
     * file name has no part specific to this activity.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. savedRepeatMode returns null only when prefs() does, so the playlist,
     * service and OFF fallbacks apply only then.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the stored name, defaulting to OFF when nothing was stored; a name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same as savedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first row that was fully visible when saveListIndex last ran; row 0 when
     * nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // With a playlist, its player state name and current index are saved in the
                    // same file.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as the one shown; broadcasts, the seek
     * bar, play/pause display and prev and next all depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no special permission is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean isAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAllowed = Settings.System.canWrite(this);
        }
        return isAllowed;
    }

    /**
     * Without a TelephonyManager the device is taken to have a phone radio; otherwise
     * PHONE_TYPE_NONE means it has none.
     */
    private boolean hasCellular() {
        boolean cellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            cellular = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return cellular;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * The flag stays set when the menu item does not exist yet, so onCreateOptionsMenu can expand
     * it once created.
     */
    private void showRefreshAction() {
        progressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons into line with the service. With no
     * seek bar in the layout nothing changes. The full branch runs only when the service plays
     * this playlist; otherwise every control is reset and the title shows no_track.
     */
    private void refreshUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or no_track
                    // is shown, so a title already set, such as an error message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.formatMillis(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrent(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.formatMillis(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTimeTotal(timeString);
                    // While playing, progressUpdater takes over the once-a-second updates.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service plays this
                // playlist; progress set in code by the updater is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.formatMillis(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }
            // Service missing or playing another playlist: disable seeking and show an idle
            // player.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistState() {
        Intent managerIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.action.SAVE", null, this, Audio57858_PlaylistManager.class);
        managerIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Audio57858_playlist.json");
        Audio57858_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(managerIntent);
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap: negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the
     * track plays and a Play event is tracked.
     */
    @Override
    public final void onEpisodeOpen(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio57858");
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and its item id is the row position, which
     * onContextItemSelected reads back. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio57858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: when the permission is now granted and a request
     * is still pending, continue with the storage step. A ringtone request for row 4 thus goes
     * requestWriteSettings(1, 4), this method, requestStoragePermission(1, 4) and finally
     * setAsSound(4, TYPE_RINGTONE).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permRequestCode != REQUEST_NONE && permRequestPosition != -1) {
                    requestStoragePermission(permRequestCode, permRequestPosition);
                }
            }
            else {
                permRequestCode = REQUEST_NONE;
                permRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play hands our playlist to the service and plays from the
     * playlist's current index, or 0 without a playlist; pause and stop send their actions to
     * whatever the service plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio57858");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next drive the service only when it plays this playlist; otherwise they
                // just move the shown playlist's current index, so the next Play starts there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeat = resolveRepeatMode();
                switch (repeat) {
                    case OFF:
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

    /**
     * Handles row context menu entries. The item id is the row position and the group id the
     * action; an id of -1 or an unknown group goes to super. Groups 11, 14 and 15 count as a play
     * for analytics.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean tracked = false;
        int group = item.getGroupId();
        switch (group) {
            // Track info: the item is parked in pendingItem and the progress dialog shown;
            // onPrepareDialog then starts the fetch.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(position);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(DIALOG_HTML_FETCH);
                    }
                }
                break;
            case 1:
                // Sound groups 1 to 3: without the write-settings permission that screen comes
                // first, and onActivityResult continues with the storage permission step.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM_PERMISSION, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_ALARM_PERMISSION, position);
                    }
                }
                break;
            // Share: describeItem builds the text, with the channel name as a fallback.
            case 4:
                if (shareAllowed) {
                    if (currentPlaylist != null) {
                        AudioItem playlistItem = currentPlaylist.getItem(position);
                        if (playlistItem != null) {
                            String data = describeItem(playlistItem);
                            if (data.length() == 0) {
                                data = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, data);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download with auto-play, only for downloadable items that are not live streams. A
            // PendingIntent that plays this position is handed to the cache service, directly when
            // bound or inside a DOWNLOAD intent otherwise.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // the intent delivered to the audio service once the download completes
                        int requestCode = PendingIdGenerator.next();
                        Playlist current = currentPlaylist;
                        String title = trackItem.title;
                        // The play intent carries the position, the player type, the playlist id,
                        // the manager's action prefix, the title when present and a PendingIntent
                        // for the manager's load intent.
                        Intent playIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (current != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, current.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio57858_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audio57858_PlaylistManager.createLoadIntent(this, "Audio57858_playlist.json");
                        // Each PendingIntent gets its own request code from PendingIdGenerator, so
                        // with flags 0 a later request does not get back an earlier matching
                        // PendingIntent with its old extras.
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pending);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pending);
                                startService(cacheIntent);
                            }
                            tracked = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without auto-play; same eligibility test as group 11.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.download(trackItem.uri, false);
                        }
                    }
                }
                break;
            // Cancel a download; this needs a bound cache service and has no intent fallback.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                tracked = true;
                break;
            // Pause, like stop below, acts only when the row is the current track of this playlist
            // in the service.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart from the beginning: the service seeks to 0 when the row is the current track
            // here, and the cache service's stored position for the row's uri is reset to 0. Rows
            // redraw only if something was reset.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean resetPositionRequired = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(currentPlaylist.getUri(position), 0);
                        }
                        resetPositionRequired = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(currentPlaylist.getUri(position), 0);
                        resetPositionRequired = true;
                    }
                    if (resetPositionRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (tracked) {
            eventName();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio57858");
        }
        return true;
    }

    /**
     * Sets up the activity in a fixed order: controls are inflated from the stub before the
     * buttons are looked up, the list is created, the saved bundle and launching intent are read,
     * and then the playlist is built or requested. Receivers are registered later in onStart, so
     * manager broadcasts reach this activity only after that.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio57858_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // channelId starts as -1 on each new instance, so this lookup runs on every creation.
        if (channelId == -1) {
            channelId = ChannelLookup.lookupId(this);
        }

        boolean shouldScan = false;

        // Restoring after recreation: info dialog state, the last failed stream, a pending fetch,
        // the title text and the refresh flags.
        if (bundle != null) {
            boolean showingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldScan = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to AUTO_PLAY_NONE when the extra is absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, AUTO_PLAY_NONE);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made and only the
        // refresh state is set up.
        if (!Audio57858_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57858_track_types, R.array.Audio57858_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored fetch or info dialog forces max age 0; otherwise one day, 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms, is passed.
                startPlaylistLoad((shouldScan || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L);
            }
            else {
                // Not expandable: the playlist is built at once from the four resource arrays with
                // the resolved modes and shown directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio57858/playlist_0";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audio57858_track_files, R.array.Audio57858_track_titles, R.array.Audio57858_track_descriptions, R.array.Audio57858_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = resolveShuffleMode();
                filled.repeatMode = resolveRepeatMode();
                filled.className = getClass().getName();
                currentPlaylist = filled.build();
                refreshList();
            }
        }
        else {
            // After a recreation the bundle has already restored these flags.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio57858_track_types, R.array.Audio57858_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio57858_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdSettings.Placement.CONTENT, false);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyColors(-1);

    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog and its scroll offset.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_HTML_FETCH: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling during a fetch stops the task, clears the pending item and removes
                // the dialog; with no task running the cancel only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_HTML_FETCH);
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
     * Share is always shown as an action; the refresh item stays only for expandable playlists,
     * and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShare) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdSettings.Placement.CONTENT, false);
    }

    /**
     * Cancels any info fetch; the service binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu handler. Repeat items act only once a playlist exists. The two shuffle items leave
     * handled false, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffle;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved before the playlist is replaced by the expansion.
                saveListIndex();
                startPlaylistExpand();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio57858");

                handled = true;
            }
            break;
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;
            case R.id.share: {
                String data = "";
                // The share text prefers the service's now-playing text plus the uri when
                // hasWebUri() is true. It then falls back to describing the current item, and
                // finally to the channel name.
                if (audioService != null && audioService.hasActiveTrack()) {
                    // With now-playing text "Song" and a current item whose hasWebUri() is true
                    // with uri u, the text is listening_to("Song") followed by a space and u.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        data = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasWebUri()) {
                        if (data.length() > 0) {
                            data += " ";
                        }
                        data += currentTrack.uri;
                    }
                }
                else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        data = describeItem(currentPlaylist.getCurrentItem());
                    }
                }
                if (data.length() == 0) {
                    data = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);

                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Each pause saves the list position, which restoreListIndex uses when the list is next
     * refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider line and text are shown when the text is non-empty and set to GONE
                // otherwise, so empty sections take no space.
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
                        // Scroll restoration is posted so it runs after the dialog has laid out
                        // the description text.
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
        } else if (id == DIALOG_HTML_FETCH) {
            // Picks a fetch by item kind: live streams query the stream, assets are read from the
            // app's assets, and other items go through CacheTask by uri. Each path ends either in
            // showTrackInfo or in removing the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch their status from the url on a StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (differsFromLast(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info, null);
                            }

                            @Override
                            public void onFetchError(String url, int code) {
                                // The failed url is remembered, and the dialog still shows, with
                                // empty stream data.
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty(), null);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Reached when this url failed last time: no network call, and the dialog
                    // shows without stream data.
                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                    return;
                }
                pendingItem = item;
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        showTrackInfo(item, ShoutcastInfo.empty(), tags);
                    }
                };
                // Assets are opened relative to the playlist folder. Folder "audio" with uri
                // "a.mp3" gives "audio/a.mp3"; a null or empty folder, or no playlist yet (a dialog
                // restored before the list is loaded again), uses the uri alone.
                if (item.isAsset()) {
                    // The asset's file descriptor is opened here on the main thread, and the task
                    // receives it already open.
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_HTML_FETCH);
                                }
                            });
                        }
                        return;
                    }
                }
                CacheTask fileTask = new CacheTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after a finished fetch: the progress dialog is removed on a
            // later main-loop turn rather than from inside its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_HTML_FETCH);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry matching the resolved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu = null;
        MenuItem subitem = null;
        MenuItem superItem = null;

        // shuffle
        superItem = menu.findItem(R.id.shuffle_mode);
        if (superItem != null) {
            submenu = superItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int mode_item = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subitem = submenu.findItem(mode_item);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        // repeat
        superItem = menu.findItem(R.id.repeat_mode);
        if (superItem != null) {
            submenu = superItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int mode_item = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        mode_item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode_item = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subitem = submenu.findItem(mode_item);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request: a grant carries out the stored request for
     * permRequestPosition. An empty grantResults, as when the request is interrupted, counts as a
     * denial. The pending pair is cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permRequestPosition, TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permRequestPosition, TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permRequestPosition, TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permRequestCode = REQUEST_NONE;
        permRequestPosition = -1;
    }

    /**
     * Coming back to a stopped activity with an expandable playlist: the ad state is reset, an
     * EXPANDED status starts a new expansion, a SAVED status loads the file with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio57858_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the failed stream url and the refresh flags that onCreate reads
     * back. A pending item is stored only while a fetch runs, and the scroll offset only while the
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless a binding exists or is pending, registers
     * the three local receivers once each, and refreshes the controls. Until onServiceConnected
     * runs, refreshUi shows the idle player.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null, this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver field doubles as its registered flag; onStop unregisters it and sets it
        // back to null.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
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
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds when bound or still binding, unregisters the
     * receivers and forgets cached views so they are found again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio57858_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is unbound too, so a connection not yet reported is released as
        // well.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A bar colour other than -1 paints the music controls; the text colour goes to applyColors,
     * where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both install the delivered playlist
     * with the resolved modes, sync it to the service and redraw the list and icons; LOADED also
     * saves it again and refreshes the controls. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacing is computed before currentPlaylist changes, so it asks whether the
                // service held nothing or the previous playlist; modes are resolved before the
                // swap so they carry over to the new object.
                boolean replacing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                Playlist playlist = Audio57858_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    savePlaylistState();

                    // When the service had no playlist or the old one, it is given the new one,
                    // even if syncServicePlaylist already did so.
                    if (replacing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    refreshUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                Playlist playlist = Audio57858_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (replacing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // Expansion finished, with or without a playlist: hide the refresh progress.
                hideRefreshAction();
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name parsed with valueOf; only
                // ERROR_EXPANDING has an effect, hiding the refresh progress.
                String data = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS");
                if (data != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts while another playlist is playing
                return;
            }
            if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must hold a PlayerState name; valueOf throws for a missing or
                // unknown one.
                switch (AudioService.PlayerState.valueOf(name)) {
                    // Preparing shows the pause button at once, with the new title and the time
                    // reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped resets progress and time and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshUi, which also sets the seek bar's maximum and
                    // starts progressUpdater.
                    case Playing:
                        refreshUi();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the playing row's display follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast is applied only when the seek bar is already cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String data = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // and a title is shown blanks the title instead.
                if (data == null || data.length() == 0) {
                    data = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        data = "";
                    }
                }
                setTrackTitle(data);
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records for the shown playlist with files on disk and with
     * the service's playback state, in the background. doInBackground returns whether anything
     * changed, and onPostExecute then redraws the rows. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask
            <Object, Integer, Object> {

        Audio57858 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean canDownload = NetworkPolicy.isAllowed();
                boolean canStream = NetworkPolicy.isAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // Another playlist is playing: the empty item stands in as the current
                        // item.
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, size = activity.currentPlaylist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (canDownload) {
                                        String path = cacheItem.fileName;
                                        exists = (activity.cacheService != null && path != null && path.length() > 0 && new File(path).exists());
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // when its file exists and falls back to NONE when not.
                                    boolean exists = false;
                                    if (canDownload) {
                                        String path = cacheItem.fileName;
                                        exists = (activity.cacheService != null && path != null && path.length() > 0 && new File(path).exists());
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when the network policy allows
                                // it; an item still marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist becomes STOPPED.
                                if (canStream && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(uri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // without a service only the cached flags can be adjusted
                    for (int i = 0, size = activity.currentPlaylist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (canDownload) {
                                        String path = cacheItem.fileName;
                                        exists = (activity.cacheService != null && path != null && path.length() > 0 && new File(path).exists());
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (canDownload) {
                                        String path = cacheItem.fileName;
                                        exists = (activity.cacheService != null && path != null && path.length() > 0 && new File(path).exists());
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The boxed Boolean from doInBackground; rows redraw only when not cancelled and
            // something changed.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
