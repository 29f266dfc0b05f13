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

/**
 * An activity that shows information about an individual audio episode and
 * provides playback controls.
 */
public class Podcast16238_Episode extends AndromoActivity
{
	private static boolean downloadsEnabled = true;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 until the channel index is looked up in onCreate.
	 */
	int podcastId = -1;

	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	protected boolean isDetailActivity()
	{
		return (true);
	}

	protected boolean isParentReachable()
	{
		// Determine if this activity can determine and reach its navigation parent.
		return (navigationHelper.isReachable(this, "material"));
	}

	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Podcast16238_activity_title));
	}

	protected String getActivityTypeForAnalytics()
	{
		return ("Podcast Episode");
	}

	/**
	 * -1 means no track is shown. It is saved and restored under the key "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private PlayMode playMode = PlayMode.STREAM;

	private AudioService audioService;
	private boolean audioServiceConnected;
	private boolean serviceBindRequested;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	private Playlist playlist;

	private final Handler handler = new Handler();
	private boolean timeBlinkVisible;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Default is white with alpha 0xdf, which is about 87% opaque.
	 */
	private int iconColor = 0xdfffffff;
	private int toolbarColor;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	public void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast16238_PlaylistManager.getLoadedPlaylist();

		// Show the current track, or the one requested by the intent.
		if (playlist != null)
		{
			// A track already shown or restored takes precedence over the intent's TRACK_INDEX.
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedTrackIndex != -1)
						loadTrack(requestedTrackIndex);
				}
			}
		}

		// The play mode is read on every start, so a preference change applies on return from the
		// settings screen.
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio playback service.
		if (audioServiceConnected == false && serviceBindRequested == false)
		{
			// Bind to the audio service, creating it if needed.
			Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The player type 2 is sent with every play request and is checked against
			// STATE_CHANGED broadcasts and the service's player type. All of these values must
			// stay equal, or this screen ignores its own playback.
			serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind twice. onStop clears it only for a connection that completed.
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service.
		if (cacheServiceBound == false && cacheBindRequested == false)
		{
			// Start and bind to the audio cache service.
			Intent cacheServiceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding. As a started service it keeps running
			// when onStop unbinds, so queued downloads can outlive this screen.
			startService(cacheServiceIntent);

			cacheBindRequested = true;
			bindService(cacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheServiceBound == true && audioCacheService != null)
		{
			// Set the cache files to use.
			audioCacheService.setSharedCacheFile("audio_cache.dat");
			audioCacheService.setCacheFile("Podcast16238_cache.dat");
		}

		// Add any listeners
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED");
			filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED");
			filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED");
			filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloadIntentFilter = new IntentFilter(
					"com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter(
					"com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
		}

		// Update the seekbar and currently playing track name
		updateSeekBar();
	}

	public void onStop()
	{
		super.onStop();

		// The cache is released before the service reference is dropped below.
		AudioCacheService.detach(this, audioCacheService);

		// Unbind from audio service
		if (audioServiceConnected || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioService = null;
			serviceBindRequested = false;
		}

		if (cacheServiceBound == true || cacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);

			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing these makes the lazy lookups find the views again. A null seekBar also stops
		// the progress updater from rescheduling.
		statusText = null;
		seekBar = null;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast16238_activity_title);

		// Load the "episode_controls" layout over the stub within the toolbar layout.
		ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
		if (toolbarStub != null)
		{
			toolbarStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout rather than
			// taking one from the stub.
			toolbarStub.setInflatedId(-1);
			View toolbarView = toolbarStub.inflate();
			if (toolbarView == null)
				toolbarStub.setVisibility(View.GONE);
		}

		// Add on-click listeners for the play and pause buttons within the toolbar.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastId == -1)
			podcastId = ChannelLookup.lookupId(this, "com.gartenia.laguanakislam.laguanakmuslim.Podcast16238");

		// Pull out the current track index if there is one in the saved instance information.
		if (savedInstanceState != null)
		{
			// onSaveInstanceState always writes this key, with -1 when no track is shown.
			// Bundle.getInt returns 0 only if the key is missing.
			trackIndex = savedInstanceState.getInt("Track");

			// Get information about the currently playing track, if we have a playlist and index.
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Check if we have an intent telling us which track to play from within
		// a playlist.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int pendingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast16238_PlaylistManager.getLoadedPlaylist();
				loadTrack(pendingTrackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

		// Volume keys adjust the music stream on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 means no swatch colour yet, so the icon colour comes from the toolbar theme's text
		// colour.
		applyToolbarColor(-1);
	}

	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// Apply the new tint color.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout toolbarBackground = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarBackground != null)
				toolbarBackground.setBackgroundColor(toolbarColor);

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor)
	{
		// With -1 the theme's text colour is used. If the theme attribute does not resolve, the
		// previous iconColor stays.
		if (textColor == -1)
		{
			int headerThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (headerThemeResId != 0)
			{
				Context headerContext = ThemeUtils.resolveTheme(this, headerThemeResId);
				iconColor = ThemeUtils.getTextColor(headerContext);
			}
		} else
			iconColor = textColor;

		ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
		if (playButtonIcon != null)
			playButtonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
		if (pauseButtonIcon != null)
			pauseButtonIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(iconColor);

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(iconColor);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(iconColor);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(iconColor);

		TextView subtitleTextView = (TextView) findViewById(R.id.date_text);
		if (subtitleTextView != null)
			subtitleTextView.setTextColor(iconColor);
	}

	public void onResume()
	{
		super.onResume();
	}

	public void onPause()
	{
		super.onPause();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the current track index, so we know where we are in the playlist.
		outState.putInt("Track", trackIndex);
	}

	// Delegate broadcast receiver for a variety of audio and download messages
	// that will update the UI.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATE");
				int playerType = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra(
						"com.gartenia.laguanakislam.laguanakmuslim.extra.CURRENT_ITEM");

				// Any state change that does not belong to this screen is shown as a stop. That
				// covers a different player type, no playlist or item, a playlist whose current
				// index is not the displayed track, or a playing item that differs from the
				// playlist's current item. The buttons, seek bar and blinking then never reflect
				// another podcast's or track's playback.
				if (playerType != 2 || playlist == null || currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| currentItem.isSameAs(playlist.getCurrentItem()) == false)
				{
					// If it's not the right player type, the currently playing item is no
					// longer in the playlist or the item does not match the item playing in
					// the current playlist position, treat it like we stopped.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}

				// The STATE extra must be the exact name of a PlayerState constant. Enum valueOf
				// throws on an unknown name and on null.
				final AudioService.PlayerState playState = AudioService.PlayerState.valueOf(playerState);
				updatePlayPauseButtons(playState == AudioService.PlayerState.Playing);

				if (playState == AudioService.PlayerState.Playing)
				{
					// Update the seek bar to track progress.
					updateSeekBar();

					// Keep the "current time" text steadily visible.
					stopBlinking();

					String currentUrl = getCurrentUrl();
					CacheItem.CacheState playingState = resolveCacheState(currentUrl, CacheItem.CacheState.PLAYING);
					updateStatusText(playingState);

				} else if (playState == AudioService.PlayerState.Paused)
				{
					// Blink the "current time" text view while paused.
					startBlinking();
					updateStatusText(CacheItem.CacheState.PAUSED);
				} else if (playState == AudioService.PlayerState.Stopped)
				{
					resetProgress();
					stopBlinking();

					String currentUrl = getCurrentUrl();
					CacheItem.CacheState playingState = resolveCacheState(currentUrl, CacheItem.CacheState.STOPPED);
					updateStatusText(playingState);
				} else if (playState == AudioService.PlayerState.Preparing)
				{
					// Stop blinking and show the buffering message for remote items.
					stopBlinking();

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (item.hasWebUri() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				// If we are playing, make sure the "go to current" item is visible.
				if (playState == AudioService.PlayerState.Playing)
					updateGotoItem();
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.POSITION_CHANGED".equals(action))
			{
				// Track the progress of the currently playing track.
				String audioFile = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE");

				// See if the audio file matches the audio file being played for the current position
				// displayed by this activity.
				if (isCurrentFile(audioFile) == false)
					return;

				// Positions are in milliseconds, matching the seek bar's maximum.
				int seekPosition = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);
				// Update the progress bar on the seek bar.
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}

				// Recording each position in the cache lets the track resume there after this
				// screen or the service goes away.
				if (audioCacheService != null)
					audioCacheService.setPosition(audioFile, seekPosition);
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// We ignore this.
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action))
			{
				// Check information about the currently playing track, which might have changed.
				int newTrackIndex = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					loadTrack(newTrackIndex);
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					updateStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}

	// Listens for download progress, cancellation and errors, and updates the
	// status text and progress bar for the current item.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String downloadUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUrl()))
				{
					long progressBytes = intent.getLongExtra(
							"com.gartenia.laguanakislam.laguanakmuslim.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the length is unknown, so only the bytes received
					// so far are shown and the progress bar is left as it is.
					if (totalBytes > 0)
					{
						String message = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						// ProgressBar takes int values, so both byte counts are converted to the
						// same units before use. The bar hides itself once the value reaches the
						// total.
						int downloadProgressValue = TimeFormatter.toProgressUnits(progressBytes);
						int downloadProgressTotal = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(downloadProgressTotal);
							downloadProgress.setProgress(downloadProgressValue);
							// Visible only while the download is incomplete. When progress equals
							// total the bar is hidden without waiting for a DOWNLOADED broadcast.
							downloadProgress.setVisibility(downloadProgressValue < downloadProgressTotal ? View.VISIBLE
									: View.GONE);
						}
					} else
					{
						String message = TimeFormatter.formatDownloadSize(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}

					refreshMenuItems();
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String downloadUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUrl()))
				{
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR".equals(action))
			{
				String downloadUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra(
							"com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheState.ERROR);

					hideDownloadProgress();
					refreshMenuItems();
				}
			}
		}
	}

	// Listens for audio cache events that affect the current item, so we can
	// update the status text and menu items.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
				if (cacheFileName == null)
					return;

				// These names must match the ones passed to setSharedCacheFile and setCacheFile,
				// or loads of this screen's caches are ignored.
				if (cacheFileName.equals("audio_cache.dat")
						|| cacheFileName.equals("Podcast16238_cache.dat"))
				{
					refreshMenuItems();
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Get the description of the file that is being downloaded
				String uri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
					refreshMenuItems();
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Get the description of the file that was downloaded
				String uri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
				{
					// Hide the download progress bar.
					hideDownloadProgress();
					refreshMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);

					if (uri != null && audioCacheService != null && playlist != null)
					{
						// -1 marks "no service position" (or the player is on another track); the
						// downloaded state is then stored without a position.
						int currentSeekPosition = -1;
						if (isPlayingCurrentTrack())
							currentSeekPosition = audioService.getCurrentPosition();

						if (currentSeekPosition != -1)
							audioCacheService.setPosition(uri, currentSeekPosition,
									CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					// Restore the regular status text after a delay.
					if (handler != null)
					{
						// After 4.5 s the "deleted" message is replaced by the current state.
						// Service playing or paused wins, otherwise the cache state of whatever
						// track is displayed at that time is used.
						handler.postDelayed(new Runnable()
						{public void run()
						{
							if (audioService != null)
							{
								if (audioService.isPlaying())
									updateStatusText(CacheItem.CacheState.PLAYING);
								else if (audioService.isPaused())
									updateStatusText(CacheItem.CacheState.PAUSED);
								else if (audioCacheService != null)
									updateStatusText(audioCacheService.getState(getCurrentUrl()));
							} else if (audioCacheService != null)
								updateStatusText(audioCacheService.getState(getCurrentUrl()));

							refreshMenuItems();
						}
						}, 4500);
					}

					Toast.makeText(Podcast16238_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Check whether the current item has been cancelled.
				String uri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
				{
					updateStatusText(CacheItem.CacheState.CANCELLED);
					refreshMenuItems();
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR".equals(action))
			{
				// Check whether the error concerns the current item.
				String errorUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
				if (errorUri != null && errorUri.length() > 0 && errorUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra(
							"com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheState.ERROR);

					refreshMenuItems();
				}
			} else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Check whether the status of the current item has changed.
				String statusUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE");
				if (statusUri != null && statusUri.length() > 0 && statusUri.equals(getCurrentUrl()))
				{
					String statusString = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATUS");
					if (statusString != null)
					{
						// Update the status text
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						updateStatusText(status);

						refreshMenuItems();
					}
				}
			}
		}
	}

	// Defines callbacks for audio service binding, passed to bindService()
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service instance from the binder.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null)
				return;

			audioServiceConnected = true;

			// Display the seekbar progress.
			updateSeekBar();

			if (playlist != null)
			{
				// Decide whether to use the service's playlist or to hand it ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes our playlist. A service holding the same playlist keeps
				// its copy, and we adopt it so both sides share one current index. A different
				// playlist is replaced only while it is idle.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Use the service's copy of the same playlist.
					playlist = servicePlaylist;
				} else
				{
					// Only replace the service's playlist if it is not preparing,
					// playing or paused.
					AudioService.PlayerState serviceState = servicePlaylist.playerState;
					// A different playlist that is preparing, playing or paused is left in the
					// service. Connecting to this screen never interrupts playback another screen
					// started.
					if (serviceState != AudioService.PlayerState.Preparing
							&& serviceState != AudioService.PlayerState.Playing
							&& serviceState != AudioService.PlayerState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Update the menu items once the service is bound.
				supportInvalidateOptionsMenu();

				// The time blinks only if the service is paused on the same item this screen
				// shows.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						startBlinking();
				}
			} else
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When this screen has no playlist of its own, it adopts the service's playlist
				// only if it is non-empty, was set with player type 2, and names this class as its
				// owner. The owner can match by the full class name or by ownerName appearing in
				// it.
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.playerType == 2)
				{
					String thisClassName = getClass().getName();
					if (thisClassName.equals(servicePlaylist.className)
							|| thisClassName.contains(servicePlaylist.name))
					{
						playlist = servicePlaylist;

						// The service's playlist belongs to this podcast, so use it.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// The binding itself stays requested, so onStart does not bind again while disconnected.
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	// Defines callbacks for audio cache service binding, passed to bindService()
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service instance from the binder.
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Set the cache files to use.
				audioCacheService.setSharedCacheFile("audio_cache.dat");
				audioCacheService.setCacheFile("Podcast16238_cache.dat");

				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						// Update the audio cache status message.
						updateCacheStatus(playlistItem.uri);

						// Restore seek position if we are not actively playing.
						boolean currentlyPlayingPodcastState = false;
						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(servicePlaylist)
									&& audioService.getPlaylist().getCurrentIndex() == trackIndex)
								currentlyPlayingPodcastState = true;
						}

						// The cached position is restored only when the service is not on this
						// exact playlist and track. Otherwise the live playback position shown by
						// updateSeekBar would be overwritten by an older saved one.
						if (currentlyPlayingPodcastState == false)
							restoreCachedProgress(playlistItem.uri);
					}

					// Enable or disable the download and delete buttons.
					refreshMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private void startAudioService(Intent intent)
	{
		// Make sure the service is started.
		startService(intent);

		// Bind if needed.
		if (audioServiceConnected == false)
		{
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			// Set up our seekbar to monitor audio playback
			updateSeekBar();
		}
	}

	/**
	 * Does nothing without a playlist or a valid trackIndex. The service is then handed our
	 * playlist and marked active before the item type decides the route.
	 */
	private void playWithType(PlayMode playMode)
	{
		// Start initializing the audio service.
		if (playlist == null || playlist.isValidIndex(trackIndex) == false)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// The route depends on the item. Local files and resources play directly, cached remote
		// items play from the cache, and uncached ones stream in STREAM mode or are downloaded
		// when the cache allows it.
		if (item.isAsset())
		{
			// Play the item in the playlist, within the audio service.
			Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

			// If there is a valid seek position for the current item, ask the
			// service to start playback from there.
			int startPosition = getSeekProgress();
			serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", startPosition);

			if (audioCacheService != null)
				audioCacheService.setPosition(item.uri,
						startPosition);

			updateStatusText(CacheItem.CacheState.PLAYING);

			startAudioService(serviceIntent);
		} else if (!item.type.isLiveStream() && item.hasWebUri())
		{
			// The cache service is needed to play or download this item.
			if (audioCacheService == null)
			{
				Toast.makeText(Podcast16238_Episode.this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isCached(item.uri))
			{
				// Play the cached file.
				Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

				// If there is a valid seek position for the current item, ask the
				// service to start playback from there.
				int startPosition = getSeekProgress();
				serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", startPosition);

				// Record the start position in the audio cache.
				audioCacheService.setPosition(item.uri,
						startPosition);

				// A cached item normally shows "playing". It shows "streaming" when the service is
				// still streaming this same file.
				CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
				if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming())
					state = CacheItem.CacheState.STREAMING;
				updateStatusText(state);

				// Make sure the service is started and bind if needed.
				startAudioService(serviceIntent);
			} else if (playMode == PlayMode.STREAM)
			{
				// Start streaming the item.
				Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

				// If there is a valid seek position for the current item, ask the
				// service to start playback from there.
				int startPosition = getSeekProgress();
				serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", startPosition);

				audioCacheService.setPosition(item.uri,
						startPosition);

				// Update the message to say "streaming"
				CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
				if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
						&& !audioService.isStreaming())
					state = CacheItem.CacheState.PLAYING;
				updateStatusText(state);

				startAudioService(serviceIntent);
			} else if (isDownloadable(item.uri))
			{
				// Try to download the audio item.
				String fileName = item.uri;
				if (fileName == null || fileName.length() == 0)
					return;

				// Make sure we can support external storage
				if (NetworkPolicy.isAllowed() == false)
				{
					// Storage is not ready.
					Toast.makeText(Podcast16238_Episode.this,
							R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Remember the position so playback can resume there later.
				audioCacheService.setPosition(item.uri, getSeekProgress());

				if (audioCacheService.download(fileName, false, true, Podcast16238.buildPendingPlayIntent(this, playlist,
						trackIndex, item.title, PendingIdGenerator.next())) == false)
				{
					// We weren't able to start the download.
					Toast.makeText(Podcast16238_Episode.this,
							R.string.error_unable_to_start_download,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private boolean isCurrentFile(String file)
	{
		// See if the active file matches the one being displayed.
		if (file == null || file.length() <= 0)
			return false;

		String currentUrl = getCurrentUrl();
		return (currentUrl != null && currentUrl.equals(file));
	}

	private void pausePlayback()
	{
		// Pause playback within the audio service.
		if (audioService != null)
		{
			boolean isActivePlaylistItem = false;
			// Pause is sent only when the service holds this playlist at the displayed index.
			// Pausing from another track's screen does nothing.
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getPlaylist().getCurrentIndex() == trackIndex)
				isActivePlaylistItem = true;

			if (isActivePlaylistItem)
			{
				// Update the cache item state to paused.
				if (audioCacheService != null)
					audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);

				Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = false;
			// "Go to current" is offered only while the service holds this playlist and its
			// current track differs from the one displayed.
			if (audioService != null && trackIndex != -1 && isServicePlayingPlaylist()
					&& !isCurrentTrack())
				shouldBeVisible = true;

			if (isVisible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isPlayingCurrentTrack()
	{
		// Make sure the audio service exists and is playing the playlist
		// we think we are.
		if (audioService == null || playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false)
			return false;

		// Check the track index
		return (audioService.getPlaylist().getCurrentIndex() == trackIndex);
	}

	private boolean isServicePlayingPlaylist()
	{
		// Make sure the audio service exists and is playing the playlist
		// we think we are.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true);
	}

	private boolean isCurrentTrack()
	{
		// Check whether the displayed track is the playlist's current track.
		if (playlist == null)
			return false;

		// Check the track index
		return (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isDownloadable(String url)
	{
		if (audioCacheService == null)
			return (false);

		CacheItem.CacheState cacheState = audioCacheService.getState(url);
		// Downloads are offered only for states other than QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING. Without a cache service nothing is downloadable.
		return (cacheState != CacheItem.CacheState.QUEUED
				&& cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED
				&& cacheState != CacheItem.CacheState.PLAYING);
	}

	private boolean isDownloading(String url)
	{
		if (audioCacheService == null)
			return (false);

		CacheItem.CacheState cacheState = audioCacheService.getState(url);
		return (cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String url)
	{
		if (audioCacheService == null)
			return (false);

		CacheItem.CacheState cacheState = audioCacheService.getState(url);
		return (cacheState == CacheItem.CacheState.QUEUED
				|| cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	private CacheItem.CacheState getCacheState(String url)
	{
		if (audioCacheService != null)
			return (audioCacheService.getState(url));

		return (CacheItem.CacheState.NONE);
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex. Incoming
	 * URIs are checked for emptiness before comparison, so "" never matches a broadcast.
	 */
	private String getCurrentUrl()
	{
		String currentUrl = "";
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				currentUrl = currentItem.uri;
		}

		return (currentUrl);
	}

	/**
	 * A cache state of NONE, or no cache service at all, falls back to the given default. A track
	 * playing with no cache entry therefore shows PLAYING instead of a blank status.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state;
		if (audioCacheService != null)
			state = audioCacheService.getState(uri);
		else
			state = CacheItem.CacheState.NONE;

		if (state == CacheItem.CacheState.NONE)
			state = defaultState;

		return state;
	}

	/**
	 * If the playlist has no item at the index, the call returns and the displayed track and
	 * trackIndex stay unchanged.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null)
			return;

		// Check if this track exists in the current playlist.
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		this.trackIndex = trackIndex;

		String itemTitle = item.title;
		String itemText = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0)
		{
			// A parsable date is shown relative to now, such as "5 min. ago". An unparsable one is
			// shown exactly as stored.
			Date pubDate = DateParser.parse(item.date);
			Date today = new Date();

			if (pubDate != null)
				date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			else
				date = item.date;
		}

		// Set the episode title within the player header.
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(itemTitle);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The position shown is 1-based, so index 0 of a 12-item playlist reads as 1 of 12.
			String trackPosition = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackPosition);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if (trackTextView != null)
			trackTextView.setVisibility(View.GONE);

		TextView subtitleTextView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (subtitleTextView != null)
			{
				subtitleTextView.setText(date);
				subtitleTextView.setVisibility(View.VISIBLE);
			}
		} else if (subtitleTextView != null)
			subtitleTextView.setVisibility(View.GONE);

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			String description = (itemText != null) ? itemText
					: getString(R.string.no_description);
			descriptionView.setText(description);
		}

		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.VISIBLE);

			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.GONE);

			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// Update the status text.
		updateCacheStatus(item.uri);

		// Hide the progress bar if we're not actively downloading.
		CacheItem.CacheState cacheState = getCacheState(item.uri);
		if (cacheState != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// Restore the seek position if we have one that has not yet finished.
		restoreCachedProgress(item.uri);

		if (item.duration > 0)
		{
			String durationString = TimeFormatter.formatMillis(item.duration * 1000);
			setTotalTime(durationString);

			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Update the menu to show "go to" if it should be visible.
		updateGotoItem();

		// Enable/disable all menu items that rely on the currently playing item.
		refreshMenuItems();

		// Display the seekbar progress and playing track icon if needed.
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		Analytics.track("Podcast (" + ChannelLookup.lookupName(this, podcastId) + ")", "Show Track", itemTitle);
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		return (seekBar);
	}

	/**
	 * Returns 0 when there is no seek bar, so playback starts at the beginning.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return (seekBar.getProgress());

		return (0);
	}

	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// Start playing the current track at the current position.
			playWithType(playMode);

			// Record an analytics event.
			getActivityTitleForAnalytics();
			Analytics.track("Podcast Episode", "Play", "Podcast16238");
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable or disable items in the "go to" section.
		if (gotoCurrentTrackItem != null)
		{
			// Show the "go to current" item only if this playlist is active
			// and its current track is not the one displayed.
			boolean isThisPlaylistActive = false;
			boolean isActiveTrackInPlaylist = false;
			if (playlist != null && audioService != null)
				isThisPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

			if (isThisPlaylistActive && playlist != null)
			{
				int currentPlaylistTrackIndex = playlist.getCurrentIndex();

				// -1 means the playlist has no current track.
				if (currentPlaylistTrackIndex != -1 && currentPlaylistTrackIndex != trackIndex)
					isActiveTrackInPlaylist = true;
			}

			gotoCurrentTrackItem.setVisible(isThisPlaylistActive && isActiveTrackInPlaylist);
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String currentUrl = getCurrentUrl();

			boolean isDownloadable = false;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.hasWebUri() && audioCacheService.isCached(currentUrl) == false)
				isDownloadable = true;

			// Download - show when the file isn't already on disk
			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && isDownloadable(currentUrl));

			// Cancel Download - show when the cache status is "queued" or "downloading"
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUrl));

			// Delete
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
		} else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Skips an id already in the menu, so each context action appears at most once.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) != null)
			return;

		menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Create a menu for the current audio player state.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadable = false;
			if (item != null && item.hasWebUri() && audioCacheService.isCached(getCurrentUrl()) == false)
				isDownloadable = true;

			// Add buttons for downloads.
			if (isDownloadable)
			{
				if ((downloadsEnabled) && isDownloadable(getCurrentUrl()))
				{
					// Context menu ids 11 to 19 are plain numbers shared with the switch in
					// onContextItemSelected. Both places must change together.
					addMenuItemIfAbsent(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUrl()))
					addMenuItemIfAbsent(menu, 13,
							R.string.audio_context_menu_cancel_download);

				CacheItem.CacheState cacheState = getCacheState(getCurrentUrl());
				// Streaming is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = cacheState != CacheItem.CacheState.STREAMING
						&& cacheState != CacheItem.CacheState.DOWNLOADING
						&& cacheState != CacheItem.CacheState.DOWNLOADED
						&& cacheState != CacheItem.CacheState.PLAYING
						&& cacheState != CacheItem.CacheState.PAUSED;
				if (isStreamable)
					addMenuItemIfAbsent(menu, 14,
							R.string.audio_context_menu_stream);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null)
			{
				// This section shows the current play state and allows appropriate
				// playback actions.
				if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false)
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			} else
			{
				// This section shows the current play state and allows appropriate
				// playback actions.
				if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false)
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}

			// Only show the rewind option if the seekbar is not at the beginning
			// of the current track.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

			// Add delete if the file is cached.
			if (audioCacheService.isCached(getCurrentUrl()))
				addMenuItemIfAbsent(menu, 19,
						R.string.audio_context_menu_delete);
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case 16:
				// Pause the current active track.
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;

			case 17:
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 12:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else
				{
					// Start downloading the file in the background, but don't
					// make an immediate attempt to start playback.
					Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			case 14:
				playWithType(PlayMode.STREAM);

				getActivityTitleForAnalytics();
				Analytics.track("Podcast Episode", "Play", "Podcast16238");
				return true;

			case 15:
				// Play the current item at the current offset.
				playWithType(playMode);

				getActivityTitleForAnalytics();
				Analytics.track("Podcast Episode", "Play", "Podcast16238");
				return true;

			case 18:
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// Make sure the audio cache says we're back at position 0 on
						// the current item.
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setPosition(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 11:
				if (this.playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh id is taken for each download-and-play request.
						int pendingIntentId = PendingIdGenerator.next();
						PendingIntent autoPlayIntent = Podcast16238.buildPendingPlayIntent(this, playlist,
								trackIndex, audioItem.title, pendingIntentId);
						if (audioCacheService != null)
						{
							audioCacheService.download(getCurrentUrl(), false, true, autoPlayIntent);
						} else
						{
							// Start downloading the file in the background.
							Intent serviceIntent = new Intent(
									"com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI",
									getCurrentUrl());
							serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(serviceIntent);
						}

						getActivityTitleForAnalytics();
						Analytics.track("Podcast Episode", "Play", "Podcast16238");
					}
				}
				return true;

			case 19:
				if (audioCacheService != null)
					audioCacheService.delete(getCurrentUrl());
				else
				{
					// Delete the file from cache.
					Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;

			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.rewind:
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// Make sure the audio cache says we're back at position 0 on
						// the current item.
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setPosition(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.goto_current_track:
				int currentTrack = -1;
				if (playlist != null)
				{
					currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						loadTrack(currentTrack);
						return (true);
					} else
					{
						// Display a message indicating that there is no active track.
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return (true);
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				// Falls through to the shared "return true" below, so the item counts as handled
				// even after the error toast.
				break;

			case R.id.download:
				// Attempt to cache the current track.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUrl(), false);
				else
				{
					// Start downloading the file in the background, but don't
					// make an immediate attempt to start playback.
					Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			case R.id.cancel_download:
				// Attempt to cancel the current download.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;

			case R.id.delete:
				// Delete the file from cache.
				if (audioCacheService != null)
					audioCacheService.delete(getCurrentUrl());
				else
				{
					Intent serviceIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;

			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				break;

			case R.id.stop:
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.share:
				String message = "";
				// Without a playlist, the activity title is shared. With a playlist, the text
				// becomes "title (artist, album, date) url", and a missing part drops out together
				// with its comma; for example, with no album it reads "T (A, date) U".
				String text = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String articleTitle = currentItem.title;
						String byline = "";
						String artist = currentItem.artist;
						String album = currentItem.album;
						String rawDate = currentItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = rawDate != null && rawDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate)
						{
							byline += " (";

							if (hasArtist)
							{
								byline += artist;

								if (hasAlbum)
									byline += ", " + album;

								if (hasDate)
								{
									Date parsedDate = DateParser.parse(rawDate);
									if (parsedDate != null)
										byline += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum)
							{
								byline += album;

								if (hasDate)
								{
									Date parsedDate = DateParser.parse(rawDate);
									if (parsedDate != null)
										byline += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate)
							{
								Date parsedDate = DateParser.parse(rawDate);
								if (parsedDate != null)
									byline += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							byline += ")";
						}

						message = articleTitle + byline + " ";
						message += currentItem.uri;
					}

					text = message;
				}

				// Build and display a share dialog.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(shareIntent);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run()
		{
			// Toggle the visibility of the "current time" text.
			if (currentTimeText != null)
			{
				// Each tick flips visibility, so the time text appears and disappears on alternate
				// ticks while paused.
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * The seek bar is looked up again on each call because onStop clears it. The change listener
	 * is reattached each time for the same reason.
	 */
	private void updateSeekBar()
	{
		// Set up the SeekBar so it is ready for a position update.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null)
			return;

		boolean currentlyPlayingTrack = false;
		if (this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			// The current track of the currently playing playlist matches
			// the displayed track.
			if (audioService.getPlaylist().getCurrentIndex() == trackIndex)
				currentlyPlayingTrack = true;
		}

		// Show the service's position and duration if it has this track loaded.
		if ((audioService.isPlaying() || audioService.isPaused()) && currentlyPlayingTrack)
		{
			// Update the position with the event.
			seekBar.setMax(audioService.getDuration());

			String timeString;
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				timeString = TimeFormatter.formatMillis(seekPosition);
			} else
			{
				seekBar.setProgress(0);
				timeString = "0:00";
			}

			// Set up the "current time" text view.
			setCurrentTime(timeString);

			int duration = audioService.getDuration();
			if (duration > 0)
			{
				timeString = TimeFormatter.formatMillis(duration);
			} else
			{
				timeString = "0:00";
			}

			// Set the duration text view, and keep updating the position while playing.
			setTotalTime(timeString);

			// Starts the once-per-second position refresh. Each progressUpdater run posts the next
			// one only while the service is playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else
		{
			AudioItem serviceAudioItem = null;
			if (playlist != null)
				serviceAudioItem = playlist.getItem(trackIndex);

			// Show the position saved in the audio cache, if there is one.
			if (audioCacheService != null && serviceAudioItem != null)
			{
				int currentPosition = audioCacheService.getPosition(serviceAudioItem.uri);
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else
			{
				seekBar.setProgress(0);
			}
		}

		// Listen to user seek position updates.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Notify the media player service that the user has changed the
				// play position so it can reposition the file.
				if (fromUser && audioService != null)
				{
					boolean isCurrentPlaylist = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						// Verify that the playlist we are using to host our audio is
						// the one in the audio service.
						isCurrentPlaylist = true;
					}

					// A user drag seeks the service only when it holds this playlist at the
					// displayed index. In every other case only the time text and the cached
					// position move, and the next play starts from there through getSeekProgress.
					boolean isCurrentIndex = true;
					if (audioService.getPlaylist().getCurrentIndex() != trackIndex)
						isCurrentIndex = false;

					if (isCurrentPlaylist && isCurrentIndex)
						audioService.seekTo(progress);

					setCurrentTime(TimeFormatter.formatMillis(progress));

					if (audioCacheService != null)
						audioCacheService.setPosition(getCurrentUrl(), progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		boolean showPlayIcon = true;
		if (audioService.isPlaying() && currentlyPlayingTrack)
		{
			// If we are playing and are the currently playing track, show the pause icon.
			showPlayIcon = false;
		}

		// Show the appropriate play/pause icon.
		updatePlayPauseButtons(showPlayIcon == false);
	}

	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// Tapping the button area pauses while playing and plays otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	// Update the progress bar at regular intervals, if we are playing and are
	// the currently playing track.
	private Runnable progressUpdater = new Runnable() {
		public void run()
		{
			// onStop sets seekBar to null, so a pending run returns here without posting again,
			// which ends the once-per-second chain. The chain also stops on its own once the
			// service is no longer playing.
			if (seekBar == null || audioService == null)
				return;

			// If we are playing or are paused, make sure the correct track in the playlist
			// is being played before showing position.
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean isCurrentPlaylist = false;
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
					isCurrentPlaylist = true;

				boolean isCurrentIndex = false;
				if (audioService.getPlaylist().getCurrentIndex() == trackIndex)
					isCurrentIndex = true;

				if (isCurrentPlaylist && isCurrentIndex)
				{
					// Update the position with the event.
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Schedule the next update one second into the future while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void resetProgress()
	{
		// Reset the progress bar.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Applies the service's state with the same branches as the STATE_CHANGED handler. Changes to
	 * one should be mirrored in the other.
	 */
	private void refreshPlaybackState()
	{
		// Get the player state and display it correctly
		if (audioService != null)
		{
			// Change the icon to reflect the playing state.
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlayerState serviceState = audioService.getPlayerState();

			if (serviceState == AudioService.PlayerState.Playing)
			{
				// Update the seek bar to track progress.
				updateSeekBar();

				// Keep the "current time" text steadily visible.
				stopBlinking();

				String currentUrl = getCurrentUrl();
				CacheItem.CacheState cacheState = resolveCacheState(currentUrl, CacheItem.CacheState.PLAYING);
				updateStatusText(cacheState);

			} else if (serviceState == AudioService.PlayerState.Paused)
			{
				// Blink the "current time" text view while paused.
				startBlinking();
				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (serviceState == AudioService.PlayerState.Stopped)
			{
				resetProgress();
				stopBlinking();

				String currentUrl = getCurrentUrl();
				CacheItem.CacheState cacheState = resolveCacheState(currentUrl, CacheItem.CacheState.STOPPED);
				updateStatusText(cacheState);
			} else if (serviceState == AudioService.PlayerState.Preparing)
			{
				// Stop blinking and show the buffering message for remote items.
				stopBlinking();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.hasWebUri() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only positive saved positions are applied. A zero or missing position leaves the seek bar
	 * where it is.
	 */
	private void restoreCachedProgress(String fullPath)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getPosition(fullPath);
			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	private void updateCacheStatus(String fullPath)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getState(fullPath);
			updateStatusText(cacheState);
		}
	}

	/**
	 * The menu is invalidated only when some visibility actually changed, which avoids a redraw on
	 * every progress broadcast.
	 */
	private void refreshMenuItems()
	{
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentUrl = getCurrentUrl();

			boolean isDownloadable = false;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.hasWebUri() && audioCacheService.isCached(currentUrl) == false)
				isDownloadable = true;

			// Download - show when the file isn't already on disk
			if (downloadItem != null)
			{
				boolean currentlyVisible = downloadItem.isVisible();
				boolean shouldBeVisible = (isDownloadable) && isDownloadable(currentUrl);
				if (currentlyVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			// Cancel Download - show when the cache status is "downloading"
			if (cancelDownloadItem != null)
			{
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (isDownloadable) && isDownloading(currentUrl);
				if (currentlyVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			// Delete
			if (deleteItem != null)
			{
				boolean currentlyVisible = deleteItem.isVisible();
				boolean shouldBeVisible = (isDownloadable) && audioCacheService.isCached(getCurrentUrl());
				if (currentlyVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		} else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void setStatusMessage(String statusMessage)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(statusMessage);
	}

	private void updateStatusText(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			// STOPPED and READY show no status text at all.
			if (cacheState == CacheItem.CacheState.STOPPED
					|| cacheState == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			} else
			{
				String statusString = cacheState.getLabel(this);
				statusText.setText(statusString);
			}
		}
	}

	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast16238_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			// A missing TRACK_INDEX keeps the displayed track. The playlist is still replaced when
			// a newer one is loaded.
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
	}

	public void onDestroy()
	{
		super.onDestroy();
	}
}
