/*
 * Shows one podcast episode and drives its playback and offline caching through two bound
 * services: AudioService plays audio and AudioCacheService downloads files and remembers positions
 * and states. onStart fetches the playlist, shows the chosen track, binds both services and
 * registers three local broadcast receivers; onStop undoes all of it, so every service reference
 * may be null and each method checks before use. User actions from the buttons, options menu and
 * context menu become service calls or intents. Player, downloader and cache broadcasts then
 * update the seek bar, status text and menu visibility.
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

import java.util.Date;

public class Podcast16237_Episode extends AndromoActivity
{
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * -1 means not looked up yet. onCreate fills it from ChannelLookup using this class's full
     * name as a string, and showTrack uses it to name the podcast in analytics.
     */
    int podcastId = -1;
    
    /**
     * The same listener instances go on the play and pause buttons and are swapped onto
     * buttonsView by updatePlayPauseButtons, so a tap on the whole button area does whatever the
     * visible button does.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Null until onStart or onNewIntent fetch it from Podcast16237_PlaylistManager, or until
     * audioServiceConnection adopts the service's playlist. When both describe the same list, the
     * connection replaces this with the service's own object, so current-index changes made by the
     * service show here.
     */
    private Playlist playlist;
    /**
     * Set only when onToolbarSwatchReady receives a color other than -1; it then paints the
     * controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Starting tint for the control icons and time texts. applyColorScheme replaces it with the
     * toolbar theme's text color or a swatch text color.
     */
    private int textColor = 0xdfffffff;
    
    /**
     * Gates every download, cancel and delete menu entry. Nothing in this class assigns it, so it
     * stays true for all instances.
     */
    private static boolean downloadsEnabled = true;
    
    /**
     * Index of the shown track in playlist, or -1 for none yet. This differs from
     * playlist.getCurrentIndex(), which is the track the player is on; most checks compare the two
     * to decide whether the shown track is the one playing. It is saved under "Track" across
     * recreation.
     */
    private int trackIndex = -1;
    /**
     * True shows the share entry as a toolbar action with an icon; false removes it from the
     * options menu.
     */
    private boolean shareEnabled = true;
    /**
     * STREAM plays an uncached web track straight from the network. Any other mode downloads it
     * first and then plays it. onStart reloads this from PodcastPreferences, so a change made on
     * the preferences screen applies on return.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity on the main thread; the DELETED handler uses it to restore the
     * real status 4.5 seconds later.
     */
    private final Handler handler = new Handler();
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * bindPending is set as soon as bindService is called, and audioServiceBound only once the
     * connection delivers a non-null service. onStop unbinds if either is set, so a bind still in
     * flight is released too.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean bindPending;
    
    /**
     * Same pair of flags as for the audio service, for the cache service binding made in onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    
    /**
     * A non-null receiver is registered. onStart registers only null ones and onStop unregisters
     * and nulls them, so each registration is paired with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * View handles are filled lazily through findViewById by the helpers below. onStop clears
     * statusText and seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    // Toggled on each blink of the current time text
    private boolean blinkVisible;
    
    // Flashes the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The blinker may tick before any code has looked up the time view; with no view there
            // is nothing to flash and the flag is left alone.
            if(currentTimeText != null)
            {
                // Each tick applies the flag and then flips it, so visible and invisible
                // alternate. stopBlinking forces the text back to visible.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // Keeps the seek bar in step with the player once a second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // When the player is neither playing nor paused nothing is done and nothing is
            // reposted, so the chain ends.
            if(seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                // The bar is moved only while the shown track is the one the player is on.
                // Otherwise the bar keeps the shown track's saved position, but polling still goes
                // on while the player plays another track.
                if(isCurrentTrackPlaying())
                {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or below is shown as 0:00 instead of being formatted.
                    if(position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                // Reposts itself only while playing. Once paused, the chain stops, and
                // updateSeekBar starts a new one when playback resumes. Posting on the seek bar
                // runs the next tick on the UI thread.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(Podcast16237_Episode.this.seekBarUpdater, 1000);
                }
            }
        }
    };
    
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color was found. Then the backgrounds keep their layout colors and
        // only the text color is applied.
        if(color != -1)
        {
            toolbarColor = color;
            
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            
            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        // The textColor parameter shadows the field here. A -1 text color makes applyColorScheme
        // fall back to the toolbar theme.
        applyColorScheme(textColor);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static NavigationHelper whether a parent can be reached, using the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }
    
    /**
     * One helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast16237_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Obtained before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
        setToolbarTitle(R.string.Podcast16237_activity_title);
    
        // The music_controls stub is replaced by the episode_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
        
            View inflated = stub.inflate();
            // If inflation produces no view, the stub is hidden so it takes no space.
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
    
        // Buttons are looked up only if not already cached. Registering them for a context menu
        // makes a long press open the menu built in onCreateContextMenu.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
    
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
    
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
    
        // The whole button area also opens the context menu; its click listener is set later by
        // updatePlayPauseButtons.
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
    
        if(podcastId == -1)
        {
            podcastId = ChannelLookup.lookupId(this, "com.gartenia.laguanakislam.laguanakmuslim.Podcast16237");
        }
    
        // Restores the shown track. Bundle.getInt returns 0 when the key is absent. The track is
        // shown here only if a playlist is already loaded; otherwise onStart shows the restored
        // trackIndex after it fetches the playlist.
        if(savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    
        // Without a restored index, the launching intent's TRACK_INDEX extra picks the track.
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    
                playlist = Podcast16237_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call when the
        // base activity loads ads later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Passing -1 makes applyColorScheme read the text color from the toolbar theme until a
        // swatch arrives.
        applyColorScheme(-1);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Store handle to "Goto Current Track" option so we can enable/disable it later
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
    
        if(shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The boolean is passed to an overload in the base activity, which decides what it does.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs on every invalidation. Go to current track is visible only when the service holds
        // the same playlist, the service has a current track, and that track is not the shown one.
        // For example, service on index 3 with trackIndex 5 shows it; trackIndex 3 hides it.
        if(gotoCurrentItem != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                
                gotoCurrentItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // A track is downloadable only if it has a web URI and is not yet cached. Download also
        // needs canDownload, so the state is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
        // Cancel needs QUEUED or DOWNLOADING. Delete needs the file cached.
        if(downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = false;
            
            if(item != null && item.hasWebUri() &&
                    !audioCacheService.isCached(fileUri))
            {
                downloadable = true;
            }
            
            if(downloadItem != null)
            {
                downloadItem.setVisible(downloadable && canDownload(fileUri));
            }
            
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }
            
            if(deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        }
        else
        {
            // Without downloads, a bound cache service or a playlist, all three download entries
            // are hidden.
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Shows the track the player is on, taken from the shared playlist's current
                // index, rather than the shown one.
                if(playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if(currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            
            case R.id.share:
            {
                // The activity title is the fallback text. Once a playlist exists it is replaced
                // by the episode text, which stays empty if trackIndex has no item.
                String messageText = getTitle().toString();
                
                String episodeTitle = "";
                String episodeAuthor = "";
                String episodeUrl = "";
                String episodeDate = "";
                
                if(playlist != null)
                {
                    String episodeText = "";
                    
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        episodeTitle = audioItem.title;
                        String episodeCategory = audioItem.album;
                        episodeAuthor = audioItem.artist;
                        episodeDate = audioItem.date;
                        episodeUrl = audioItem.uri;

                        boolean hasCategory = (episodeCategory != null && episodeCategory.length() > 0);
                        boolean hasAuthor = (episodeAuthor != null && episodeAuthor.length() > 0);
                        boolean hasDate = (episodeDate != null && episodeDate.length() > 0);
                        
                        // Details are joined inside parentheses after the title, in the order
                        // category, author, date. For example, title "Ep 1" with author "A" and a
                        // parseable date gives "Ep 1 (A, <abbreviated date>)". A date that
                        // DateParser cannot read is left out.
                        if(hasCategory || hasAuthor || hasDate)
                        {
                            String details = episodeTitle + " (";
                            if(hasCategory)
                            {
                                details = details + episodeCategory;
                                
                                if(hasAuthor)
                                {
                                    details = details + ", " + episodeAuthor;
                                }
                                
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(episodeDate);
                                    if(date != null)
                                    {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAuthor)
                            {
                                details = details + episodeAuthor;
                                
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(episodeDate);
                                    if(date != null)
                                    {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate)
                            {
                                Date date = DateParser.parse(episodeDate);
                                if(date != null)
                                {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            
                            episodeTitle = details + ")";
                        }
                        
                        // The episode URI is appended after a space so the shared text carries a
                        // link to the audio.
                        episodeText = episodeTitle + " " + episodeUrl;
                    }
                    
                    messageText = episodeText;
                }
                
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is placed into the listening_to string resource and offered to
                // any app that accepts plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
                startActivity(intent);
                
                return true;
            }
            
            case R.id.rewind:
            {
                // Acts only when the service holds this playlist. It seeks the player to 0 and
                // clears the saved cache position of the player's current item. The bar is reset
                // only if the shown track is that item.
                if(isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if(audioItem != null)
                            {
                                audioCacheService.setPosition(audioItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if(seekBar != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            
            case R.id.stop:
            {
                // Stopping goes through a STOP intent to the service instead of a direct call.
                if(isPlaylistPlaying())
                {
                    Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                
                return true;
            }
    
            case R.id.download:
            {
                // Calls the cache directly when bound. Otherwise it starts AudioCacheService with
                // a DOWNLOAD intent and AUTOPLAY false, so the download still begins before the
                // binding completes.
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                    startService(intent);
                }
                
                return true;
            }
    
            case R.id.cancel_download:
            {
                // Cancel works only through a bound cache service; unbound, the choice does
                // nothing.
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                
                return true;
            }
    
            case R.id.delete:
            {
                // Deletes directly when bound, otherwise through a DELETE intent that carries the
                // file URI.
                if(audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                
                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids 11 to 19 are the ones onCreateContextMenu adds. Cases 14 and 15, and case 11 when an
        // item exists, break out of the switch to record a Play analytics event below; every other
        // case returns at once.
        switch(item.getItemId())
        {
            case 14: // stream
            {
                // Streams even if the saved preference is download-first.
                playWithType(PlayMode.STREAM);
            }
            break;
            
            case 15: // play
            {
                // Uses the play mode read from preferences in onStart.
                playWithType(playMode);
            }
            break;
            
            case 16: // pause
            {
                // Pauses only if the shown track is the one the player is on.
                if(isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            }
            
            case 17: // stop
            {
                if(isPlaylistPlaying())
                {
                    Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            }
            
            case 18: // rewind
            {
                // Same steps as the rewind option in the options menu.
                if(isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if(audioItem != null)
                            {
                                audioCacheService.setPosition(audioItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if(seekBar != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            }
    
            case 11: // download and play
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        // Each download-and-play gets a fresh id from PendingIdGenerator, so
                        // separate downloads carry separate play intents. The pending intent lets
                        // the cache start playback of this track once the file is stored.
                        int notificationId = PendingIdGenerator.next();

                        PendingIntent pendingIntent = Podcast16237.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);
                    
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
                        }
                        else
                        {
                            // The unbound path sends the same pending intent through the
                            // AUTOPLAY_INTENT extra with AUTOPLAY true.
                            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Leaves the switch so the Play analytics event below is recorded; if no
                        // item was found, the case returns without it.
                        break;
                    }
                }
                return true;
            }
    
            case 12: // download
            {
                // Plain download without autoplay, sent the same way as the options-menu download.
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
    
            case 13: // cancel download
            {
                // As in the options menu, cancelling needs a bound cache service.
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
    
            case 19: // delete
            {
                // Deletes the cached copy directly, or through a DELETE intent when the service is
                // not bound.
                if(audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            
            default:
                return super.onContextItemSelected(item);
        }
        
        getActivityTitleForAnalytics();
        // Reached only by the cases that break; it records a Play event for this podcast.
        Analytics.track(getActivityTypeForAnalytics(), "Play", "Podcast16237");
        return true;
    }
    
    private void applyColorScheme(int color)
    {
        // -1 means use the toolbar theme's text color. If the theme attribute resolves to 0, the
        // current field value is kept.
        if(color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else
        {
            this.textColor = color;
        }
        
        // SRC_IN replaces the icon's color with the text color while keeping its shape, so both
        // play and pause icons match the text.
        ImageView button = (ImageView) findViewById(R.id.play);
        if(button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.pause);
        if(button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView) findViewById(R.id.time_current);
        if(text != null)
        {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if(text != null)
        {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if(text != null)
        {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if(text != null)
        {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if(text != null)
        {
            text.setTextColor(textColor);
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            // Replacing the stored intent makes later getIntent calls, as in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            
            // A null playlist from the manager keeps the one already held, so a new intent never
            // clears the current list.
            Playlist playlist = Podcast16237_PlaylistManager.getPlaylist();
            if(playlist != null)
            {
                this.playlist = playlist;
            }
            
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing extra gives -1 and leaves the shown track as it was.
            if(trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        
        // Read back in onCreate under the same "Track" key.
        state.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Fetches the playlist once; a list adopted from the service or set by onNewIntent is
        // kept.
        if(playlist == null)
        {
            playlist = Podcast16237_PlaylistManager.getPlaylist();
        }
        
        if(playlist != null)
        {
            int trackToPlay = -1;
    
            // A track already chosen, whether restored or shown before a stop, wins over the
            // intent extra, so returning to the screen does not jump back to the launching track.
            if(trackIndex != -1)
            {
                trackToPlay = trackIndex;
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1)
                    {
                        trackToPlay = trackIndex;
                    }
                }
            }
    
            if(trackToPlay != -1)
            {
                showTrack(trackToPlay);
            }
        }
        
        playMode = PodcastPreferences.getPlayMode(this);
        
        // bindPending blocks a second bind while the first is still connecting. The START intent
        // carries player type 2, the value the receivers and connection compare against.
        if(!audioServiceBound && !bindPending)
        {
            bindPending = true;
            
            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    
        if(!cacheServiceBound && !cacheBindPending)
        {
            // The cache service is started as well as bound, so it keeps running, and downloads go
            // on, after onStop unbinds.
            cacheBindPending = true;
        
            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
        
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Podcast16237_cache.dat");
        }
        
        if(audioServiceReceiver == null)
        {
            // Player broadcasts covered are state, now-playing text, position, track change and
            // error. Registered through LocalBroadcastManager, so only broadcasts from this app's
            // process arrive.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if(fileDownloaderReceiver == null)
        {
            // Download progress, completion, cancellation and errors from the file downloader.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
    
        if(audioCacheServiceReceiver == null)
        {
            // Cache events: file loaded, download start and end, already cached, status change,
            // delete, cancel and error.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
    
        // The audio service is normally still connecting at this point, so the bar is set up only
        // if a service reference is already held. The connection callback calls updateSeekBar
        // again once bound.
        updateSeekBar();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Detach runs before the reference is cleared below, since it receives the service
        // instance.
        AudioCacheService.detach(this, audioCacheService);
        
        // Unbinds if bound or still binding, then resets both flags so the next onStart binds
        // again.
        if(audioServiceBound || bindPending)
        {
            unbindService(audioServiceConnection);
            
            audioServiceBound = false;
            bindPending = false;
            audioService = null;
        }
    
        if(cacheServiceBound || cacheBindPending)
        {
            unbindService(cacheServiceConnection);
        
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    
        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
    
        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
    
        // Other view caches survive a stop; these two are cleared so the next lookup refreshes
        // them.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onBackPressed()
    {
        // Finishes explicitly before the default back handling.
        finish();
        super.onBackPressed();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Built anew on every long press.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if(menu == null)
        {
            return;
        }
        
        // Entries are added only when the cache service is bound and a playlist exists. Otherwise
        // the menu shows just its header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    
        if(audioCacheService != null)
        {
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                // Uncached web tracks get the download-related entries. Assets, cached files and
                // tracks without a web URI get plain play, pause and stop in the else branch.
                if(item != null && item.hasWebUri() &&
                                   !audioCacheService.isCached(getCurrentFile()))
                {
                    if(downloadsEnabled && canDownload(getCurrentFile()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
    
                    if(isQueuedOrDownloading(getCurrentFile()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
    
                    // Stream is offered unless the cache already reports the file as streaming,
                    // downloading, downloaded, playing or paused. For example, a file in state
                    // NONE or CANCELLED can be streamed.
                    boolean canStream = false;
                    
                    String file_stream = getCurrentFile();
                    CacheItem.CacheState state;
                    if(audioCacheService != null && ((state = audioCacheService.getState(file_stream)) == CacheItem.CacheState.STREAMING ||
                            state == CacheItem.CacheState.DOWNLOADING ||
                            state == CacheItem.CacheState.DOWNLOADED ||
                            state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.PAUSED))
                    {
                        canStream = false;
                    }
                    else
                    {
                        canStream = true;
                    }
    
                    if(canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
    
                    // isCurrentTrackPlaying is true only with a non-null audioService, so the
                    // isPlaying and isPaused calls after it are made only with a bound service.
                    if(isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
    
                    if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if(audioService != null)
                    {
                        // Play is offered unless the shown track is the one actually playing; a
                        // paused or other track gets Play.
                        if(!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
    
                        if(isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
    
                        if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
    
                    }
                    else
                    {
                        // With no audio service, isCurrentTrackPlaying is false, so Play is always
                        // offered.
                        if(!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
    
                // Rewind appears only once the bar has moved past the start.
                if(seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
    
                if(audioCacheService.isCached(getCurrentFile()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    private static void addMenuItem(ContextMenu menu, int id, int title)
    {
        // Skips an id already in the menu, so repeated adds cannot create duplicate entries.
        if(menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }
    
    /**
     * Null until onCreateOptionsMenu runs; all users check before touching them.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the binder's reference. If it yields null the
            // connection is ignored, and audioServiceBound stays false.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if(audioService == null)
            {
                return;
            }
            
            audioServiceBound = true;
            
            // Now that the player is reachable, the bar can show its live position.
            updateSeekBar();

            if(playlist != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // Reconciles playlists. An empty service takes ours. A matching one is adopted so
                // both sides share one object and its current index. A different one is replaced
                // only when its player is not preparing, playing or paused, so another list's
                // active playback is never cut off.
                if(activePlaylist == null ||
                   activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    if(playlist.matches(activePlaylist))
                    {
                        playlist = activePlaylist;
                    }
                    else if(activePlaylist.playerState != AudioService.PlayerState.Preparing &&
                            activePlaylist.playerState != AudioService.PlayerState.Playing &&
                            activePlaylist.playerState != AudioService.PlayerState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                
                // Rebuilds the options menu so Go to current track and the download entries
                // reflect the new service.
                supportInvalidateOptionsMenu();
                
                if(audioService != null)
                {
                    // If the shown track is paused in the player, the elapsed time resumes
                    // flashing.
                    if(playlist.getCurrentIndex() == trackIndex)
                    {
                        if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            if(item != null && item.isSameAs((audioService.getCurrentItem())))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a playlist of its own, this screen adopts the service's playlist when
                // the player type is 2 and its className equals this class name, or its name is
                // contained in this class name. It then shows the player's current track.
                Playlist activePlaylist = audioService.getPlaylist();
                if(activePlaylist != null && activePlaylist.size() > 0)
                {
                    if(audioService.playerType == 2)
                    {
                        String target = getClass().getName();
                        if(target.equals(activePlaylist.className) ||
                                target.contains(activePlaylist.name))
                        {
                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName compontentName)
        {
            // bindPending is left as it is, so onStop still unbinds.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
        
            cacheServiceBound = true;

            if(audioCacheService != null)
            {
                // The cache is told which files hold its entries before any lookup, so state and
                // position queries below read this podcast's data.
                audioCacheService.setSharedCacheFile("audio_cache.dat");
                audioCacheService.setCacheFile("Podcast16237_cache.dat");
            
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        updateCacheStatus(item.uri);
                    
                        // A saved position is restored only when the player is not on this track,
                        // because a live player position beats the stored one.
                        boolean sameTrack = (audioService != null &&
                                playlist.matches(audioService.getPlaylist()) && 
                                audioService.getPlaylist().getCurrentIndex() == trackIndex);
                        
                        if(!sameTrack)
                        {
                            restoreSeekPosition(item.uri);
                        }
                    }
                
                    updateDownloadMenuItems();
                }
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
                int playerType = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.CURRENT_ITEM");
                
                // A state change is applied only for player type 2, with a playlist and item
                // present, when the player's current index is the shown track and the broadcast
                // item is that same track. Any other state change resets the bar, shows Play and
                // stops the blinking.
                if((playerType == 2 &&
                        playlist != null &&
                        audioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())))
                {
                    // stateName must be the exact name of a PlayerState constant; Enum.valueOf
                    // throws on any other value, including null.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    updatePlayPauseButtons((state == AudioService.PlayerState.Playing));
                
                    if(state == AudioService.PlayerState.Playing)
                    {
                        updateSeekBar();
                        stopBlinking();
                    
                        String fileName = getCurrentFile();
                        CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
                    
                        // The cache's own state, such as STREAMING or DOWNLOADED, wins. PLAYING is
                        // shown only when the cache reports NONE.
                        CacheItem.CacheState cacheState = resolveCacheState(fileName, defaultState);
                        showCacheStatus(cacheState);
                    }
                    else if(state == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    
                        CacheItem.CacheState cacheState;
                    
                        // Paused always shows PAUSED, whatever the cache holds.
                        cacheState = CacheItem.CacheState.PAUSED;
                    
                        showCacheStatus(cacheState);
                    }
                    else if(state == AudioService.PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                    
                        String fileName = getCurrentFile();
                        CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
                    
                        CacheItem.CacheState cacheState = resolveCacheState(fileName, defaultState);
                        showCacheStatus(cacheState);
                    }
                    else if(state == AudioService.PlayerState.Preparing)
                    {
                        stopBlinking();
                    
                        if(playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for a web track not yet cached. Local or
                            // cached tracks leave the status alone while preparing.
                            if(item != null && item.hasWebUri() &&
                                    (audioCacheService == null ||
                                            !audioCacheService.isCached(item.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                
                    if(AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing)
                    {
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action))
            {
                String audioFile = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE");
                // Only positions for the shown file are applied. Each one is also saved in the
                // cache so restoreSeekPosition and later plays start from it.
                if(isCurrentFile(audioFile))
                {
                    int currentPosition = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if(seekBar != null)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
            
                    if(audioCacheService != null)
                    {
                        audioCacheService.setPosition(audioFile, currentPosition);
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the player to its new track so the screen keeps showing what is playing.
                int newTrackIndex = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex)
                {
                    showTrack(newTrackIndex);
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if(audioService != null)
                {
                    CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                    showCacheStatus(state);
                }
            }
        }
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        long bytes = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TOTAL_BYTES", 0);
                        
                        // With a known total, the status reads as x of y and the bar shows
                        // progress. The bar hides itself once progress reaches max, meaning
                        // complete. An unknown total of 0 or less shows only the bytes received.
                        if(totalBytes > 0)
                        {
                            String message = TimeFormatter.formatDownloadProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            
                            // Both byte counts pass through the same conversion so they fit the
                            // ProgressBar's int range while keeping their ratio.
                            int progress = TimeFormatter.toProgressUnits(bytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                        
                            if(downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
    
                            if(downloadProgress != null)
                            {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            String message = TimeFormatter.formatDownloadSize(context, bytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                        showCacheStatus(state);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                        // A message carried with the broadcast is shown in the error format;
                        // without one, the generic ERROR label is used.
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(message);
                        }
                        else
                        {
                            CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                            showCacheStatus(state);
                        }
                        
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if(filename != null)
                {
                    // A load of either the shared cache file or this podcast's file may change
                    // cached states, so the download entries are recomputed.
                    if(filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast16237_cache.dat"))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    
                        CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                        showCacheStatus(state);

                        // The cache entry is marked DOWNLOADED. It also records the player's
                        // current position, if the player is on this track, so the next play
                        // starts from there.
                        if(audioCacheService != null && playlist != null)
                        {
                            // -1 marks that there is no live position. isCurrentTrackPlaying
                            // compares only the playlist and index, so a paused player's position
                            // is kept as well.
                            int currentPosition = -1;
                        
                            if(isCurrentTrackPlaying())
                            {
                                currentPosition = audioService.getCurrentPosition();
                            }
                        
                            if(currentPosition != -1)
                            {
                                // Records DOWNLOADED together with the position, so playing the
                                // stored file resumes where listening stopped.
                                audioCacheService.setPosition(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        String message = context.getString(R.string.status_deleted);
                        setStatusMessage(message);
    
                        // Shows the deleted message for 4.5 seconds, then replaces it with the
                        // player's state, or the cache state when the player is idle or unbound,
                        // and refreshes the menu.
                        if(handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(audioService != null)
                                    {
                                        if(audioService.isPlaying())
                                        {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if(audioService.isPaused())
                                        {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else if(audioCacheService != null)
                                        {
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    else
                                    {
                                        if(audioCacheService != null)
                                        {
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        
                        String toastMessage = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast16237_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        // Cancellation from the cache mirrors the downloader's cancel handling,
                        // without touching the progress bar.
                        CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                        showCacheStatus(state);
    
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        // Prefers the message carried with the broadcast; without one, the generic
                        // ERROR label is shown.
                        String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(message);
                        }
                        else
                        {
                            CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                            showCacheStatus(state);
                        }
                        
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE");
                if(fileName != null &&
                        fileName.length() > 0)
                {
                    if(fileName.equals(getCurrentFile()))
                    {
                        String statusName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATUS");
                        if(statusName != null)
                        {
                            // The status name must match a CacheState constant, or Enum.valueOf
                            // throws.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showCacheStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    private void playWithType(PlayMode playMode)
    {
        // Needs a playlist and a valid track index; otherwise nothing happens. The service is
        // given our playlist and autoplay before any PLAY intent, so the index in the intent
        // refers to this list.
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                // Bundled assets play at once from the bar's current position. That position is
                // also saved to the cache so it survives a restart.
                if(item.isAsset())
                {
                    Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", seekPosition);
                    if(audioCacheService != null)
                    {
                        audioCacheService.setPosition(item.uri, seekPosition);
                    }
                
                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    showCacheStatus(state);
                
                    startPlaybackService(intent);
                }
                else if(item.type.isLiveStream())
                {
                
                }
                else if(item.hasWebUri())
                {
                    // Web tracks need the cache service to decide between the local file,
                    // streaming and downloading. Without it, an error toast is shown.
                    if(audioCacheService != null)
                    {
                        if(audioCacheService.isCached(item.uri))
                        {
                            Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                            
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPosition(item.uri, seekPosition);

                            boolean sameTrack = (audioService != null &&
                                audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri));
                    
                            CacheItem.CacheState state;
                            
                            // A cached file shows PLAYING, unless the player is already streaming
                            // this same track. For example, a track downloaded mid-stream keeps
                            // its STREAMING label until it is replayed.
                            if(sameTrack && audioService.isStreaming())
                            {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                state = CacheItem.CacheState.PLAYING;
                            }
                            
                            showCacheStatus(state);
                                
                            startPlaybackService(intent);
                            return;
                        }
                        else
                        {
                            if(playMode == PlayMode.STREAM)
                            {
                                Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                        
                                int seekPosition = getSeekProgress();
                                intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", seekPosition);
                                audioCacheService.setPosition(item.uri, seekPosition);
                        
                                boolean sameTrack = (audioService != null &&
                                        audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri));
    
                                CacheItem.CacheState state;
                                
                                // The mirror case: an uncached track is labelled STREAMING unless
                                // the player is already on it and not streaming.
                                if(sameTrack && !audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
    
                                showCacheStatus(state);
                                
                                startPlaybackService(intent);
                            }
                            else if(canDownload(item.uri))
                            {
                                String fileUri = item.uri;
                                if(fileUri != null && fileUri.length() > 0)
                                {
                                    if(NetworkPolicy.isAllowed())
                                    {
                                        int seekPosition = getSeekProgress();

                                        audioCacheService.setPosition(item.uri, seekPosition);
                                        // download returns false when the cache cannot start the
                                        // download, and the user is told.
                                        if(!audioCacheService.download(fileUri, false, true, Podcast16237.createPlayPendingIntent(this, playlist, trackIndex, item.title, PendingIdGenerator.next())))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        // When NetworkPolicy refuses, the external-storage error
                                        // is shown and nothing is queued.
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    private void showTrack(int index)
    {
        if(playlist != null)
        {
            // Indexes without an item are ignored and trackIndex keeps its old value. Every view
            // update below applies only to a real item.
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                trackIndex = index;
                
                String title = item.title;
                String description = item.description;
                String dateText = "";
                
                if(item.date != null && item.date.length() > 0)
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if(date != null)
                    {
                        // Parseable dates become a relative span counted in minutes or more, with
                        // abbreviated units and months, such as a few days ago. A date DateParser
                        // cannot read is shown as its raw text.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateText = item.date;
                    }
                }
                
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if(titleView != null)
                {
                    titleView.setText(title);
                }
                
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null)
                {
                    // The track number is 1-based: trackIndex 0 in a 12-item playlist passes 1 and
                    // 12 to x_of_y.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if(trackView != null)
                    {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if(trackView != null)
                {
                    trackView.setVisibility(View.GONE);
                }
                
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if(dateText != null && dateText.length() > 0)
                {
                    if(dateView != null)
                    {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if(dateView != null)
                {
                    dateView.setVisibility(View.GONE);
                }
                
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if(descriptionView != null)
                {
                    // A null description shows the no_description string. An empty one is shown as
                    // empty.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                
                // No artist text is configured for this podcast, so the artist section stays hidden
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if(artist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                
                // The progress bar stays only while the cache reports DOWNLOADING for this track.
                // The saved position is restored afterwards, so the bar shows where listening
                // stopped.
                updateCacheStatus(item.uri);
                if(getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                restoreSeekPosition(item.uri);
                
                // item.duration is in seconds and is multiplied by 1000 into milliseconds. For
                // example, 90 becomes 90000, the total time 1:30 and the bar's max. A missing or 0
                // duration leaves the earlier total and max in place.
                if(item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(item.duration * 1000));
                    // getSeekBar also fills the seekBar field used on the next line.
                    if(getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                
                updateGotoMenuItem();
                updateDownloadMenuItems();
                updatePlayerState();
                
                getActivityTitleForAnalytics();
                // Records the shown track under the podcast's name from ChannelLookup.
                Analytics.track("Podcast (" + ChannelLookup.lookupName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }
    
    private SeekBar getSeekBar()
    {
        // Looked up once and cached; onStop clears the cache so a restart finds the view again.
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }
    
    private void showCacheStatus(CacheItem.CacheState state)
    {
        if(statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if(statusText != null)
        {
            // STOPPED and READY clear the status line. Every other state shows its own label.
            if(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
            {
                statusText.setText(state.getLabel(this));
            }
            else
            {
                statusText.setText("");
            }
        }
    }
    
    private void setStatusMessage(String message)
    {
        if(statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if(statusText != null)
        {
            // Free text for progress, errors and buffering; the next showCacheStatus call replaces
            // it.
            statusText.setText(message);
        }
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if(buttonsView != null)
        {
            // Exactly one of play or pause is visible. The button area's click does the same,
            // pausing while playing and playing otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        
        if(playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        
        if(pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    private CacheItem.CacheState getCacheStatus(String file)
    {
        if(audioCacheService != null)
        {
            return audioCacheService.getState(file);
        }
        
        // Without a bound cache every file counts as NONE, which resolveCacheState treats as
        // unknown.
        return CacheItem.CacheState.NONE;
    }
    
    private void updateCacheStatus(String file)
    {
        // Without a bound cache, the status line is left unchanged.
        if(audioCacheService != null)
        {
            showCacheStatus(audioCacheService.getState(file));
        }
    }
    
    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        
        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    private void restoreSeekPosition(String file)
    {
        if(audioCacheService != null)
        {
            int position = audioCacheService.getPosition(file);
            // Only positive saved positions move the bar. A 0 or missing position leaves the bar
            // where it is.
            if(position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }
    
    private void updateGotoMenuItem()
    {
        if(gotoCurrentItem != null)
        {
            boolean visible = gotoCurrentItem.isVisible();
            // Shown only when the service holds this playlist, a track is shown, and the player is
            // on a different one. The menu is invalidated only when visibility actually changes.
            boolean show = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            
            if(visible != show)
            {
                gotoCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(String time)
    {
        if(totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        
        if(totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }
    
    private void setCurrentTime(String time)
    {
        if(currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        
        if(currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }
    
    private void updateDownloadMenuItems()
    {
        // Recomputes the download entries like onPrepareOptionsMenu. Here cancel needs DOWNLOADING
        // alone. The menu is invalidated only when at least one visibility changed, so frequent
        // progress broadcasts do not rebuild it each time.
        boolean changed = false;
        
        if(audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.hasWebUri() && !audioCacheService.isCached(fileUri));
            
            if(downloadItem != null)
            {
                boolean show = downloadable && canDownload(fileUri);
                if(downloadItem.isVisible() != show)
                {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            
            if(cancelDownloadItem != null)
            {
                boolean show = downloadable && isDownloading(fileUri);
                if(cancelDownloadItem.isVisible() != show)
                {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            
            if(deleteItem != null)
            {
                boolean show = audioCacheService.isCached(getCurrentFile());
                if(deleteItem.isVisible() != show)
                {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        
        if(changed)
        {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void updatePlayerState()
    {
        if(audioService != null)
        {
            // Applies the player's overall state to the screen. Unlike the STATE_CHANGED handler,
            // it does not check that the player is on the shown track.
            updatePlayPauseButtons(audioService.isPlaying());
            
            AudioService.PlayerState state = audioService.getPlayerState();
            if(state == AudioService.PlayerState.Playing)
            {
                updateSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            }
            else if(state == AudioService.PlayerState.Paused)
            {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if(state == AudioService.PlayerState.Stopped)
            {
                // A stopped player resets the bar and shows the cache's state, or STOPPED when the
                // cache has NONE, which clears the status line.
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            }
            else if(state == AudioService.PlayerState.Preparing)
            {
                stopBlinking();
                
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null && item.hasWebUri() &&
                            (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    
    private void resetSeekBar()
    {
        // Shared by the stop and mismatch paths: progress 0 and 0:00, keeping the max.
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    private void updateSeekBar()
    {
        // Always looks the bar up again, since onStop clears the cached handle.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null)
        {
            // Live data is used only while the player is playing or paused on the shown track of
            // this playlist. The max comes from the player's duration in milliseconds, and a 1
            // second poll starts if playing.
            boolean currentTrack = (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    audioService.getPlaylist().getCurrentIndex() == trackIndex);
            
            if((audioService.isPlaying() || audioService.isPaused()) && currentTrack)
            {
                seekBar.setMax(audioService.getDuration());
                
                int position = audioService.getCurrentPosition();
                if(position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else
            {
                // Otherwise the bar shows the position saved in the cache for the shown track, or
                // 0 when nothing is saved or the cache is unbound.
                AudioItem item = null;
                if(playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                
                if(audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getPosition(item.uri);
                    if(position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // A user drag seeks the player only if it is on the shown track. The position
                    // is always saved to the cache, so playWithType and later visits start from
                    // the dragged point.
                    if(fromUser && audioService != null)
                    {
                        if(isCurrentTrackPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        
                        if(audioCacheService != null)
                        {
                            audioCacheService.setPosition(getCurrentFile(), progress);
                        }
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }
                
                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            
            // Pause is shown only when the player is actually playing the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
        }
    }
    
    private void startBlinking()
    {
        if(timeBlinker != null)
        {
            // Starts the flashing that the timer's runnable performs.
            timeBlinker.start();
        }
    }
    
    private void stopBlinking()
    {
        // Stops only once the time text has been looked up, and leaves it visible so it is not
        // stuck hidden mid-blink.
        if(timeBlinker != null && currentTimeText != null)
        {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds a playlist matching ours, whatever the player's state,
        // including stopped.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
    private boolean isCurrentTrackPlaying()
    {
        // True when the player's current index in a matching playlist is the shown track, whether
        // it is playing, paused or stopped.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.getPlaylist().getCurrentIndex() == trackIndex);
    }
    
    private boolean isDownloading(String file)
    {
        // False without a bound cache; true only for DOWNLOADING, so a queued file does not count.
        boolean downloading = false;
        
        if(audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getState(file);
            downloading = (status == CacheItem.CacheState.DOWNLOADING);
        }
        
        return downloading;
    }
    
    private boolean canDownload(String file)
    {
        // Downloading is allowed unless the file is queued, downloading, downloaded or playing.
        // With no bound cache it is never allowed.
        boolean downloadable = false;
        
        if(audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getState(file);
            downloadable = (status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING);
        }
        
        return downloadable;
    }
    
    private boolean isQueuedOrDownloading(String file)
    {
        // Counts both waiting and active downloads; this is the test used for the cancel entries.
        boolean queued = false;
        
        if(audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getState(file);
            
            queued = (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING);
        }
        
        return queued;
    }
    
    private boolean isCurrentTrack()
    {
        // Compares the shared playlist's current index with the shown track without asking the
        // service.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Plays with the preference mode and records a Play event.
            playWithType(playMode);

            getActivityTitleForAnalytics();
            Analytics.track(getActivityTypeForAnalytics(), "Play", "Podcast16237");
        }
    }
    
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Pausing has effect only when the shown track is the one the player is on.
            pausePlayback();
        }
    }

    private boolean isCurrentFile(String file)
    {
        // Null and empty names never match. With no track shown, getCurrentFile returns an empty
        // string and nothing matches.
        return (file != null &&
                file.length() > 0 &&
                file.equals(getCurrentFile()));
    }

    private void pausePlayback()
    {
        // The cache entry is marked PAUSED before the PAUSE intent is sent, so the stored state
        // already reads paused when the service reacts.
        if(audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
        {
            if(audioCacheService != null)
            {
                String fileName = getCurrentFile();
                audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
            }
            
            Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }
    
    private int getSeekProgress()
    {
        // 0 when there is no bar, so playback then starts from the beginning.
        int seekPosition = 0;
        
        SeekBar seekBar = getSeekBar();
        if(seekBar != null)
        {
            seekPosition = seekBar.getProgress();
        }
        
        return seekPosition;
    }
    
    private void startPlaybackService(Intent intent)
    {
        // The service is started first so it keeps playing without a binding. If not yet bound, it
        // is bound with the same intent; if bound, the bar is refreshed at once.
        startService(intent);
        
        if(!audioServiceBound)
        {
            bindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }
    
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
    {
        // Example: cache state STREAMING gives STREAMING; NONE, or no bound cache, gives the
        // default passed in, such as PLAYING or STOPPED.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if(audioCacheService != null)
        {
            state = audioCacheService.getState(fileName);
        }
        
        if(state == CacheItem.CacheState.NONE)
        {
            state = defaultState;
        }
        
        return state;
    }
    
    private String getCurrentFile()
    {
        // Returns an empty string, not null, when no playlist or item exists. The receivers skip
        // empty URIs, so an empty name never matches a broadcast.
        String fileName = "";
        
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                fileName = item.uri;
            }
        }
        
        return fileName;
    }
}
