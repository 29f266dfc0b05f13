/*
 * Drives an audio-list screen: it obtains a playlist, shows it in a RecyclerView and controls
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded, expanded and saved by Audio57988_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors player state into the seek
 * bar, time labels and play/pause buttons. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the activity's and the service's playlist. Row context menus set
 * ringtone-type sounds after permission checks, share text, manage cached downloads or open a
 * track-info dialog filled by background tasks.
 */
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
import android.graphics.PorterDuff;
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

import com.gartenia.laguanakislam.laguanakmuslim.Playlist.PlaylistBuilder;
import com.gartenia.laguanakislam.laguanakmuslim.Playlist.PlaylistSource;
import com.gartenia.laguanakislam.laguanakmuslim.Playlist.RepeatMode;
import com.gartenia.laguanakislam.laguanakmuslim.Playlist.ShuffleMode;
import com.gartenia.laguanakislam.laguanakmuslim.Playlist.TriggerType;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-open, row context-menu and adapter listener interfaces, so the
 * PlaylistAdapter rows and the control buttons all call back into this one activity. The activity
 * owns the playlist and the service references those callbacks act on.
 */
public class Audio57988 extends AndromoActivity implements View.OnClickListener, ItemEventListener.EpisodeOpenListener, ItemEventListener.ContextMenuListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.CacheAdapterListener {

    /**
     * Static, so every instance shares one helper; it is read only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
    /**
     * Last swatch colour from onToolbarSwatchReady; it paints the music-controls background.
     */
    private int toolbarColor;
    /**
     * -1 means not yet looked up. onCreate fills it from ChannelLookup, and the share actions use
     * the looked-up name as fallback text when no track text is available.
     */
    int channelId = -1;

