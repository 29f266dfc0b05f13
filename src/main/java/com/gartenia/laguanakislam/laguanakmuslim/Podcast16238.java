/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, download, share or
 * inspect each episode. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop undoes all of it. The playlist is either built at once from
 * resource arrays or requested from Podcast16238_PlaylistManager, whose load and expand results
 * come back as broadcasts to PlaylistManagerReceiver. UpdateCacheStateTask runs on a background
 * thread and checks each cache entry against the files on disk and against the service's current
 * track. Setting a track as a ringtone, notification or alarm sound is a chain of permission
 * steps, and pendingRequestCode and pendingTrackIndex carry the request between the asynchronous
 * callbacks.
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
 * The listener interfaces let PlaylistAdapter call back into this activity for row taps
 * (onEpisodeOpen) and row context menus (onCreateItemContextMenu), and the adapter is built with
 * this activity passed in for those roles.
 */
public class Podcast16238 extends AndromoActivity implements View.OnClickListener, ItemEventListener.EpisodeOpenListener, ItemEventListener.ContextMenuListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.CacheAdapterListener {
  /**
   * -1 means no channel id yet. onCreate fills it in with a lookup.
   */
  int channelId = -1;

  // Private data
  private static boolean downloadEnabled = true;

  /**
   * pendingRequestCode and pendingTrackIndex hold a set-as-sound request while a dialog, the
   * write-settings screen or the permission prompt is open. -1 means no request. Each cancel,
   * denial and completed request resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * The last message passed to setStatusText. onSaveInstanceState saves it and onCreate shows it
   * again.
   */
  private String statusText;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayMode playMode = PlayMode.STREAM;

  private Toast toast = null;
  private int activeColor = 0xDFFFFFFF, dimColor = 0xDFFFFFFF;
  /**
   * serviceBindRequested is set as soon as bindService is called, before the connection callback
   * arrives. This stops onStart from binding twice, and lets onStop unbind even when the
   * connection never came.
   */
  private boolean serviceBound = false, serviceBindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  /**
   * These work the same way as the audio service pair above, but for AudioCacheService and
   * cacheConnection.
   */
  private boolean cacheServiceBound, cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The most recent cache-state pass. onStop cancels it and then nulls this field.
   */
  private UpdateCacheStateTask cacheStateTask;
  /**
   * The three sound flags gate the set-ringtone, set-notification and set-alarm branches of
   * onContextItemSelected. shareEnabled gates the Share row entry, and shareMenuEnabled decides
   * whether the toolbar Share item stays in the options menu.
   */
  private boolean playlistExpandable, autoPlayPending, ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareEnabled = true, shareMenuEnabled = true;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  private MenuItem refreshItem;
  /**
   * progressPending records that a refresh animation was asked for before the refresh menu item
   * existed. refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. Both are
   * saved across recreation.
   */
  private boolean progressPending, refreshNeeded;

  /**
   * These track-info fields hold everything the track info dialog shows. onSaveInstanceState
   * stores them so the dialog can be rebuilt with the same text and scroll offset after
   * recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  AudioItem trackInfoItem;
  ActiveTask trackInfoTask;
  /**
   * isDifferentFromLast compares stream URIs against this value. It is volatile, so a write from
   * one thread is visible to reads on others. It is restored from saved state in onCreate.
   */
  volatile String lastFailedHtml;

  /**
   * These views are looked up lazily the first time they are needed. onStop clears titleView and
   * seekBar, so the next use looks them up again.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private int toolbarColor;

  /**
   * IDs for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu entries use these values as their group id and the row position as their item id.
   * onContextItemSelected reads the group id to pick the action and the item id to pick the track.
   */
  private static final int MENU_CATEGORY_SET_RINGTONE = 1;
  private static final int MENU_CATEGORY_SET_NOTIFICATION = 2;
  private static final int MENU_CATEGORY_SET_ALARM = 3;
  private static final int MENU_CATEGORY_SHARE = 4;
  private static final int MENU_CATEGORY_DETAILS = 6;

  private static final int MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_CATEGORY_DOWNLOAD = 12;
  private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
  private static final int MENU_CATEGORY_STREAM = 14;
  private static final int MENU_CATEGORY_PLAY = 15;
  private static final int MENU_CATEGORY_PAUSE = 16;
  private static final int MENU_CATEGORY_STOP = 17;
  private static final int MENU_CATEGORY_REWIND = 18;
  private static final int MENU_CATEGORY_DELETE = 19;

  /**
   * Request code for the write-settings screen opened through startActivityForResult. It is
   * handled in onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Each WRITE_ constant has the same value as its plain partner. So a code passed to
   * requestStorageThenSet also matches the cases in onRequestPermissionsResult. For example,
   * REQUEST_CODE_WRITE_ALARM_SOUND is 3, which equals REQUEST_CODE_ALARM_SOUND, so the answer is
   * routed to TYPE_ALARM.
   */
  private static final int REQUEST_CODE_RINGTONE = 1, REQUEST_CODE_WRITE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2, REQUEST_CODE_WRITE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3, REQUEST_CODE_WRITE_ALARM_SOUND = 3;

  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

  /**
   * The playlist the list shows. It is replaced when a load or expand result is broadcast, and
   * when the bound service already holds the same playlist, in which case the service's instance
   * is adopted.
   */
  private Playlist playlist;

