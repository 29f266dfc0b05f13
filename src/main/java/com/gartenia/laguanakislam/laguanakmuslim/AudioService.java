/*
 * Runs one MediaPlayer at a time over the tracks of a Playlist and moves from track to track on
 * completion, on error and on the previous and next actions. Screens drive it with onStartCommand
 * intents and with the public methods they reach through LocalBinder. A worker thread swaps in a
 * loaded or expanded playlist through the static callbacks and the shared instance field. Every
 * change of state, track, title or position goes out as a local broadcast, and the state is
 * mirrored into the playlist. play() must only run once a playlist is set.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer, a bundled asset or a URL, in the foreground with a
 * notification. Screens start it with the actions below and bind it through LocalBinder; it tells
 * them what it does by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared, and Paused comes only from ACTION_PAUSE.
     * Stopped is the starting value and follows stop() or a failure that gives up.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * One package prefix covers all of these: the intent actions for onStartCommand, the extras
     * they and the broadcasts carry, and the broadcast actions.
     */
    private static final String PREFIX = "com.gartenia.laguanakislam.laguanakmuslim.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio";
    /**
     * Every startForeground call uses this one id, so each new track replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 57001;

    /** The running service, for the playlist managers' calls from their worker thread. */
    private static volatile AudioService instance;

    /** 2 while a podcast screen drives the service: its broadcasts carry it, and downloaded episodes play from the cache. */
    public int playerType;

    /** Errors in a row; the screens reset it when they hand over a playlist. */
    public int errorCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Volatile because the static playlist callbacks write it from another thread.
     */
    private volatile Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private String nowPlayingText = "";
    /** Where the next prepared track starts, in milliseconds. */
    private int startPosition;
    /**
     * True when the current non-asset track was opened from a cached file; isStreaming reads it.
     */
    private boolean playingFromCache;

    /**
     * A playlist read from its file goes to a service that has none yet.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // The field is read once into a local, so the null check and the use see the same service
        // even if onDestroy clears the field in between.
        AudioService service = instance;
        // This only fills an empty service and never replaces a playlist a screen has already
        // handed over.
        if (service != null && service.playlist == null) {
            service.playlist = loaded;
        }
    }

    /**
     * A service holding the playlist that was expanded goes on with the expanded one, its track and
     * repeat mode kept.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)) {
            if (service.currentItem != null) {
                // The current item is found by value rather than by its old index, so it stays
                // current even when expansion shifted the positions.
                expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
            }
            // The service's repeat mode and state win over those of the freshly built playlist.
            expanded.repeatMode = service.repeatMode;
            expanded.playerState = service.state;
            service.playlist = expanded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist callbacks and cleared again in onDestroy.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Without EXTRA_TRACK_INDEX the current track is played.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            // Resuming the paused track keeps the prepared player and its position. Any other
            // index or item is prepared anew, starting at EXTRA_SEEK_TO, which defaults to 0.
            if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause only acts while playing; in Preparing or Stopped it is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // play() returns at once for an index the playlist rejects, so in that case these
            // actions change nothing.
            play(playlist.previous());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            play(playlist.next(Playlist.TriggerType.MANUAL));
        }
        // If the system kills the service, it is not recreated to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Once this is null, the static playlist callbacks do nothing.
        instance = null;
        super.onDestroy();
    }

    private void play(int index) {
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The index and item are set before the old player goes, so every broadcast from here on
        // names the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Only one MediaPlayer exists at a time, because the old one is released before the new
        // one is made.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist folder when it has one: folder "a" with
                // uri "b.mp3" opens "a/b.mp3". A null or empty folder uses the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd);
                afd.close();
            } else {
                // Only player type 2 looks in the cache; any other type streams the uri as given.
                String cachedFile = playerType == 2 ? AudioCacheService.findCachedFile(currentItem.uri) : null;
                player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
                // This is only updated here, so after an asset track it keeps its last value;
                // isStreaming checks isAsset first.
                playingFromCache = cachedFile != null;
            }
            // The title, or the uri when the title is null or empty, is also the notification's
            // title, so it must be set before buildNotification.
            setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
            setState(PlayerState.Preparing);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            startForeground(NOTIFICATION_ID, buildNotification());
            // This returns at once, and onPrepared or onError carries on from there.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened counts as an error, the same as a playback error.
            fail(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared before setState, so the Stopped broadcast carries no current item.
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        stopForeground(true);
        // This ends the started state; the service is destroyed once no screen is bound to it
        // either.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Tells the screens; after fewer errors in a row than there are tracks the next track is tried,
     * else playback stops.
     */
    private void fail(String message) {
        errorCount++;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        // With 3 tracks, errors one and two move on to the next track and the third stops
        // playback, so a run of failures tries each track at most once. A next index of -1 also
        // stops.
        int next = errorCount < playlist.size() ? playlist.next(Playlist.TriggerType.COMPLETION) : -1;
        if (next != -1) {
            play(next);
        } else {
            // Unlike stop(), this leaves the service running with its current item and title; only
            // the player and the notification go.
            releasePlayer();
            setState(PlayerState.Stopped);
            stopForeground(true);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Receivers get the state as its enum name, such as "Playing", together with the player
        // type and the current item, which is null after stop().
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so repeating this for every
            // track is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens the screen named by the playlist, or the start screen
        // when it names none, with a fromNotification extra.
        Intent open = new Intent().setClassName(this, playlist.className != null ? playlist.className : MainActivity.class.getName())
                .putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The start offset applies only once; it is reset so the tracks that follow start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the track that follows a completion, and -1 ends both playback and
        // the service.
        int next = playlist.next(Playlist.TriggerType.COMPLETION);
        if (next != -1) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This is worked out before the field changes, because it compares against the old
        // playlist.
        boolean another = playlist != null && !playlist.isSamePlaylist(this.playlist);
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            // Only a different playlist starts playing; handing over the same one again never
            // restarts its track.
            if (autoPlay && another) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    /**
     * Whether the next playlist handed over starts playing at once. The same playlist handed over
     * again, as a screen does after reloading or refreshing it, goes on as it was.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Playing from the network rather than from the app's own files.
     */
    public boolean isStreaming() {
        // Cached files and assets do not count as streaming, and a stopped service never streams.
        return currentItem != null && !currentItem.isAsset() && !playingFromCache && state != PlayerState.Stopped;
    }

    public boolean hasActiveTrack() {
        // A track counts as active while Preparing, Playing or Paused.
        return currentItem != null && state != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The play position in milliseconds, -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        // The player is only asked while playing or paused, so Preparing and Stopped give -1.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Outside Playing and Paused the call is ignored and nothing is sent.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(millis);
            // Listeners get the requested position and the track's uri.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis).putExtra(EXTRA_FILE, currentItem.uri));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored in both places, so a playlist swapped in later by onPlaylistExpanded keeps it.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist it reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