    /**
     * Replaced in each onStart by the value from PodcastPreferences; STREAM holds only until the
     * first onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. Together with
     * bindPending it decides whether onStart or playTrack must call bindService again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call. onServiceConnected leaves it set, so only onStop
     * clears it; that stops onStart from binding a second time while a bind is still open.
     */
    private boolean bindPending = false;
    /**
     * Reflects cacheServiceConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Null until the service connects and again after onDestroy, so nearly every method checks it
     * before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The three receiver fields are non-null only between onStart, which registers them with the
     * LocalBroadcastManager, and onStop, which unregisters and clears them; the null checks keep
     * each one from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate; onStart and onStop depend on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The activity's own playlist. It can be swapped for the service's instance when both describe
     * the same playlist, so that the current index and player state are shared between them.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the list
     * comes through the PlaylistManager service; when false it is built directly in onCreate. It
     * is kept in the saved state across recreation.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track-info dialog is open. It is saved with the instance state, and when
     * restored it makes onCreate load the playlist with a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable, because only then can a refresh re-run the expansion.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once both the playlist and the service are available; both
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressStartPending;
    private boolean configRetained;
    /**
     * Each tick flips the current-time label between visible and invisible, so the elapsed time
     * flashes while playback is paused. It is started from the pause paths and stopped through
     * stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // titleBlinkVisible starts false, so the first tick hides the label and the second
                // shows it again; the flag is flipped after every tick that finds the view.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Bound to R.id.recycler in onCreate; several methods call recyclerView.getAdapter() without a
     * null check and so rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop so it does not post results into a stopped activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created while the activity is constructed, so it posts to the main thread; background fetch
     * callbacks use it to reach the dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * View references are looked up lazily and re-fetched when null. playTrack and onStop clear
     * titleView, and onStop clears seekBar, so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until the menu is created, and null when the refresh item was removed;
     * showRefreshAction then only sets progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private CacheSourceTask cacheHandle;
    /**
     * Feature switches: each one gates adding its context-menu entry and also handling the
     * selected entry, and enableShareOption decides whether the toolbar share action stays in the
     * menu.
     */
    private boolean enableRingtoneMenu = true;
    private boolean enableNotificationMenu = true;
    private boolean enableAlarmMenu = true;
    private boolean enableShareMenu = true;
    private boolean enableShareOption = true;
    /**
     * Starting tint for the controls, used until applyToolbarColor replaces both fields with theme
     * or swatch colours; the shuffle and repeat indicators pick between them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Holds the sound type and row index of a ringtone-type request while permission dialogs or
     * the system settings screen are open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The values 1 to 3 serve both as runtime-permission request codes and as the sound-type
     * selector in setSoundAfterPermissionCheck, so onRequestPermissionsResult can tell from the
     * code which sound to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult; it differs from 1
     * to 3 so the two result paths cannot be confused.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;
    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo, read by onPrepareDialog
     * and saved with the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched. Non-null means a fetch is in progress; it is
     * saved as a Parcelable, and on restore it makes onCreate treat the start as an orientation
     * change.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling the wait dialog or destroying the activity cancels it.
     */
    ActiveTask trackInfoTask;
    private View trackInfoView;
    /**
     * Restored from and saved to the instance state under "LastBad7Html"; differsFromLast compares
     * stream URLs against it.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle. It is compared against the no_track string to decide
     * whether a real title is shown, and it is saved so onCreate can restore the title.
     */
    private String statusText;
    private static boolean defaultFlag = true;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once when the playlist and the service are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; bound in onStart and, when not yet bound, in playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Reaches the service object through LocalBinder.serviceRef; the cast assumes the
            // binder comes from a LocalBinder in this process.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar, times and title reflect the service's
            // current track before the playlist is reconciled.
            refreshPlaybackState();
            // Resumes the time-label blink when the service is paused on this activity's playlist.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply receives this activity's
                // playlist, with auto-play off so handing it over does not start playback.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending auto-play row takes priority over the refresh flag; either way both
                // flags end cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its last reference and bindPending
            // stays as it was.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it stores the service and names the shared
     * cache file and this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio57988_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheHandle with the connection keeps it from being used with a service
            // that is gone.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Updates the seek bar and the elapsed time each second. It re-posts itself only while the
     * service reports playing, so pausing or stopping ends the loop; refreshPlaybackState posts
     * the first run.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is available; the label then shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row: the title followed by whichever of album, artist and year
     * are present in brackets, then the web URI if the item has one. For title "T", no album,
     * artist "B" and year "Y" the inner text is "T (B, Y)". An item with no title gives just its
     * URI, and a null item gives an empty description; the result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String trackDescription = "";
        if (trackItem != null) {
            String albumName;
            String artistName;
            String yearInfo;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                albumName = trackItem.album;
                artistName = trackItem.artist;
                yearInfo = trackItem.year;
                hasAlbum = ((albumName != null) && (albumName.length() > 0));
                hasArtist = ((artistName != null) && (artistName.length() > 0));
                hasYear = ((yearInfo != null) && (yearInfo.length() > 0));
                // Brackets are added only when at least one detail exists, so a bare title stays
                // "T" rather than "T ()".
                if (hasAlbum || hasArtist || hasYear) {
                    String trackInfo = title + " (";
                    // Details are joined with ", " in album, artist, year order; the branches keep
                    // a comma from opening the list when the earlier fields are missing.
                    if (hasAlbum) {
                        trackInfo += albumName;
                        if (hasArtist) {
                            trackInfo += ", " + artistName;
                        }
                        if (hasYear) {
                            trackInfo += ", " + yearInfo;
                        }
                    } else if (hasArtist) {
                        trackInfo += artistName;
                        if (hasYear) {
                            trackInfo += ", " + yearInfo;
                        }
                    } else if (hasYear) {
                        trackInfo += yearInfo;
                    }
                    title = trackInfo + ")";
                }
                // A web URI is appended after a space, for example "T (B, Y) http-uri", so the
                // shared text carries a link to the track.
                if (trackItem.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                trackDescription = title;
            } else {
                String trackUri = trackItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    trackDescription = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Starts setting a row as ringtone, notification or alarm sound. It records the request, then
     * checks storage permission: when missing it shows a rationale dialog or requests the
     * permission directly, using soundType as the request code. When already granted it sets the
     * sound at once and clears the pending request.
     */
    private void setSoundAfterPermissionCheck(int soundType, int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // One listener serves both buttons (see showConfirmDialog): positive requests the
                // permission, any other button drops the pending request.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogOrNull, int id) {
                        switch (id) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // Requests with pendingRequestCode, which equals soundType here,
                                // so the result reaches the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio57988.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Backing out of the dialog drops the pending request the same way as pressing
                // Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Maps the request code to the RingtoneManager sound type; codes other than 1 to 3 set
            // nothing.
            switch (soundType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
            }
            // Cleared after a direct set so a later permission or settings result cannot repeat
            // it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing the maximum age in
     * milliseconds it should accept. The result returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent pmIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.action.LOAD", null, this, Audio57988_PlaylistManager.class);
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Audio57988_playlist.json");
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(pmIntent);
    }

    /**
     * Fills the track-info fields from a fetched result and opens the info dialog. The task fields
     * are cleared at once; the dialog work is posted to the main-thread handler so it runs on the
     * UI thread whichever thread reports the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String trackInfo;
                    // Closes the wait dialog before the info dialog replaces it.
                    removeDialog(DIALOG_WAIT);
                    // Compared by reference with the ShoutcastInfo.empty() instance, which stands
                    // for a stream that returned no listener details.
                    if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song, for example "Radio\n\nTune"; otherwise it is the item
                        // title alone.
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + newline + newline + shoutcast.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block line by line: online or offline from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        String shoutcastInfo = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = shoutcastInfo + newline + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
                        shoutcastInfo = shoutcastInfo + newline + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
                        shoutcastInfo = shoutcastInfo + newline + getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
                        trackInfo = shoutcastInfo + newline + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are blanked so values left from an earlier dialog are
                    // not shown for this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restore after recreation brings
                    // back a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: primary colour for SHUFFLE, secondary for SEQUENTIAL, and the
     * default branch resets icon and secondary tint for any other mode value.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the indicator and rows, stores the mode name under PLAYLIST_MODE and shows the message if
     * one is given. The menu paths pass null and so show no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode on the
            // playlist.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports it differs from the
                // activity's list, for example when both fields refer to one object already
                // shuffled just above, so that one object is not shuffled twice.
                boolean shuffled = true;
                if (playlist != null) {
                    shuffled = !audioPlaylist.hasSameOrder(playlist);
                }
                if (shuffled) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The rows show the new order at once, so a tap plays the track its row names.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint: the plain icon in secondary colour for OFF, the repeat-one
     * icon for ONE_TRACK, and the plain icon in primary colour for ALL_TRACKS.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE; getRepeatMode reads that key first, so the stored value decides
     * the mode shown afterwards.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the button id it receives;
     * dismissing with back or outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the player is playing and the
     * service holds this activity's playlist, so playback of another screen's list leaves the play
     * button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && (isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; onPrepareDialog fetches stream details
     * only when this is true.
     */
    private boolean differsFromLast(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    // True when the cache service is bound and the cached file's path names an existing file.
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(fileName).exists();
    }

    /**
     * Asks the user to grant the write-settings permission. Positive opens the system screen for
     * this package with request code 50; onActivityResult then resumes the pending sound request.
     * Any other button or a cancel drops it.
     */
    private void showWriteSettingsDialog(int soundType, int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                if (id != Dialog.BUTTON_POSITIVE) {
                    if (id != Dialog.BUTTON_NEGATIVE) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    } else {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } else {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.gartenia.laguanakislam.laguanakmuslim"));
                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Runs before any comparison below.
                Playlist.ensureInitialized();
                // A service holding the very same object skips the index search, since that object
                // already carries its own current index.
                if (currentPlaylist != playlist) {
                    // A different playlist in the service is left untouched and the new one is not
                    // handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by URI; if it has moved from row 3 to row 5, row 5 becomes
                    // current.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player state so the rows draw the playing or paused marker correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resetting errorCount gives the new list a fresh error allowance in the service.
            audioService.errorCount = 0;
        }
    }

    /**
     * Ignores null or empty messages and reuses one Toast, creating it on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Derives tints and applies them to the controls. -1 means no swatch colour, so the primary
     * colour comes from the toolbar theme's text colour; an int colour equal to -1 is therefore
     * treated the same way. The secondary colour is derived from the theme and the primary colour,
     * or equals the primary when the theme attribute is missing.
     */
    private void applyToolbarColor(int swatchPrimaryColor) {
        int themeToolbarStyle;
        if (swatchPrimaryColor == -1) {
            themeToolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeToolbarStyle != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeToolbarStyle));
            }
        } else {
            primaryColor = swatchPrimaryColor;
        }
        // Starts as the primary colour so a theme without toolbar_theme leaves both tints equal.
        secondaryColor = primaryColor;
        themeToolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeToolbarStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeToolbarStyle), primaryColor);
        }
        // Play, pause, previous, next and the time and title labels take the primary colour; the
        // shuffle and repeat indicators take the secondary one.
        ImageView playIcon = ((ImageView) findViewById(R.id.play));
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = ((ImageView) findViewById(R.id.pause));
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = ((TextView) findViewById(R.id.track_title));
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = ((TextView) findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView prevIcon = ((ImageView) findViewById(R.id.prev));
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = ((ImageView) findViewById(R.id.next));
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = ((TextView) findViewById(R.id.time_total));
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets a row's audio as ringtone, notification or alarm sound through SetRingtoneService. It
     * refuses, with a toast, when external storage is not mounted, there is no playlist, the index
     * is invalid, or the row is a live stream.
     */
    private void setRingtoneFromItem(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the sound type.
                        serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Plays a row: it sets the playlist's current index, takes the item from the adapter so the
     * row shown is the row played, and sends the service a play intent with that index. Nothing is
     * sent while the service is unbound or the adapter has no item there.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Auto-play is turned off and the start is driven by the explicit play intent instead.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // When not bound yet, the same intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm constant.
     */
    private String getSoundTypeLabel(int type) {
        int soundId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundId);
    }

    /**
     * Remembers the text in statusText for the no_track comparisons and for the saved state, then
     * shows it when the view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a playlist descriptor with id "Audio57988/playlist_5", hands it to the manager as its
     * current playlist, and asks the manager to fill it from the track resource arrays and save
     * the result. The finished list arrives as PLAYLIST_EXPANDED; the refresh progress is shown
     * until that or an expansion error hides it.
     */
    private void expandPlaylist() {
        String named_tracks_id = "Audio57988";
        String named_tracks_selection = named_tracks_id + "/playlist_5";
        Intent pmIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57988_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.playlistId = named_tracks_selection;
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        // Carries the stored shuffle and repeat modes into the descriptor.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio57988_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57988_track_files);
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57988_track_titles);
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57988_track_descriptions);
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57988_track_types);
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Audio57988_playlist.json");
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefreshAction();
    }

    /**
     * Creates the row adapter on first use and otherwise gives it the current playlist, then
     * restores the scroll position. It then starts a pending auto-play row, or row 0 when
     * needsPlaylistRefresh is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57988);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a running or paused session on this list is not interrupted.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play row is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (needsPlaylistRefresh) {
                Playlist currentPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to clear, so it returns early.
                return;
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Named preferences shared under the AudioActivity name hold the shuffle and repeat modes; the
     * list position uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode. The stored lookup defaults to OFF whenever the preferences
     * exist, so the fallback to the playlist, then the service, then OFF is reached only when
     * getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode for the shuffle mode, with SEQUENTIAL as the last default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode readRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private ShuffleMode readShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned for example when no row is fully visible, is stored as row 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentItem = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentItem);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this
     * activity's; the controls and receivers act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Write-settings permission must be checked at runtime from Android 6.0 (API 23); earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having telephony, so the ringtone
        // option is not hidden.
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request until
     * the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the progress view if present and drops any request recorded before the menu
     * existed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Brings the controls in line with the service. When it is playing this playlist the seek bar
     * is enabled, sized to the track's duration, set to the current position and kept moving
     * through progressRunnable; otherwise everything is reset to 0:00 and "no track".
     */
    private void refreshPlaybackState() {
        // Looked up again on every call, because onStop clears the reference.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when it is missing or shows "no track", so an error
                    // message already set by a broadcast stays visible.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second position loop; progressRunnable keeps re-posting
                        // itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // With no active track the bar is enabled but stays at 0.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isDragging) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // progress set from code does not seek.
                        if ((isDragging) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.formatMillis(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Redraws the rows so no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist must be handed to the manager through setCurrentPlaylist before the save intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.action.SAVE", null, this, Audio57988_PlaylistManager.class);
        pmIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Audio57988_playlist.json");
        Audio57988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Stops the blink and leaves the time label visible, whichever phase the blink was in.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEpisodeOpen(int itemIndex) {
        // A negative index (for example NO_POSITION) is ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // Records a play event under the "Audio" category for this screen.
        Analytics.track("Audio", "Play", "Audio57988");
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index; onContextItemSelected
     * decodes both and also handles groups 11 to 19.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                // The track-info entry is added only when the row has an item; without one the
                // generic title is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Also requires telephony, the same rule setRingtoneFromItem applies.
            if ((enableRingtoneMenu) && (hasTelephony())) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (enableNotificationMenu) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (enableAlarmMenu) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (enableShareMenu) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio57988_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted, the
     * stored request continues through the storage-permission check; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundAfterPermissionCheck(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id: play, pause, stop, previous, next, and the
     * shuffle and repeat toggles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, so it starts this
                    // list even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio57988");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn to show the new
                // current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(TriggerType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, shuffleMessage);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, shuffleMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, to ALL_TRACKS, back to OFF, with a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                RepeatMode nextRepeatMode;
                switch (repeatMode) {
                    case OFF: {
                        nextRepeatMode = RepeatMode.ONE_TRACK;
                        String repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(nextRepeatMode, repeatMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        nextRepeatMode = RepeatMode.ALL_TRACKS;
                        String repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextRepeatMode, repeatMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        nextRepeatMode = RepeatMode.OFF;
                        String repeatMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(nextRepeatMode, repeatMessage);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu choices. The item id is the row index and the group id the action; a
     * NO_POSITION id is passed to the superclass. Every recognised group returns true; unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Playlist workingPlaylist;
        AudioItem selectedItem;
        Intent intent;
        Intent audioServiceIntent = null;
        int listIndex = item.getItemId();
        if (listIndex != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            // Track info only opens the wait dialog; onPrepareDialog then starts the fetch for
            // pendingTrackItem.
            if (groupId == 6) {
                if (playlist != null) {
                    selectedItem = playlist.getItem(listIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
            } else {
                switch (groupId) {
                    default:
                        return super.onContextItemSelected(item);
                    case 1:
                        if (enableRingtoneMenu) {
                            // Without write-settings permission, the settings dialog is shown
                            // first; its result path re-enters setSoundAfterPermissionCheck.
                            if (canWriteSettings()) {
                                setSoundAfterPermissionCheck(PERMISSION_REQUEST_RINGTONE, listIndex);
                            } else {
                                showWriteSettingsDialog(PERMISSION_REQUEST_RINGTONE, listIndex);
                            }
                        }
                        break;
                    case 2:
                        if (enableNotificationMenu) {
                            if (canWriteSettings()) {
                                setSoundAfterPermissionCheck(PERMISSION_REQUEST_NOTIFICATION, listIndex);
                            } else {
                                showWriteSettingsDialog(PERMISSION_REQUEST_NOTIFICATION, listIndex);
                            }
                        }
                        break;
                    case 3:
                        if (enableAlarmMenu) {
                            if (canWriteSettings()) {
                                setSoundAfterPermissionCheck(PERMISSION_REQUEST_ALARM, listIndex);
                            } else {
                                showWriteSettingsDialog(PERMISSION_REQUEST_ALARM, listIndex);
                            }
                        }
                        break;
                    case 4:
                        if (enableShareMenu) {
                            String shareMessage = "";
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(listIndex);
                                if (trackItem != null) {
                                    shareMessage = buildNowPlayingText(trackItem);
                                    // If the built text is empty, the channel name is shared
                                    // instead.
                                    if (shareMessage.length() == 0) {
                                        shareMessage = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                                    }
                                    audioServiceIntent = new Intent("android.intent.action.SEND");
                                    audioServiceIntent.setType("text/plain");
                                    audioServiceIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (audioServiceIntent != null) {
                                startActivity(audioServiceIntent);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the row.
                        playTrack(listIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.track("Audio", "Play", "Audio57988");
                        break;
                    case 18:
                        // Group 18 restarts a track. For the current track of this playlist it
                        // seeks the player to 0, resets the cached position and redraws; for
                        // another row it only resets the cached position.
                        if ((audioService != null) && (playlist != null)) {
                            workingPlaylist = audioService.getPlaylist();
                            boolean playing = playlist.isSamePlaylist(workingPlaylist);
                            if (playing && playlist.isCurrentIndex(listIndex)) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String fromUri = playlist.getUri(listIndex);
                                    cacheService.setPosition(fromUri, 0);
                                }
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (cacheService != null) {
                                String fromUri = playlist.getUri(listIndex);
                                cacheService.setPosition(fromUri, 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 11 downloads the row and plays it when done. It builds a PendingIntent
                    // that starts AudioService with the row index, the playlist id, the manager's
                    // action prefix, the title, and a PendingIntent that reloads the playlist
                    // file, then hands it to the cache download.
                    case 11:
                        if (playlist != null) {
                            selectedItem = playlist.getItem(listIndex);
                            if ((selectedItem != null) && (selectedItem.isDownloadable())) {
                                if (!selectedItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // PendingIdGenerator, so the play and load intents do not
                                    // replace each other or earlier ones.
                                    int requestCode = PendingIdGenerator.next();
                                    Playlist audioPlaylist = playlist;
                                    String trackTitle = selectedItem.title;
                                    Intent playServiceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, this, AudioService.class);
                                    playServiceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", listIndex);
                                    playServiceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
                                    if (audioPlaylist != null) {
                                        playServiceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_ID", audioPlaylist.id);
                                    }
                                    playServiceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_MANAGER_PREFIX", Audio57988_PlaylistManager.getActionPrefix());
                                    if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                        playServiceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Audio57988_PlaylistManager.createLoadIntent(this, "Audio57988_playlist.json");
                                    playServiceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                                    if (playIntent != null) {
                                        String fromUri = selectedItem.uri;
                                        // With a connected cache service the download is requested
                                        // directly; otherwise a DOWNLOAD intent carries the same
                                        // URI and play intent to AudioCacheService.
                                        if (cacheService != null) {
                                            cacheService.download(fromUri, false, true, playIntent);
                                        } else {
                                            intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromUri);
                                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
                                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.track("Audio", "Play", "Audio57988");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without playing; live streams and non-downloadable rows
                    // are skipped.
                    case 12:
                        if (playlist != null) {
                            selectedItem = playlist.getItem(listIndex);
                            if ((selectedItem != null) && (selectedItem.isDownloadable())) {
                                if (!selectedItem.type.isLiveStream()) {
                                    String fromUri = selectedItem.uri;
                                    if (cacheService != null) {
                                        cacheService.download(fromUri, false);
                                    } else {
                                        intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download, and only when the cache service is connected.
                    case 13:
                        if ((playlist != null) && (cacheService != null)) {
                            selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                String fromUri = selectedItem.uri;
                                cacheService.cancelDownload(fromUri);
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not connected.
                    case 19:
                        if (playlist != null) {
                            selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                String fromUri = selectedItem.uri;
                                if (cacheService != null) {
                                    cacheService.delete(fromUri);
                                } else {
                                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromUri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Group 16 pauses and group 17 stops, and both act only when the row is the
                    // current track of the playlist the service is playing.
                    case 16:
                        if ((audioService != null) && (playlist != null)) {
                            workingPlaylist = audioService.getPlaylist();
                            boolean playing = playlist.isSamePlaylist(workingPlaylist);
                            if (playing && playlist.isCurrentIndex(listIndex)) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(audioServiceIntent);
                            }
                        }
                        break;
                    case 17:
                        if ((audioService != null) && (playlist != null)) {
                            workingPlaylist = audioService.getPlaylist();
                            boolean playing = playlist.isSamePlaylist(workingPlaylist);
                            if (playing && playlist.isCurrentIndex(listIndex)) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(audioServiceIntent);
                            }
                        }
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: inflates the music controls, wires the buttons, sets up the
     * list, restores saved state, reads the auto-play extra, then chooses how the playlist is
     * obtained, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio57988_activity_title);
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = ((ImageButton) findViewById(R.id.prev));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = ((ImageButton) findViewById(R.id.next));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (channelId == -1) {
            channelId = ChannelLookup.lookupId(this);
        }
        // Set when a track-info fetch was interrupted by recreation; it shortens the playlist's
        // maximum age below.
        boolean orientationChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                orientationChanged = true;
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
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so a refresh request does not carry over from a previous
        // instance.
        needsPlaylistRefresh = false;
        // While the manager is already loading or expanding, no new load is started; expandability
        // is recomputed only on a fresh start, and progress is shown if an expansion is running.
        if (Audio57988_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio57988_track_types, R.array.Audio57988_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio57988_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57988_track_types, R.array.Audio57988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed when the info dialog
                // or an info fetch is being restored.
                long maxPlaylistAge = (showingTrackInfo || orientationChanged) ? 0L : 86400000L;
                loadPlaylist(maxPlaylistAge);
            } else {
                // A non-expandable list is built right away from the four resource arrays and
                // shown without the manager.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                String namedTrackSelection = "Audio57988/playlist_5";
                playlistBuilder.playlistId = namedTrackSelection;
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio57988_track_files, R.array.Audio57988_track_titles, R.array.Audio57988_track_descriptions, R.array.Audio57988_track_types);
                playlistBuilder.source = PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies theme-based colours until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs. The Activity keeps each one until removeDialog, so its content
     * is refreshed in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                View v = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = v;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // OK and cancel both clear showingTrackInfo so a later restore does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_WAIT:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait dialog cancels the fetch and removes the dialog so
                        // it is created again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
     * replays a progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (enableShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshMenuItem is kept only while the refresh action is wanted; otherwise it is
            // cleared and removed so showRefreshAction only records requests.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items: mode radio items, share, refresh, stop and the current-track
     * hint.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        String shareMessage;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                String shuffleMessage = null;
                setShuffleMode(shuffleMode, shuffleMessage);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                shuffleMessage = null;
                setShuffleMode(shuffleMode, shuffleMessage);
                break;
            case R.id.repeat_mode_off:
                // Repeat-mode items act only when a playlist is loaded.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    String repeatMessage = null;
                    setRepeatMode(repeatMode, repeatMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    String repeatMessage = null;
                    setRepeatMode(repeatMode, repeatMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    String repeatMessage = null;
                    setRepeatMode(repeatMode, repeatMessage);
                    handled = true;
                }
                break;
            case R.id.share:
                shareMessage = "";
                // Share text comes from the service's now-playing text, unless it is "no track",
                // with the current item's web URI appended. Without an active track it is built
                // from the playlist's current row, and the channel name is the last fallback.
                if ((audioService != null) && (audioService.hasActiveTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                        if (!(nowPlaying.equals(getString(R.string.no_track)))) {
                            shareMessage = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasWebUri())) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(trackItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition returns to the same
                // row after the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio57988");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
        }
        if (handled) {
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. The wait dialog starts the info fetch for
     * pendingTrackItem; the info dialog copies the track-info fields into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_WAIT) {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams go through StreamInfoTask and get listener details; other
                    // tracks get their metadata read by a file-based task.
                    if (trackItem.type.isLiveStream()) {
                        String url = trackItem.uri;
                        // A live stream's listener details are fetched only for a URL that differs
                        // from lastBadHtml. Otherwise the dialog opens without them.
                        boolean newTask = differsFromLast(url);
                        if (newTask) {
                            pendingTrackItem = trackItem;
                            // The listener receives the fetched result for this item.
                            TrackInfoListener shoutcastListener = new Audio57988TrackFetchListener(this, trackItem);
                            StreamInfoTask task = new StreamInfoTask(shoutcastListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            // Without a fetch the dialog opens with ShoutcastInfo.empty(), so only
                            // the title and description appear.
                            ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                            showTrackInfo(trackItem, shoutcastInfo);
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        final MetadataCallback listener = new Audio57988MetadataCallback(this, trackItem);
                        // An asset track is read through a file descriptor opened at "folder/uri",
                        // or at the bare URI when the playlist has no folder or is not loaded yet.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String trackUrl = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + "/" + trackUrl;
                                } else {
                                    assetPath = trackUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio57988FallbackRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Non-asset tracks pass their URI to CacheTask.
                            CacheTask task = new CacheTask(listener);
                            trackInfoTask = task;
                            String trackUrl = trackItem.uri;
                            task.execute(trackUrl);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
            }
        } else if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                String trackInfoText;
                TextView detailText;
                View detailHeader = trackInfoView.findViewById(R.id.artist_heading);
                View detailLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                // Each section (artist, album, year, stream details, description) is shown with
                // its heading and divider only when its text is non-empty, and hidden entirely
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.VISIBLE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        trackInfoText = trackInfoArtist;
                        artistText.setText(trackInfoText);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.GONE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                detailHeader = trackInfoView.findViewById(R.id.album_heading);
                detailLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.VISIBLE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        trackInfoText = trackInfoAlbum;
                        albumText.setText(trackInfoText);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.GONE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                detailHeader = trackInfoView.findViewById(R.id.year_heading);
                detailLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.VISIBLE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        trackInfoText = trackInfoYear;
                        yearText.setText(trackInfoText);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.GONE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                detailHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                detailLine = trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.VISIBLE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        trackInfoText = trackInfoShoutcast;
                        detailText.setText(trackInfoText);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.GONE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }
                detailHeader = trackInfoView.findViewById(R.id.description_heading);
                detailLine = trackInfoView.findViewById(R.id.description_line);
                detailText = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.VISIBLE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        trackInfoText = trackInfoDescription;
                        detailText.setText(trackInfoText);
                        detailText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // scroll range is known.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (detailHeader != null) {
                        detailHeader.setVisibility(View.GONE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes before the menu opens;
     * an unexpected repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean onPrepareOptionsMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                item = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                item = null;
                switch (repeatMode) {
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
        return onPrepareOptionsMenu;
    }

    /**
     * Finishes a ringtone-type request after the storage permission prompt. The request code picks
     * the sound type; a denied or empty result sets nothing. The pending values are cleared on
     * every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed: EXPANDED status runs
     * the expansion again, and SAVED reloads the file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad state is reset before the playlist is refreshed.
            AdManager.reset();
            PlaylistStatus status = Audio57988_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the keys onCreate reads back; the keys must stay
     * identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the value
        // already held is not written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService if no bind is done or pending, registers the three local receivers, then
     * refreshes the controls. Receivers registered through LocalBroadcastManager receive only
     * broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayMode(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds, unregisters the receivers and drops view references so the next
     * onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio57988_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a completed or a pending bind. Both flags are cleared so the next onStart binds
        // again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
     * A real swatch colour paints the controls background; the text colour, or -1 for none, goes
     * to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
                intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws on any other
                // text, including a missing extra.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Paused starts the time-label blink; Playing and Preparing stop it; Stopped
                    // resets the bar and time and clears a real title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // position loop.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the playing marker follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.formatMillis(position);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". A real title that arrives while the service is
                // stopped is blanked if a real title is already shown.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                                trackTitle = "";
                            }
                        }
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages replace the track title.
                    setTrackTitle(message);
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
     * Reacts to PlaylistManager results. Loaded and expanded lists replace the activity's
     * playlist, take the stored modes and are synced to the service; a failed load falls back to
     * expanding from resources; an expansion error hides the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldSyncService = true;
                // Decided against the previous playlist, before it is replaced: the service is
                // re-synced only when it has no playlist or already held this one.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    shouldSyncService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio57988_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored shuffle and repeat modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackState();
                    // Resumes the blink when the service is paused on the new list.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild the list from the resource arrays.
                expandPlaylist();
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSyncService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    shouldSyncService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio57988_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save here, since expandPlaylist asked the manager to save after
                    // expanding.
                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS text is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files present and the
     * current playback, then asks for a row redraw if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio57988 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns a Boolean; rows are redrawn only for a change and when the
            // task was not cancelled.
            Boolean changed = (Boolean) o;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }
            // Both flags come from NetworkPolicy.isAllowed.
            boolean cacheAvailable = NetworkPolicy.isAllowed();
            boolean downloadAllowed = NetworkPolicy.isAllowed();
            if (activity.audioService != null) {
                Playlist audioPlaylist = activity.audioService.getPlaylist();
                boolean currentPlaylistLoaded = activity.playlist.isSamePlaylist(audioPlaylist);
                // When the service is playing another playlist, an empty item stands in, so no row
                // matches as playing.
                AudioItem playingItem = currentPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // The loop stops early as soon as the task is cancelled.
                for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String itemUrl = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (activity.cacheService.contains(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            // A record marked downloaded whose file is missing, or whose use the
                            // policy does not allow, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                } else {
                                    activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are resumed for downloadable, non-live items when
                            // the policy allows.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylistLoaded || !isPlayingItem)) {
                                activity.cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing item's record gets STREAMING, PLAYING or PAUSED to match the
                        // player; in any other player state it is left alone.
                        if (currentPlaylistLoaded && isPlayingItem) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService = activity.cacheService;
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheService = activity.cacheService;
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService = activity.cacheService;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setState(itemUrl, playState);
                            changed = true;
                        }
                    }
                }
            } else {
                int count = activity.playlist.size();
                for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String itemUrl = item.uri;
                        if (activity.cacheService.contains(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.downloaded) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(itemUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                } else {
                                    activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }
}