  /**
   * Wraps the play intent in a PendingIntent aimed at AudioService. PendingIntents whose intents
   * differ only in extras are matched by request code. With flags 0, reusing a code would return
   * the earlier PendingIntent and its old track extras, so callers pass a fresh code from
   * PendingIdGenerator.
   */
  static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
      return(PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0));
  }

  /**
   * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the playlist
   * id when a playlist is given, the manager's action prefix and the title when it is non-empty.
   * It also carries a PendingIntent that loads the saved playlist JSON, so the service can ask for
   * the list itself.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
      Intent result = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.PLAY", null, context, AudioService.class);
      result.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
      result.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);

      if (playlist != null) {
          result.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_ID", playlist.id);
      }

      result.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_MANAGER_PREFIX", Podcast16238_PlaylistManager.getActionPrefix());

      if ((title != null) && !title.isEmpty()) {
          result.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TITLE", title);
      }

      Intent playlistLoadIntent = Podcast16238_PlaylistManager.createLoadIntent(context, "Podcast16238_playlist.json");
      // This load PendingIntent takes its own request code from PendingIdGenerator, separate from
      // the code the caller used for the play PendingIntent.
      result.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, PendingIdGenerator.next(), playlistLoadIntent, 0));

      return(result);
  }

  /**
   * Builds share text for one item. The form is "title (artist, album, date) uri", with empty
   * parts left out and no brackets when all three are empty. With no title the text is just the
   * URI, and with neither the inner text is empty. The result is wrapped in the listening_to
   * string. For example, title "Ep 1" with only an album "Talks" gives "Ep 1 (Talks) " followed by
   * the URI.
   */
  private String describeTrack(AudioItem item) {
      StringBuilder builder = new StringBuilder();

      if (item != null) {
          String title = item.title, url = item.uri;

          if ((title != null) && (title.length() > 0)) {
              String artist = item.artist, album = item.album, date = item.date;
              boolean hasArtist = (artist != null) && (artist.length() > 0);
              boolean hasAlbum = (album != null) && (album.length() > 0);
              boolean hasDate = (date != null) && (date.length() > 0);

              if (hasArtist || hasAlbum || hasDate) {
                  builder.append(title);
                  builder.append(" (");
                  // needComma places ", " only before the second and later parts, so an item with
                  // only a date gets "(date)" and not "(, date)".
                  boolean needComma = false;

                  if (hasArtist) {
                      builder.append(artist);
                      needComma = true;
                  }

                  if (hasAlbum) {
                      if (needComma) {
                          builder.append(", ");
                      }

                      builder.append(album);
                      needComma = true;
                  }

                  if (hasDate) {
                      if (needComma) {
                          builder.append(", ");
                      }

                      // The raw date text goes through DateParser and is then formatted as an
                      // abbreviated date in the device locale, so the share text shows a localized
                      // date rather than the stored string.
                      Date releaseDate = DateParser.parse(date);
                      builder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)));
                      needComma = true;
                  }

                  builder.append(')');
              } else {
                  builder.append(title);
              }

              // When there is a title, the URI is still appended after one space, so the shared
              // text includes a link to the episode.
              builder.append(' ');
              builder.append(item.uri);
          } else if ((url != null) && (url.length() > 0)) {
              builder.append(item.uri);
          }
      }

      return(getString(R.string.listening_to, builder.toString()));
  }

  /**
   * This is the last step before a sound is set. If WRITE_EXTERNAL_STORAGE is already granted, it
   * applies the sound at once and clears the pending request. Otherwise it asks for the
   * permission, first showing a rationale dialog when the platform says one is due, and
   * onRequestPermissionsResult finishes the job.
   */
  private void requestStorageThenSet(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

              DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              // This reads the field, not the parameter, because the listener runs
                              // later. The field still holds the request stored above.
                              ActivityCompat.requestPermissions(Podcast16238.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                              break;

                          // showPermissionDialog passes this same listener to the Cancel button,
                          // so any button other than OK drops the pending request.
                          default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                      }
                  }
              };

              DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                  }
              };

              showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
          } else {
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
          }
      } else {
          // Maps the request code to a RingtoneManager type. Codes outside the three sound codes
          // do nothing, and the pending request is still cleared below.
          switch (requestCode) {
              case REQUEST_CODE_RINGTONE:
                  setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                  break;

              case REQUEST_CODE_NOTIFICATION_SOUND:
                  setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                  break;

              case REQUEST_CODE_ALARM_SOUND:
                  setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                  break;

              default:
                  break;
          }

          pendingRequestCode = -1;
          pendingTrackIndex = -1;
      }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
   * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that report
   * the outcome.
   */
  private void loadPlaylistFromFile(long maxAge) {
      Intent msgIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.action.LOAD", null, this, Podcast16238_PlaylistManager.class);
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16238_playlist.json");
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(msgIntent);
  }

  /**
   * Clears the task and item fields at once, then posts the UI work to mainHandler. That work
   * closes the progress dialog, fills the track-info fields and shows the track info dialog.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (mainHandler != null) {
          mainHandler.post(new Runnable() {
              public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                  String shoutcast = "";

                  // Reference comparison: only an instance other than the shared
                  // ShoutcastInfo.empty() value adds song title and listener lines.
                  if ((info != null) && (info != ShoutcastInfo.empty())) {
                      String lineSeparator = System.getProperty("line.separator");

                      if (info.getSongTitle().length() > 0) {
                          // The stream's current song is added below the item title, after two
                          // line separators, so the title row shows both.
                          trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                      } else {
                          trackInfoTitle = item.title;
                      }

                      // A non-zero status picks the online text and zero picks offline. This is
                      // followed by current and unique listeners, peak, maximum and bitrate, one
                      // per line.
                      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                              getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                              getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                              getString(R.string.metadata_bitrate, info.bitrate);
                  } else {
                      trackInfoTitle = item.title;
                  }

                  trackInfoShoutcast = shoutcast;
                  // Artist, album and year are set to empty strings, so onPrepareDialog hides
                  // those three sections for this dialog.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  // The new dialog opens scrolled to the top, not at the offset of a previous one.
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  isDifferentFromLast(item.uri);
              }
          });
      }
  }

  /**
   * Applies the mode to the bound service and to the playlist if each exists. It then stores the
   * mode's enum name under REPEAT_MODE with commit, which writes synchronously. A non-empty
   * message is shown in a single reused Toast, so repeated taps replace its text.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
          audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
          playlist.repeatMode = mode;
      }

      SharedPreferences prefs = getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.SoundBoardActivity", MODE_PRIVATE);

      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();

          if (editor != null) {
              editor.putString("REPEAT_MODE", mode.name());
              editor.commit();
          }
      }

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

  /**
   * Both buttons share one click listener, which tells them apart by the which argument. A back
   * press or outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returns false for a null URI and for a URI equal to lastFailedHtml, and true otherwise.
   * onPrepareDialog uses it to decide whether to fetch live-stream info.
   */
  private boolean isDifferentFromLast(String uri) {
      boolean result = (uri != null) && !uri.equals(lastFailedHtml);
      return(result);
  }

  /**
   * Used when the app cannot yet write system settings. After the rationale dialog, OK opens the
   * system write-settings screen, and onActivityResult picks the request up again from the pending
   * fields and moves on to the storage step.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      // The package URI opens the settings screen directly on this app's own
                      // entry.
                      Uri packageURI = Uri.parse("package:" + "com.gartenia.laguanakislam.laguanakmuslim");
                      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, packageURI);
                      startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                      break;

                  default:
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                      break;
              }
          }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
          }
      };

      showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
  }

  /**
   * Keeps the text in statusText so onSaveInstanceState can save it. The view is looked up again
   * whenever titleView has been cleared by onStop or playTrack.
   */
  private void setStatusText(String text) {
      statusText = text;

      if (titleView == null) {
          titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
          titleView.setText(text);
      }
  }

  /**
   * Makes trackIndex the playlist's current index. The play request is sent only when both the
   * adapter's item at that index and the bound service exist. Without the service, the deferred
   * autoPlayTrack path in onServiceConnected is what starts playback.
   */
  private void playTrack(int trackIndex) {
      if (playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }

      AudioItem audioItem = null;
      // The adapter is created by refreshList, so before the first refreshList this returns null
      // and no item is found.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
          audioItem = (AudioItem) adapter.getItem(trackIndex);
      }

      if ((audioItem != null) && (audioService != null)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(true);

          Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);

          if (audioCacheService != null) {
              // A stored position of 0 or more is sent as SEEK_TO so playback resumes there.
              // Smaller values send no seek extra.
              int resumePosition = audioCacheService.getPosition(audioItem.uri);

              if (resumePosition >= 0) {
                  msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_TO", resumePosition);
              }
          }

          // Starting the service as well as binding it means playback continues after onStop
          // unbinds, because a started service runs until it is stopped.
          startService(msgIntent);
          titleView = null;

          // If the connection is not up yet, bind now. onServiceConnected then syncs the playlist
          // and starts a cache-state pass.
          if (!serviceBound) {
              serviceBindRequested = true;
              bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
          }
      }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and that the device has telephony when setting a
   * ringtone. Only then does it hand the item, folder and type to SetRingtoneService. Each failed
   * check shows its own long Toast.
   */
  private void setTrackAsSound(int trackIndex, int soundType) {
      if (isExternalStorageMounted()) {
          if (playlist != null) {
              AudioItem audioItem = null;

              if (playlist.isValidIndex(trackIndex)) {
                  audioItem = playlist.getItem(trackIndex);
              }

              if (audioItem != null) {
                  if (!audioItem.type.isLiveStream()) {
                      // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds pass
                      // this check on devices without a phone radio.
                      if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                      } else {
                          Intent msgIntent = new Intent(this, SetRingtoneService.class);
                          msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_ITEM", audioItem);
                          msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                          msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.SetRingtoneService.RINGTONE_TYPE", soundType);
                          startService(msgIntent);
                      }
                  } else {
                      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  }
              } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Maps the three RingtoneManager types to their display strings. Any other value throws
   * IllegalArgumentException.
   */
  private String soundTypeName(int soundType) {
      int stringId;

      switch (soundType) {
          case RingtoneManager.TYPE_RINGTONE:
              stringId = R.string.ringtone;
              break;

          case RingtoneManager.TYPE_NOTIFICATION:
              stringId = R.string.notification_sound;
              break;

          case RingtoneManager.TYPE_ALARM:
              stringId = R.string.alarm_sound;
              break;

          default:
              throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return(getString(stringId));
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
   * unregistered in onStop.
   */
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
   * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist,
   * NOT_LOADED falls back to expanding, and ERROR with status ERROR_EXPANDING ends the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              boolean playWhenReady = false;

              if (audioService != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  // Worked out against the playlist shown before the load. The flag is true when
                  // the service has no playlist or already plays this one, and then the service is
                  // given the new instance below.
                  playWhenReady = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
              }

              // The loaded playlist gets repeat OFF and the shuffle mode from getShuffleMode, not
              // a mode read back from preferences.
              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
              Playlist.ShuffleMode shuffleMode = getShuffleMode();

              Playlist loadedPlaylist = Podcast16238_PlaylistManager.getLoadedPlaylist();

              if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  // syncPlaylist runs before refreshList, so the adapter draws the new list with
                  // the service's current track and player state already copied in.
                  syncPlaylist(playlist);
                  refreshList();
                  // Only the LOADED branch saves here. The expand request already asks the manager
                  // to save through SAVE_AFTER_EXPANDING.
                  savePlaylist();

                  if (playWhenReady) {
                      // audioService is non-null here, because playWhenReady can only be true when
                      // the service was present above.
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 2;
                  }

                  supportInvalidateOptionsMenu();
              }
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              // No usable saved playlist was found, so this starts an expand from the resource
              // arrays, which reports back as PLAYLIST_EXPANDED.
              expandPlaylist();
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
              boolean playWhenReady = false;

              if (audioService != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  playWhenReady = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
              }

              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
              Playlist.ShuffleMode shuffleMode = getShuffleMode();

              Playlist loadedPlaylist = Podcast16238_PlaylistManager.getLoadedPlaylist();

              if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  syncPlaylist(playlist);
                  refreshList();

                  if (playWhenReady) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 2;
                  }

                  supportInvalidateOptionsMenu();
              }

              // The refresh animation stops even when getLoadedPlaylist returned null, so the
              // spinner does not keep running after a failed expand.
              stopRefreshAnimation();
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.ERROR".equals(action)) {
              String statusStr = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS");

              if (statusStr != null) {
                  // Enum valueOf throws IllegalArgumentException for a status string that is not a
                  // PlaylistStatus constant name.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                  switch (status) {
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

  /**
   * A background pass that brings cache entries for this playlist in line with files on disk and,
   * when the audio service is bound, with what it is playing. doInBackground returns true if any
   * entry changed, and onPostExecute then redraws the list.
   */
  final class UpdateCacheStateTask extends AsyncTask<Void, Void, Boolean> {
      public UpdateCacheStateTask() {
      }

      @Override
      protected Boolean doInBackground(Void... params) {
          boolean result = false;
          // This work runs on a background thread. onStop cancels the task without waiting for it
          // and then nulls both service fields, so the pass works on its own references to them.
          AudioService audioService = Podcast16238.this.audioService;
          AudioCacheService audioCacheService = Podcast16238.this.audioCacheService;

          if ((playlist != null) && (audioCacheService != null)) {
              // When cacheEnabled is false the file check is skipped and itemCached stays false.
              // For example, an entry marked downloaded then has its flag cleared even if its file
              // exists. downloadAllowed only gates restarting QUEUED downloads.
              boolean cacheEnabled = NetworkPolicy.isAllowed();
              boolean downloadAllowed = NetworkPolicy.isAllowed();
              boolean needUpdateComplete = false;

              if (audioService != null) {
                  boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  // When the service plays another playlist, items are compared against
                  // AudioItem.empty() instead of the service's track, so no item is taken as the
                  // current one because of a track from another list.
                  AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                  int itemCount = playlist.size();

                  // isCancelled is checked before each item, so cancel(true) from onStop ends the
                  // pass between items.
                  for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                      AudioItem audioItem = playlist.getItem(i);

                      if (audioItem != null) {
                          String key = audioItem.uri;
                          boolean isCurrentItem = audioItem.isSameAs(currentItem);

                          // Entries not in the cache are skipped here. Only the current-item block
                          // below can write a state for them.
                          if (audioCacheService.contains(key)) {
                              CacheItem cacheItem = audioCacheService.getCacheItem(key);

                              // If the flag says downloaded but the file is gone, the flag is
                              // cleared. If the state is DOWNLOADED without the flag, the flag is
                              // set when the file exists and the state is reset to NONE when it
                              // does not.
                              if (cacheItem.downloaded) {
                                  boolean itemCached = false;

                                  if (cacheEnabled && (audioCacheService != null)) {
                                      String path = cacheItem.fileName;

                                      if ((path != null) && (path.length() > 0)) {
                                          itemCached = (new File(path)).exists();
                                      }
                                  }

                                  if (!itemCached) {
                                      audioCacheService.setDownloaded(key, false);
                                      needUpdateComplete = true;
                                  }
                              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                  boolean itemCached = false;

                                  if (cacheEnabled && (audioCacheService != null)) {
                                      String path = cacheItem.fileName;

                                      if ((path != null) && (path.length() > 0)) {
                                          itemCached = (new File(path)).exists();
                                      }
                                  }

                                  if (itemCached) {
                                      audioCacheService.setDownloaded(key, true);
                                  } else {
                                      audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                  }

                                  needUpdateComplete = true;
                              }

                              CacheItem.CacheState cacheState = cacheItem.state;

                              // Queued items resume downloading only when downloads are allowed
                              // and the item is downloadable and not a live stream.
                              if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                      audioCacheService.download(audioItem.uri, false);
                                  }
                              } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                  if (!samePlaylist || !isCurrentItem) {
                                      audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                      needUpdateComplete = true;
                                  }
                              }
                          }

                          // The service's current item gets STREAMING, PLAYING or PAUSED from the
                          // player. When the player is in none of these states, continue leaves
                          // the entry as it is.
                          if (samePlaylist && isCurrentItem) {
                              CacheItem.CacheState state;

                              if (audioService.isPlaying()) {
                                  if (audioService.isStreaming()) {
                                      state = CacheItem.CacheState.STREAMING;
                                  } else {
                                      state = CacheItem.CacheState.PLAYING;
                                  }
                              } else if (audioService.isPaused()) {
                                  state = CacheItem.CacheState.PAUSED;
                              } else {
                                  continue;
                              }

                              audioCacheService.setState(key, state);
                              needUpdateComplete = true;
                          }
                      }
                  }
              } else {
                  // Without the audio service, only the downloaded flags and files are reconciled.
                  // No playing states are touched.
                  int itemCount = playlist.size();

                  for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                      AudioItem audioItem = playlist.getItem(i);

                      if (audioItem != null) {
                          String key = audioItem.uri;

                          if (audioCacheService.contains(key)) {
                              CacheItem cacheItem = audioCacheService.getCacheItem(key);
                              boolean needUpdate = false;

                              if (cacheItem.downloaded) {
                                  boolean itemCached = false;

                                  if (cacheEnabled && (audioCacheService != null)) {
                                      String path = cacheItem.fileName;

                                      if ((path != null) && (path.length() > 0)) {
                                          itemCached = (new File(path)).exists();
                                      }
                                  }

                                  if (!itemCached) {
                                      audioCacheService.setDownloaded(key, false);

                                      needUpdate = true;
                                  }
                              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                  boolean itemCached = false;

                                  if (cacheEnabled && (audioCacheService != null)) {
                                      String path = cacheItem.fileName;

                                      if ((path != null) && (path.length() > 0)) {
                                          itemCached = (new File(path)).exists();
                                      }
                                  }

                                  if (itemCached) {
                                      audioCacheService.setDownloaded(key, true);
                                  } else {
                                      audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                  }

                                  needUpdate = true;
                              }

                              if (needUpdate) {
                                  needUpdateComplete = true;
                              }
                          }
                      }
                  }
              }

              // This is true only if some entry changed, which spares a redraw when nothing did.
              result = needUpdateComplete;
          } else if (playlist != null) {
          }

          return(result);
      }

      @Override
      protected void onPostExecute(Boolean result) {
          // When the pass has been cancelled, the result is ignored.
          if (!isCancelled()) {
              if (result && (recyclerView != null)) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              }
          }
      }

      @Override
      protected void onCancelled() {
      }
  }

  /**
   * Handles AudioCacheService broadcasts. Status changes redraw the list, a deleted file in this
   * playlist shows a Toast, a load of either cache file starts a new cache-state pass, and an
   * error message is shown as a Toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
              String sourceName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

              if ((sourceName != null) && (sourceName.length() > 0) && (playlist != null)) {
                  playlist.indexOfUri(sourceName);
              }
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED".equals(action)) {
              String sourceName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

              if ((sourceName != null) && (sourceName.length() > 0) && (playlist != null)) {
                  // The Toast appears only when the deleted URI belongs to this playlist, so
                  // deletions made from other podcasts stay silent.
                  if (playlist.indexOfUri(sourceName) != -1) {
                      Toast.makeText(Podcast16238.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }
              }
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED".equals(action)) {
              String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");

              if (fileName != null) {
                  // These are the two file names set through setSharedCacheFile and setCacheFile.
                  // Loads of other podcasts' cache files are ignored.
                  if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast16238_cache.dat")) {
                      // Each matching LOADED broadcast starts a new pass, and cacheStateTask keeps
                      // the latest so onStop can cancel it.
                      cacheStateTask = new UpdateCacheStateTask();

                      if (cacheStateTask != null) {
                          cacheStateTask.execute();
                      }

                      RecyclerView.Adapter adapter = recyclerView.getAdapter();

                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
              }
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED".equals(action)) {
          } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR".equals(action)) {
              String message = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");

              if ((message != null) && (message.length() > 0)) {
                  Toast.makeText(Podcast16238.this, message, Toast.LENGTH_LONG).show();
              }
          }
      }
  }

  /**
   * Handles AudioService broadcasts for state, position and error changes.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // Every broadcast is ignored unless the service is playing this playlist, so another
          // podcast's playback does not move this screen's seek bar or status text.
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
              // Position updates are applied only while seekBar is set. The time label shows the
              // same position in the format of TimeFormatter.formatMillis.
              if (seekBar != null) {
                  int position = intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);

                  if (currentTimeView == null) {
                      currentTimeView = (TextView) findViewById(R.id.time_current);
                  }

                  if (currentTimeView != null) {
                      currentTimeView.setText(TimeFormatter.formatMillis(position));
                  }
              }
          } else if (!"com.gartenia.laguanakislam.laguanakmuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.TRACK_CHANGED".equals(action)) {
              } else if ("com.gartenia.laguanakislam.laguanakmuslim.broadcast.ERROR".equals(action)) {
                  String message = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");

                  if (message != null) {
                      setStatusText(message);
                  }
              }
          }
      }
  }

  /**
   * Each run shows or hides the time label and flips blinkVisible. Since blinkVisible starts
   * false, the first run hides the label, the second shows it, and so on.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      public void run() {
          if (currentTimeView != null) {
              currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible;
          }
      }
  });

  /**
   * Copies the service's position to the seek bar and time label. A position of -1 is set on the
   * bar as -1 and the label reads "0:00". The runnable posts itself again after 1000 ms while the
   * service is playing, and stops once playback stops or the service or seek bar is null.
   */
  private Runnable progressUpdater = new Runnable() {
      public void run() {
          if (audioService != null) {
              if (seekBar != null) {
                  int position = audioService.getCurrentPosition();

                  if (position != -1) {
                      seekBar.setProgress(position);

                      if (currentTimeView == null) {
                          currentTimeView = (TextView) findViewById(R.id.time_current);
                      }

                      if (currentTimeView != null) {
                          currentTimeView.setText(TimeFormatter.formatMillis(position));
                      }
                  } else {
                      seekBar.setProgress(position);

                      if (currentTimeView == null) {
                          currentTimeView = (TextView) findViewById(R.id.time_current);
                      }

                      if (currentTimeView != null) {
                          currentTimeView.setText("0:00");
                      }
                  }

                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
          }
      }
  };
  private boolean blinkVisible = false;
  /**
   * Created when the activity object is constructed, on the main thread, so work posted here runs
   * on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * The display rotation at creation, or -1 when no display was found.
   */
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, or -1 for none. It is used up by onServiceConnected
   * or refreshList and reset to -1 afterwards.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
      // Takes the service from the binder and settles whose playlist wins. An empty service gets
      // this one. A service holding the same playlist lends its instance, so activity, adapter and
      // service share one object. A service playing a different playlist is left alone. After
      // that, a cache-state pass starts and any pending auto-play runs.
      public void onServiceConnected(ComponentName name, IBinder service) {
          LocalBinder binder = (LocalBinder) service;
          audioService = (AudioService) binder.serviceRef.get();
          serviceBound = true;

          if ((playlist != null) && (audioService != null)) {
              Playlist servicePlaylist = audioService.getPlaylist();

              if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                  audioService.setAutoPlay(true);
              } else if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 2;
                  audioService.setAutoPlay(true);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null) {
                      adapter.setPlaylist(servicePlaylist);
                  }
              }

              cacheStateTask = new UpdateCacheStateTask();

              if (cacheStateTask != null) {
                  cacheStateTask.execute();
              }

              // An explicit autoPlayTrack takes priority over autoPlayPending, which plays index
              // 0. Both are cleared, so a later reconnect does not play again.
              if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
              } else if (autoPlayPending) {
                  playTrack(0);
                  autoPlayPending = false;
              }
          }

          // Rebuilds the options menu so onPrepareOptionsMenu can show or hide goto_current_track
          // now that the service is known.
          supportInvalidateOptionsMenu();
      }

      public void onServiceDisconnected(ComponentName name) {
          // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
          serviceBound = false;
      }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
      // Points the cache service at the shared file and this podcast's file, turns on auto-play if
      // the service plays this playlist, gives the adapter the cache source for its download
      // states, and starts a cache-state pass.
      public void onServiceConnected(ComponentName name, IBinder service) {
          LocalBinder binder = (LocalBinder) service;
          audioCacheService = (AudioCacheService) binder.serviceRef.get();
          cacheServiceBound = true;
          // The shared file is set before the per-podcast file. AudioCacheServiceReceiver accepts
          // LOADED broadcasts for these same two names.
          audioCacheService.setSharedCacheFile("audio_cache.dat");
          audioCacheService.setCacheFile("Podcast16238_cache.dat");

          if (audioService != null) {
              if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                  audioService.setAutoPlay(true);
              }
          }

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) {
              adapter.setCacheSource(audioCacheService);
          }

          cacheStateTask = new UpdateCacheStateTask();

          if (cacheStateTask != null) {
              cacheStateTask.execute();
          }
      }

      public void onServiceDisconnected(ComponentName name) {
          cacheServiceBound = false;
          cacheLoadTask = null;

          // The adapter loses its cache source, so rows stop reading download state from a service
          // that is gone.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) {
              adapter.setCacheSource(null);
          }
      }
  };
  private CacheSourceTask cacheLoadTask;

  @Override
  protected boolean isDetailActivity()
  {
      return(false);
  }

  @Override
  protected boolean isParentReachable()
  {
      // The parent screen counts as reachable according to parentChecker for the "material" value.
      return(parentChecker.isReachable(this, "material"));
  }

  @Override
  public String[] getParentClassNamesArray()
  {
      return(getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isToolbarEnabled()
  {
      return(true);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
      return(false);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTypeForAnalytics() {
      return ("Podcast");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return (getString(R.string.Podcast16238_activity_title));
  }

  private static String analyticsCategory() {
      // "Podcast" lowercased with "_event" appended gives "podcast_event".
      return (("Podcast").toLowerCase() + "_event");
  }

  @Override
  protected void onToolbarSwatchReady(int actionBarBackgroundColor, int textColor) {
      // -1 means no colour. In that case the previous toolbarColor is kept.
      if (actionBarBackgroundColor != -1) {
          toolbarColor = actionBarBackgroundColor;
      }
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  public final void onEpisodeOpen(int position) {
      // Negative positions are ignored. The playlist goes into the manager's static slot before
      // the episode screen starts, and the launch runs through the interstitial ad helper.
      if(position < 0) return;
      Intent intent = new Intent(this, Podcast16238_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast16238_PlaylistManager.setLoadedPlaylist(playlist);
      AdManager.showInterstitial(this, new IntentRunnable(this, intent));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
      // The item id holds the row position and the group id the action, both set in
      // onCreateItemContextMenu. An id of -1 goes to the superclass.
      int position = item.getItemId();

      if(position != -1) {
          int itemType = item.getGroupId();
          Intent msgIntent;

          switch (itemType) {
              case MENU_CATEGORY_STREAM:
              case MENU_CATEGORY_PLAY:
                  playTrack(position);
                  analyticsCategory();
                  getActivityTitleForAnalytics();
                  Analytics.track("Podcast", "Play", "Podcast16238");
                  break;

              case MENU_CATEGORY_PAUSE:
                  // Pause and Stop act only when the service plays this playlist and the row is
                  // its current track. A stale menu for another row does nothing.
                  if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                      audioService.playerType = 2;
                      audioService.setAutoPlay(true);
                      msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                      startService(msgIntent);
                  }

                  break;

              case MENU_CATEGORY_STOP:
                  if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                      audioService.playerType = 2;
                      audioService.setAutoPlay(true);
                      msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                      startService(msgIntent);
                  }

                  break;

              // Rewinding the current track seeks the service to 0 and resets the stored position.
              // For any other row only the stored cache position is reset, and only when the cache
              // service is bound. The list redraws when either happened.
              case MENU_CATEGORY_REWIND:
                  if ((audioService != null) && (playlist != null)) {
                      boolean canUpdate = false;

                      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                          audioService.playerType = 2;
                          audioService.setAutoPlay(true);
                          audioService.seekTo(0);

                          if (audioCacheService != null) {
                              audioCacheService.setPosition(playlist.getUri(position), 0);
                          }

                          canUpdate = true;
                      } else if (audioCacheService != null) {
                          audioCacheService.setPosition(playlist.getUri(position), 0);
                          canUpdate = true;
                      }

                      if (canUpdate) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();

                          if (adapter != null) {
                              adapter.notifyDataSetChanged();
                          }
                      }
                  }

                  break;

              case MENU_CATEGORY_DELETE:
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(position);

                      if (audioItem != null) {
                          // If the cache service is bound, it deletes directly. Otherwise a DELETE
                          // intent starts the service with the URI.
                          if (audioCacheService != null) {
                              audioCacheService.delete(audioItem.uri);
                          } else {
                              msgIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                              msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", audioItem.uri);
                              startService(msgIntent);
                          }
                      }
                  }

                  break;

              case MENU_CATEGORY_DOWNLOAD_AND_PLAY:
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(position);

                      if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                          // A fresh request code gives this download its own PendingIntent, so
                          // earlier downloads keep their own track index and title extras.
                          int requestCode = PendingIdGenerator.next();
                          PendingIntent onReady = buildPendingPlayIntent(this, playlist, position, audioItem.title, requestCode);

                          if (onReady != null) {
                              // When bound, the PendingIntent goes straight to the cache service's
                              // download. Otherwise it travels as the AUTOPLAY_INTENT extra of a
                              // DOWNLOAD intent with AUTOPLAY true.
                              if (audioCacheService != null) {
                                  audioCacheService.download(audioItem.uri, false, true, onReady);
                              } else {
                                  msgIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                  msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", audioItem.uri);
                                  msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", true);
                                  msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", onReady);
                                  startService(msgIntent);
                              }

                              analyticsCategory();
                              getActivityTitleForAnalytics();
                              Analytics.track("Podcast", "Play", "Podcast16238");
                          } else {
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                          }
                      }
                  }

                  break;

              case MENU_CATEGORY_DOWNLOAD:
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(position);

                      if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                          // A plain download, with AUTOPLAY false in the intent form, so no
                          // playback follows.
                          if (audioCacheService != null) {
                              audioCacheService.download(audioItem.uri, false);
                          } else {
                              msgIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", audioItem.uri);
                              msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false);
                              startService(msgIntent);
                          }
                      }
                  }

                  break;

              case MENU_CATEGORY_CANCEL_DOWNLOAD:
                  if ((playlist != null) && (audioCacheService != null)) {
                      AudioItem audioItem = playlist.getItem(position);

                      if (audioItem != null) {
                          audioCacheService.cancelDownload(audioItem.uri);
                      }
                  }

                  break;

              case MENU_CATEGORY_SET_RINGTONE:
                  // If the app can write settings, this goes straight to the storage step.
                  // Otherwise it goes through the write-settings screen first. The same pattern is
                  // used for notification and alarm sounds.
                  if (ringtoneAllowed) {
                      if (canWriteSettings()) {
                          requestStorageThenSet(REQUEST_CODE_WRITE_RINGTONE, position);
                      } else {
                          requestWriteSettingsThenSet(REQUEST_CODE_WRITE_RINGTONE, position);
                      }
                  }

                  break;

              case MENU_CATEGORY_SET_NOTIFICATION:
                  if (notificationAllowed) {
                      if (canWriteSettings()) {
                          requestStorageThenSet(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, position);
                      } else {
                          requestWriteSettingsThenSet(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, position);
                      }
                  }

                  break;

              case MENU_CATEGORY_SET_ALARM:
                  if (alarmAllowed) {
                      if (canWriteSettings()) {
                          requestStorageThenSet(REQUEST_CODE_WRITE_ALARM_SOUND, position);
                      } else {
                          requestWriteSettingsThenSet(REQUEST_CODE_WRITE_ALARM_SOUND, position);
                      }
                  }

                  break;

              case MENU_CATEGORY_DETAILS:
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(position);

                      if (audioItem != null) {
                          // The item must be stored before showDialog, because onPrepareDialog for
                          // DIALOG_GETTING_TRACK_INFO reads trackInfoItem to start the fetch.
                          trackInfoItem = audioItem;
                          showDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  }

                  break;

              case MENU_CATEGORY_SHARE:
                  if (shareEnabled) {
                      Intent shareIntent = null;

                      if (playlist != null) {
                          AudioItem audioItem = playlist.getItem(position);

                          if (audioItem != null) {
                              String description = describeTrack(audioItem);
                              // If the track description comes out empty, the share text falls
                              // back to a channel name looked up from channelId.
                              String text = (description.length() == 0 ? getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId)) : description);

                              shareIntent = new Intent(Intent.ACTION_SEND);
                              shareIntent.setType("text/plain");
                              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                          } else {
                              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                          }
                      } else {
                          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }

                      if (shareIntent != null) {
                          startActivity(shareIntent);
                      }
                  }

                  break;

              default:
                  return(super.onContextItemSelected(item));
          }
      } else {
          return(super.onContextItemSelected(item));
      }

      return(true);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Without a playlist or with an invalid position, no entries are added. Without the cache
      // service, only the header and Share are added.
      if ((playlist != null) && playlist.isValidIndex(position)) {
          AudioItem item = playlist.getItem(position);

          if (item != null) {
              menu.setHeaderTitle(item.title);
          } else {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          if (audioCacheService != null) {
              // Downloadable items that are not assets and are not yet cached get the download,
              // cancel and stream entries. Assets, cached items and non-downloadable items go to
              // the play-control branch below.
              if ((item != null) && (item.isDownloadable() && !item.isAsset() && !audioCacheService.isCached(item.uri))) {
                  if (downloadEnabled) {
                      if (canCacheItem(item.uri)) {
                          // Download and play is hidden while that item is streaming, but a plain
                          // Download is still offered.
                          if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                              menu.add(MENU_CATEGORY_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                          }

                          menu.add(MENU_CATEGORY_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                      }
                  }

                  if (canCancelDownload(item.uri)) {
                      menu.add(MENU_CATEGORY_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                  }

                  if (canStreamItem(item.uri)) {
                      menu.add(MENU_CATEGORY_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                  }

                  // isThisTrack means the service holds this playlist and this row is its current
                  // index. Pause needs the service to be playing, and Stop needs it playing or
                  // paused.
                  boolean isThisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                  if (isThisTrack && audioService.isPlaying()) {
                      menu.add(MENU_CATEGORY_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                  }

                  if (isThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                      menu.add(MENU_CATEGORY_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

                      if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                          menu.add(MENU_CATEGORY_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                      }
                  } else if (audioCacheService.getPosition(item.uri) > 0) {
                      menu.add(MENU_CATEGORY_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
              } else {
                  boolean isThisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  // This reads the state stored on the playlist by syncPlaylist, not the live
                  // service state.
                  AudioService.PlayerState state = playlist.playerState;

                  // Play is offered unless this row is the current track and Playing. For example,
                  // a paused current track shows Play and Stop, and Rewind once its position is
                  // above 0.
                  if (!isThisTrack || (state != AudioService.PlayerState.Playing)) {
                      menu.add(MENU_CATEGORY_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                  }

                  if (isThisTrack) {
                      if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
                          menu.add(MENU_CATEGORY_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                      }

                      if (state != AudioService.PlayerState.Stopped) {
                          menu.add(MENU_CATEGORY_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                      }

                      if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                          menu.add(MENU_CATEGORY_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                      }
                  } else if (audioCacheService.getPosition(item.uri) > 0) {
                      menu.add(MENU_CATEGORY_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }

                  if ((item != null) && audioCacheService.isCached(item.uri)) {
                      // Delete appears only for items the cache reports as cached.
                      menu.add(MENU_CATEGORY_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                  }
              }
          }

          if (shareEnabled) {
              menu.add(MENU_CATEGORY_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
          }
      }
  }

  @Override
  protected void setContentView() {
      setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      // These two flags record whether a track info dialog was showing, or its fetch pending,
      // before recreation. That decides the max age used for loading below.
      boolean showingFromSaved = false, gettingTrackFromSaved = false;
      super.onCreate(savedInstanceState);

      // Every receiver registered in onStart goes through this local manager, so these broadcasts
      // stay inside the app.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast16238_activity_title);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once. A channelId already set elsewhere is kept.
      if (channelId == -1) {
          channelId = ChannelLookup.lookupId(this);
      }

      // These keys match the ones written in onSaveInstanceState.
      if (savedInstanceState != null) {
          showingFromSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = showingFromSaved;
          // Restored here so isDifferentFromLast keeps comparing against the same value after
          // recreation.
          lastFailedHtml = savedInstanceState.getString("LastBad7Html");
          trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
          gettingTrackFromSaved = (trackInfoItem != null);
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

          progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
          showingFromSaved = false;
          gettingTrackFromSaved = false;
      }

      Intent intent = getIntent();

      if (intent != null) {
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is already loading or expanding, no new request is sent and the result
      // arrives as a broadcast. On a fresh start, expandable and refreshNeeded are worked out
      // here. The animation call is held as progressPending until the menu exists.
      if (Podcast16238_PlaylistManager.isLoadingOrExpanding(this)) {
          if (savedInstanceState == null) {
              playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16238_track_types, R.array.Podcast16238_track_files);
              refreshNeeded = playlistExpandable;
          }

          if (Podcast16238_PlaylistManager.isExpanding(this)) {
              startRefreshAnimation();
          }
      } else {
          playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16238_track_types, R.array.Podcast16238_track_files);

          if (playlistExpandable) {
              refreshNeeded = true;
              // maxAge is 0 when a track info dialog or its fetch is being restored. Otherwise it
              // is 86400000 ms, which is 24 hours.
              long maxAge = (showingFromSaved || gettingTrackFromSaved ? 0L : 86400000L);
              loadPlaylistFromFile(maxAge);
          } else {
              // A playlist that is not expandable is built at once from the four resource arrays
              // in the folder, and refreshList shows it without waiting for any broadcast.
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
              builder.folder = "Podcast16238/podcast_playlist_3";
              Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast16238_track_files, R.array.Podcast16238_track_titles, R.array.Podcast16238_track_descriptions, R.array.Podcast16238_track_types);
              resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
              resourceBuilder.shuffleMode = getShuffleMode();
              resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
              resourceBuilder.className = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16238_Episode";

              playlist = resourceBuilder.build();
              refreshList();
          }
      }

      // The hardware volume keys on this screen change the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
          lastRotation = display.getRotation();
      }
  }

  @Override
  protected Dialog onCreateDialog(int dialogType)
  {
      Dialog result;

      switch(dialogType) {
          case DIALOG_GETTING_TRACK_INFO:
              ProgressDialog progressDialog = new ProgressDialog(this);
              result = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);

              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                      // Cancelling cancels the running fetch, clears the item so it is not saved,
                      // and removes the dialog so it is rebuilt next time. With no task running,
                      // nothing is done.
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          trackInfoItem = null;
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  }
              });

              break;

          case DIALOG_TRACK_INFO:
              LayoutInflater inflater = LayoutInflater.from(this);
              trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

              Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                      // recording the dialog as open.
                      showingTrackInfo = false;
                  }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
              }).create();

              result = dialog;
              break;

          default:
              result = super.onCreateDialog(dialogType);
              break;
      }

      return result;
  }

  @Override
  protected void onPrepareDialog(int dialogType, final Dialog dialog)
  {
      super.onPrepareDialog(dialogType, dialog);

      if (dialogType == DIALOG_TRACK_INFO) {
          if (showingTrackInfo && (trackInfoView != null)) {
              TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

              if (titleView != null) {
                  String text;

                  // A null or empty title is shown as the track_has_no_title text.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                      text = trackInfoTitle;
                  } else {
                      text = getString(R.string.track_has_no_title);
                  }

                  titleView.setText(text);
              }

              View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
              View artistLineView = trackInfoView.findViewById(R.id.artist_line);

              TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

              if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (artistHeadingView != null) {
                      artistHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (artistLineView != null) {
                      artistLineView.setVisibility(View.VISIBLE);
                  }

                  if (artistTextView != null) {
                      artistTextView.setText(trackInfoArtist);
                      artistTextView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (artistHeadingView != null) {
                      artistHeadingView.setVisibility(View.GONE);
                  }

                  if (artistLineView != null) {
                      artistLineView.setVisibility(View.GONE);
                  }

                  if (artistTextView != null) {
                      artistTextView.setVisibility(View.GONE);
                  }
              }

              View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
              View albumLineView = trackInfoView.findViewById(R.id.album_line);

              TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

              if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (albumHeadingView != null) {
                      albumHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (albumLineView != null) {
                      albumLineView.setVisibility(View.VISIBLE);
                  }

                  if (albumTextView != null) {
                      albumTextView.setText(trackInfoAlbum);
                      albumTextView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (albumHeadingView != null) {
                      albumHeadingView.setVisibility(View.GONE);
                  }

                  if (albumLineView != null) {
                      albumLineView.setVisibility(View.GONE);
                  }

                  if (albumTextView != null) {
                      albumTextView.setVisibility(View.GONE);
                  }
              }

              View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
              View yearLineView = trackInfoView.findViewById(R.id.year_line);

              TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

              if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (yearHeadingView != null) {
                      yearHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (yearLineView != null) {
                      yearLineView.setVisibility(View.VISIBLE);
                  }

                  if (yearTextView != null) {
                      yearTextView.setText(trackInfoYear);
                      yearTextView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (yearHeadingView != null) {
                      yearHeadingView.setVisibility(View.GONE);
                  }

                  if (yearLineView != null) {
                      yearLineView.setVisibility(View.GONE);
                  }

                  if (yearTextView != null) {
                      yearTextView.setVisibility(View.GONE);
                  }
              }

              View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
              View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

              TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

              if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (shoutcastHeadingView != null) {
                      shoutcastHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastLineView != null) {
                      shoutcastLineView.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastTextView != null) {
                      shoutcastTextView.setText(trackInfoShoutcast);
                      shoutcastTextView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (shoutcastHeadingView != null) {
                      shoutcastHeadingView.setVisibility(View.GONE);
                  }

                  if (shoutcastLineView != null) {
                      shoutcastLineView.setVisibility(View.GONE);
                  }

                  if (shoutcastTextView != null) {
                      shoutcastTextView.setVisibility(View.GONE);
                  }
              }


              View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
              View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

              TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

              if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeadingView != null) {
                      descriptionHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (descriptionLineView != null) {
                      descriptionLineView.setVisibility(View.VISIBLE);
                  }

                  if (descriptionTextView != null) {
                      descriptionTextView.setText(trackInfoDescription);
                      descriptionTextView.setVisibility(View.VISIBLE);
                      // The scroll is posted so it runs after the new description text is laid
                      // out, restoring the offset saved in trackInfoScrollY.
                      final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                      if (scrollView != null) {
                          scrollView.post(new Runnable() {
                              public void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                              }
                          });
                      }
                  }
              } else {
                  if (descriptionHeadingView != null) {
                      descriptionHeadingView.setVisibility(View.GONE);
                  }

                  if (descriptionLineView != null) {
                      descriptionLineView.setVisibility(View.GONE);
                  }

                  if (descriptionTextView != null) {
                      descriptionTextView.setVisibility(View.GONE);
                  }
              }
          }
      } else if (dialogType == DIALOG_GETTING_TRACK_INFO) {
          final AudioItem audioItem = trackInfoItem;

          if (audioItem != null) {
              // A live stream whose URI differs from lastFailedHtml gets a StreamInfoTask.
              // Otherwise the dialog opens at once with the empty ShoutcastInfo, showing only
              // title and description.
              if (audioItem.type.isLiveStream()) {
                  if (isDifferentFromLast(audioItem.uri)) {
                      trackInfoItem = audioItem;
                      TrackInfoListener listener = new Podcast16238TrackFetchListener(this, audioItem);
                      StreamInfoTask streamTask = new StreamInfoTask(listener);
                      trackInfoTask = streamTask;
                      streamTask.execute(audioItem.uri);
                  } else {
                      showTrackInfo(audioItem, ShoutcastInfo.empty());
                  }
              } else {
                  trackInfoItem = audioItem;
                  MetadataCallback listener = new Podcast16238MetadataCallback(this, audioItem);

                  // An asset is opened from the playlist folder joined to the item URI. For
                  // example, folder "Podcast16238/podcast_playlist_3" and URI "a.mp3" give
                  // "Podcast16238/podcast_playlist_3/a.mp3". With no folder, the URI is used
                  // alone.
                  if (audioItem.isAsset()) {
                      AssetInfoTask trackTask = new AssetInfoTask(listener);
                      trackInfoTask = trackTask;

                      try {
                          String filePath = audioItem.uri;
                          String folder = playlist.folder;

                          if (folder != null && !"".equals(folder)) {
                              filePath = folder + "/" + filePath;
                          }

                          AssetFileDescriptor afd = getAssets().openFd(filePath);
                          trackTask.execute(afd);
                      } catch (IOException e) {
                          e.printStackTrace();
                          trackInfoTask = null;
                          trackInfoItem = null;

                          if (mainHandler != null) {
                              mainHandler.post(new Podcast16238FallbackRunnable(this, audioItem));
                          }
                      }
                  } else {
                      // Items that are neither live streams nor assets are fetched by CacheTask
                      // using the item URI.
                      CacheTask webTrackTask = new CacheTask(listener);
                      trackInfoTask = webTrackTask;
                      webTrackTask.execute(audioItem.uri);
                  }
              }
          } else {
              // With no item to fetch, the progress dialog is removed on a later main-thread turn.
              if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                      public void run() {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  });
              }
          }
      }
  }

  @Override
  public void onDestroy() {
      // Cancels any metadata fetch and drops the item and service references before the activity
      // goes away.
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }

      trackInfoItem = null;

      audioService = null;

      super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT, false);
  }

  private void refreshList() {
      // Creates the adapter the first time, otherwise gives it the current playlist and cache
      // source. Then it restores the scroll position. When a playlist and service exist, it
      // handles auto-play: the track is played only if the service is preparing, or paused on
      // another playlist.
      if (recyclerView == null) {
          return;
      }

      if (recyclerView.getAdapter() == null) {
          recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16238));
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

      if ((playlist != null) && (audioService != null)) {
          if (autoPlayTrack >= 0) {
              boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

              if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                  playTrack(autoPlayTrack);
              }

              // autoPlayTrack is cleared whether or not it played, so a later refresh does not
              // start it.
              autoPlayTrack = -1;
          } else {
              // Without a pending auto-play there is nothing to start or clear.
              if (!autoPlayPending) {
                  return;
              }

              boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

              if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                  playTrack(0);
              }
          }

          autoPlayPending = false;
      }
  }

  // Carries the service's current track and player state over to a newly loaded playlist.
  private void syncPlaylist(Playlist newPlaylist) {
      // With no bound service or no new playlist, nothing is synced. If the service has no
      // playlist, the new one is handed over with no index or state copied.
      if ((audioService != null) && (newPlaylist != null)) {
          Playlist servicePlaylist = audioService.getPlaylist();

          if (servicePlaylist != null) {
              Playlist.ensureInitialized();

              // The index is carried only when the service's playlist is not the one this
              // activity holds, yet is the same as the newly loaded one. A service playing some
              // other playlist returns here and keeps its own playlist.
              if (servicePlaylist != playlist) {
                  if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                      return;
                  }

                  int index = servicePlaylist.getCurrentIndex();

                  // The service's own index is trusted only if it points at the item the service
                  // is playing in the new playlist. Otherwise the playing item is looked up in the
                  // new playlist, first as an object and then by URL. If neither lookup finds it,
                  // the index stays -1 and the new playlist's current index is left as built.
                  if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                      AudioItem item = audioService.getCurrentItem();

                      if (item != null) {
                          index = newPlaylist.indexOf(item);

                          if (index == -1) {
                              index = newPlaylist.indexOfUri(item.uri);
                          }
                      } else {
                          index = -1;
                      }
                  }

                  if (newPlaylist.isValidIndex(index)) {
                      newPlaylist.setCurrentIndex(index);
                  }
              }

              // The player state is copied whenever the service has a playlist, including when
              // that playlist is the activity's own instance.
              newPlaylist.playerState = audioService.getPlayerState();
          }

          // Reached when the service had no playlist, held this activity's instance, or held a
          // playlist that matches the new one. In all three cases the service switches to the new
          // playlist.
          audioService.setPlaylist(newPlaylist);
          audioService.playerType = 2;
      }
  }

  private Playlist.ShuffleMode getShuffleMode() {
      // The mode starts as SEQUENTIAL, which is not null, so SEQUENTIAL is returned.
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

      if (mode == null) {
          if (playlist != null) {
              mode = playlist.shuffleMode;
          } else if (audioService != null) {
              mode = audioService.getShuffleMode();
          } else {
              mode = Playlist.ShuffleMode.SEQUENTIAL;
          }
      }

      return (mode);
  }

  private void restoreScrollPosition() {
      // Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the
      // layout manager there.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
          int index = prefs.getInt("listIndex", 0);

          if (layoutManager != null) {
              layoutManager.scrollToPosition(index);
          }
      }
  }

  private void saveScrollPosition() {
      if (layoutManager != null) {
          // The first fully visible row is stored. -1, meaning no row is fully visible, is saved
          // as 0.
          int index = layoutManager.findFirstCompletelyVisibleItemPosition();

          if (index == -1) {
              index = 0;
          }

          SharedPreferences prefs = getPreferences(MODE_PRIVATE);

          if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();

              if (editor != null) {
                  editor.putInt("listIndex", index);

                  // The player state name and current track are saved next to the scroll index
                  // when a playlist exists.
                  if (playlist != null) {
                      editor.putString("playerState", playlist.playerState.name());
                      editor.putInt("currentTrack", playlist.getCurrentIndex());
                  }

                  editor.commit();
              }
          }
      }
  }

  private void savePlaylist() {
      Intent msgIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.action.SAVE", null, this, Podcast16238_PlaylistManager.class);
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16238_playlist.json");
      // The playlist is placed in the manager's static slot before the SAVE intent starts, so the
      // manager has the list to write.
      Podcast16238_PlaylistManager.setLoadedPlaylist(playlist);
      startService(msgIntent);
  }

  private boolean isPlayingThisPlaylist() {
      // True only when both exist and the service's playlist is the same as this one.
      return((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canCacheItem(String name) {
      // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
      // never without the cache service. A STREAMING item can still be downloaded.
      return((audioCacheService != null) && ((audioCacheService.getState(name) != CacheItem.CacheState.QUEUED) && (audioCacheService.getState(name) != CacheItem.CacheState.DOWNLOADING) &&
              (audioCacheService.getState(name) != CacheItem.CacheState.DOWNLOADED) && (audioCacheService.getState(name) != CacheItem.CacheState.PLAYING)));
  }

  private boolean canCancelDownload(String name) {
      // Cancel is offered only while the item is DOWNLOADING.
      return((audioCacheService != null) && (audioCacheService.getState(name) == CacheItem.CacheState.DOWNLOADING));
  }

  private boolean canStreamItem(String name) {
      // Stream is hidden while the item is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING. QUEUED
      // items can still be streamed.
      return((audioCacheService != null) && ((audioCacheService.getState(name) != CacheItem.CacheState.STREAMING) && (audioCacheService.getState(name) != CacheItem.CacheState.DOWNLOADING) &&
              (audioCacheService.getState(name) != CacheItem.CacheState.DOWNLOADED) && (audioCacheService.getState(name) != CacheItem.CacheState.PLAYING)));
  }

  private boolean canWriteSettings() {
      boolean result;

      // From API 23 the system is asked whether the app may write settings. Earlier versions
      // return true, so the settings step is skipped there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          result = Settings.System.canWrite(this);
      } else {
          result = true;
      }

      return(result);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the write-settings screen, resultCode is not used. The permission is
      // checked again, and if it is now granted and a request is pending, the chain continues to
      // the storage step.
      switch (requestCode) {
          case REQUEST_CODE_WRITE_SETTINGS:
              if (canWriteSettings()) {
                  if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                      requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                  }
              } else {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
              }

              break;

          default:
              break;
      }

      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only the first grant result counts. An empty result array sets nothing. Every path clears
      // the pending request afterwards.
      switch (requestCode) {
          case REQUEST_CODE_RINGTONE:
              if (grantResults.length > 0) {
                  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                  }
              }

              break;

          case REQUEST_CODE_NOTIFICATION_SOUND:
              if (grantResults.length > 0) {
                  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                  }
              }

              break;

          case REQUEST_CODE_ALARM_SOUND:
              if (grantResults.length > 0) {
                  if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                      setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                  }
              }

              break;

          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
  }

  private static boolean isExternalStorageMounted() {
      return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
  }

  private boolean hasTelephony() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony. Only a manager that reports
      // PHONE_TYPE_NONE blocks ringtones.
      return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      boolean result;
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (shareMenuEnabled) {
          MenuItem itemShare = menu.findItem(R.id.share);
          if (itemShare != null) {
              itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

              if (itemShare != null) {
                  itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  itemShare.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      } else {
          menu.removeItem(R.id.share);
      }

      if (refreshNeeded) {
          refreshItem = menu.findItem(R.id.refresh);

          if (progressPending) {
              startRefreshAnimation();
          }
      } else {
          refreshItem = null;
          menu.removeItem(R.id.refresh);
      }

      result = true;

      return(super.onCreateOptionsMenu(inflater, menu, result));
  }

  /**
   * Before the menu exists, refreshItem is null, so the request is stored in progressPending and
   * replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
      if (refreshItem != null) {
          MenuItemCompat.expandActionView(refreshItem);
          progressPending = false;
      } else {
          progressPending = true;
      }
  }

  private void stopRefreshAnimation() {
      if (refreshItem != null) {
          // progressPending is cleared even with no item, so a stopped refresh is not restarted
          // when the menu is created.
          MenuItemCompat.collapseActionView(refreshItem);
      }

      progressPending = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;

      switch (item.getItemId()) {
          case R.id.preferences: {
              Intent msgIntent = new Intent(this, PodcastPreferences.class);
              startActivity(msgIntent);
              result = true;
              break;
          }

          case R.id.goto_current_track: {
              boolean isMatch = false;
              int currentIndex = -1;

              if ((playlist != null) && (audioService != null)) {
                  isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                  currentIndex = playlist.getCurrentIndex();
              }

              // The current track opens only when the service plays this playlist and a current
              // index exists. Otherwise a Toast says there is none.
              if (isMatch && (currentIndex != -1)) {
                  Intent mainIntent = new Intent(this, Podcast16238_Episode.class);
                  mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  mainIntent.putExtra("TRACK_INDEX", currentIndex);
                  Podcast16238_PlaylistManager.setLoadedPlaylist(playlist);
                  startActivity(mainIntent);
              } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              }

              result = true;
              break;
          }

          case R.id.refresh: {
              // The scroll position is saved before expanding, so refreshList can restore it once
              // PLAYLIST_EXPANDED arrives.
              saveScrollPosition();
              expandPlaylist();
              analyticsCategory();
              getActivityTitleForAnalytics();
              Analytics.track("Podcast", "Refresh", "Podcast16238");
              result = true;
              break;
          }

          case R.id.stop: {
              result = true;

              if (audioService != null) {
                  Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(msgIntent);
              }

              break;
          }

          case R.id.share: {
              String description = "";

              // Uses the service's now-playing text, unless it is empty or equals the no_track
              // text, followed by the current item's URI. With no active service track it
              // describes the playlist's current item. If both give nothing, the channel name from
              // channelId is shared.
              if ((audioService != null) && audioService.hasActiveTrack()) {
                  String nowPlaying = audioService.getNowPlayingText();

                  if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                      description = getString(R.string.listening_to, nowPlaying);
                  }

                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null) {
                      if (description.length() > 0) {
                          description = description + " ";
                      }

                      description = description + currentItem.uri;
                  }
              } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  description = describeTrack(currentItem);
              }

              String text = (description.length() == 0 ? getString(R.string.listening_to, ChannelLookup.lookupName(this, channelId)) : description);
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              startActivity(shareIntent);
              result = true;
              break;
          }

          case R.id.repeat_mode_off:
              // The repeat items act only with a playlist, and pass no message, so no Toast is
              // shown.
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                  result = true;
              }

              break;

          case R.id.repeat_mode_single:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                  result = true;
              }

              break;

          case R.id.repeat_mode_all:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                  result = true;
              }

              break;

          case R.id.shuffle_mode_on: {
              break;
          }

          case R.id.shuffle_mode_off: {
              break;
          }

          default:
              break;
      }

      return (result || super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.goto_current_track);

      if (item != null) {
          boolean visible = false;

          if ((playlist != null) && (audioService != null)) {
              Playlist audioPlaylist = audioService.getPlaylist();
              boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
              int index = playlist.getCurrentIndex();
              // goto_current_track is visible only when the service plays this playlist and it has
              // a current index.
              visible = samePlaylist && (index != -1);
          }

          item.setVisible(visible);
      }

      return(super.onPrepareOptionsMenu(menu));
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      AudioItem item = trackInfoItem;

      if (item != null) {
          savedInstanceState.putParcelable("GettingTrackInfo", item);
      }

      savedInstanceState.putString("LastBad7Html", lastFailedHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && (trackInfoView != null)) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
              int scrollY = scrollView.getScrollY();
              trackInfoScrollY = scrollY;
              savedInstanceState.putInt("TrackInfoScrollY", scrollY);
          }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
      Object result;

      configRetained = true;
      result = super.onRetainCustomNonConfigurationInstance();
      return(result);
  }

  @Override
  protected void onRestart() {
      super.onRestart();

      // Only expandable playlists are refreshed on restart. A manager status of EXPANDED expands
      // again, SAVED reloads the file with the 24-hour max age, and other statuses do nothing.
      if (playlistExpandable) {
          AdManager.reset();
          PlaylistStatus status = Podcast16238_PlaylistManager.readStatus(this);

          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
              long maxAge = 86400000L;
              loadPlaylistFromFile(maxAge);
          }
      }
  }

  @Override
  public void onStart() {
      // Binds the audio service, which BIND_AUTO_CREATE creates if needed, and starts then binds
      // the cache service with BIND_IMPORTANT. Each receiver is registered only when its field is
      // null, and onStop nulls them, so a start-stop cycle registers each one once.
      super.onStart();
      playMode = PodcastPreferences.getPlayMode(this);

      if (!serviceBound && !serviceBindRequested) {
          serviceBindRequested = true;
          Intent startIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.audio.action.START", null, this, AudioService.class);
          startIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
          bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheServiceBound && !cacheBindRequested) {
          cacheBindRequested = true;
          Intent startIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
          startService(startIntent);
          int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
          bindService(startIntent, cacheConnection, flags);
      } else if (cacheServiceBound && (audioCacheService != null)) {
          audioCacheService.setSharedCacheFile("audio_cache.dat");
          audioCacheService.setCacheFile("Podcast16238_cache.dat");
      }

      if (audioCacheReceiver == null) {
          IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          audioCacheReceiver = new AudioCacheServiceReceiver();

          if (audioCacheReceiver != null) {
              broadcastManager.registerReceiver(audioCacheReceiver, filter);
          }
      }

      if (audioReceiver == null) {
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
          IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          playlistReceiver = new PlaylistManagerReceiver();

          if (playlistReceiver != null) {
              broadcastManager.registerReceiver(playlistReceiver, filter);
          }
      }
  }

  @Override
  public void onStop() {
      super.onStop();

      // An expandable playlist is saved unless the manager is already saving or expanding it.
      if (playlistExpandable && !Podcast16238_PlaylistManager.isSavingOrExpanding(this)) {
          savePlaylist();
      }

      if (cacheStateTask != null) {
          cacheStateTask.cancel(true);
          cacheStateTask = null;
      }

      // Unbinding stops callbacks here. A service that was also started keeps playing.
      if (serviceBound || serviceBindRequested) {
          unbindService(audioConnection);
          serviceBound = false;
          serviceBindRequested = false;
      }

      {
          // The adapter drops its cache source before the service reference is nulled below, so
          // rows do not read a detached service.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) {
              adapter.setCacheSource(null);
          }
      }

      AudioCacheService.detach(this, audioCacheService);

      if (cacheServiceBound || cacheBindRequested) {
          unbindService(cacheConnection);
          cacheServiceBound = false;
          cacheBindRequested = false;
          audioCacheService = null;
      }

      if (audioCacheReceiver != null) {
          broadcastManager.unregisterReceiver(audioCacheReceiver);
          audioCacheReceiver = null;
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

      // The cached views are dropped, so setStatusText and the receivers look them up again after
      // the next start.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
  }

  @Override
  public void onPause() {
      super.onPause();
      // Saves the scroll position, and the player state and track, each time the screen leaves the
      // foreground.
      saveScrollPosition();

      configRetained = false;
  }

  @Override
  public void onClick(View view) {
      if (null != view) {
          int componentId = view.getId();

          switch (componentId) {
              case R.id.play: {
                  if (audioService != null) {
                      // Play hands this playlist to the service and plays its current index.
                      // Without a service, nothing happens.
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 2;
                      Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                      int trackIndex = 0;

                      if (playlist != null) {
                          trackIndex = playlist.getCurrentIndex();
                      }

                      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TRACK_INDEX", trackIndex);
                      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PLAYER_TYPE", 2);
                      startService(msgIntent);
                      analyticsCategory();
                      getActivityTitleForAnalytics();
                      Analytics.track("Podcast", "Play", "Podcast16238");
                  }
                  break;
              }

              case R.id.pause: {
                  if (audioService != null) {
                      Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                      startService(msgIntent);
                  }

                  break;
              }

              case R.id.stop: {
                  if (audioService != null) {
                      Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                      startService(msgIntent);
                  }

                  break;
              }

              case R.id.prev: {
                  // When the service plays this playlist it is sent the previous action. Otherwise
                  // the index moves locally and the list redraws. Next works the same way.
                  if (isPlayingThisPlaylist()) {
                      Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                      startService(msgIntent);
                  } else if (playlist != null) {
                      playlist.previous();
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();

                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  break;
              }

              case R.id.next: {
                  if (isPlayingThisPlaylist()) {
                      Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                      startService(msgIntent);
                  } else if (playlist != null) {
                      playlist.next(Playlist.TriggerType.MANUAL);
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();

                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  break;
              }

              case R.id.indicator_shuffle: {
                  String shuffleMessage;

                  if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                      shuffleMessage = getString(R.string.audio_shuffle_is_on);
                  } else {
                      shuffleMessage = getString(R.string.audio_shuffle_is_off);
                  }

                  break;
              }

              case R.id.indicator_repeat: {
                  // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a Toast naming the
                  // new mode. With no playlist the cycle starts from OFF.
                  Playlist.RepeatMode lastRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                  switch (lastRepeatMode) {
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

                  break;
              }

              default:
                  break;
          }
      }
  }

  @Override
  public void onResume()
  {
      super.onResume();
  }

  private void expandPlaylist() {
      // Puts a playlist built from the folder, source and modes into the manager's slot, and sends
      // the four resource array ids and the file name separately as extras, with
      // SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, which stops the animation
      // started here.
      Intent msgIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Podcast16238.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16238_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = "Podcast16238/podcast_playlist_3";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.className = "com.gartenia.laguanakislam.laguanakmuslim.Podcast16238_Episode";
      Podcast16238_PlaylistManager.setLoadedPlaylist(builder.build());
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16238_track_files);
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16238_track_titles);
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16238_track_descriptions);
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16238_track_types);
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", "Podcast16238_playlist.json");
      msgIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(msgIntent);
      startRefreshAnimation();
  }
}
