/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a PlaylistStatus kept in private
 * SharedPreferences. onHandleIntent dispatches on the action. A load reads a playlist file through
 * Playlist.PlaylistLoader, an expand rebuilds currentPlaylist with tracks from four string-array
 * resources through Playlist.PlaylistBuilder, and a save writes currentPlaylist to a file. Cancel
 * requests skip the queue in onStartCommand, which marks the volatile loader and builder fields
 * cancelled while the worker may still be using them. The static currentPlaylist and the static
 * status helpers let other classes see results without holding a service instance.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio57858_PlaylistManager extends IntentService
{
  private static final String EXTRA_PREFIX                    = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra";
  private static final String ACTION_PREFIX                   = "com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.action";
  private static final String  BROADCAST_PREFIX               = "com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.broadcast";
  /**
   * These actions are sent through LocalBroadcastManager, so only receivers registered inside this
   * app's process get them.
   */
  private static final String  INTENT_PLAYLIST_LOADED         = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  private static final String  INTENT_PLAYLIST_EXPANDED       = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String  INTENT_PLAYLIST_SAVED          = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  private static final String  INTENT_PLAYLIST_NOT_LOADED     = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String  INTENT_ERROR                   = BROADCAST_PREFIX + ".ERROR";

  private static final String  EXTRA_FILENAME                 = EXTRA_PREFIX + ".FILENAME";
  private static final String  EXTRA_STATUS                   = EXTRA_PREFIX + ".STATUS";
  private static final String  EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + ".PLAYLIST_ID";
  private static final String  EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
  private static final String  EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
  private static final String  EXTRA_FILES_RES_ID             = EXTRA_PREFIX + ".FILES_RES_ID";
  private static final String  EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + ".TITLES_RES_ID";
  private static final String  EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  private static final String  EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

  private static final String  ACTION_LOAD                    = ACTION_PREFIX + ".LOAD";
  private static final String  ACTION_EXPAND                  = ACTION_PREFIX + ".EXPAND";
  private static final String  ACTION_SAVE                    = ACTION_PREFIX + ".SAVE";
  private static final String  ACTION_CANCEL                  = ACTION_PREFIX + ".CANCEL";

  /**
   * The status is stored as the enum's name string under the STATUS key in this preferences file.
   */
  private static final String  SHARED_PREFS                   = "com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager";
  private static final String  SHARED_PREF_KEY_STATUS         = "STATUS";

  /**
   * Static, so every service instance and the static helpers share it; it is assigned only after a
   * successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist      currentPlaylist                = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and both sides read and write them.
   */
  private volatile PlaylistStatus                 status         = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader  playlistFile = null;
  private volatile Playlist.PlaylistBuilder expander     = null;
  private volatile boolean                        cancelled      = false;

  /**
   * A max age of 0 makes loadPlaylist skip the cache-age test, so the file is read whatever its
   * timestamp; an intent without this extra would get the 24-hour default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio57858_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Accepts the file only if its timestamp lies between the start time taken just before opening
   * and maxAgeFetchOverride earlier. Example: with a max age of 86400000 and a file stamped two
   * hours before, cacheAge is 7200000, so the file is read and the status becomes FRESH. A
   * timestamp in the future makes cacheAge negative, which gives STALE. The loader is kept in
   * playlistFile so that a cancel or onDestroy can act on it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeFetchOverride)
  {
    playlistFile = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (playlistFile != null)
    {
      try
      {
        long thisMillis = System.currentTimeMillis();
        playlistFile.open(this, filename);
        // On cancel or failure nothing is read and null is returned. A cancel leaves the status
        // to the caller; a failure is ERROR_LOADING.
        if (playlistFile.isCancelled() == false && playlistFile.hasFailed() == false)
        {
          long cacheAge = thisMillis - playlistFile.timestamp;
          if (maxAgeFetchOverride <= 0 || cacheAge >= 0 && cacheAge <= maxAgeFetchOverride)
          {
            result = playlistFile.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            updateStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistFile.hasFailed())
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  //
  // Other public interface
  //

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // Returns UNKNOWN when nothing has been stored yet. Stored values come from saveStatus, which
    // writes status.name(), so valueOf maps them back to the enum.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(SHARED_PREF_KEY_STATUS))
      {
        result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * The text is the common start of ACTION_PREFIX and BROADCAST_PREFIX, trailing dot included, so
   * a startsWith test on it matches every action and broadcast name declared here, but not the
   * extra keys.
   */
  public static String getActionPrefix()
  {
    return "com.gartenia.laguanakislam.laguanakmuslim.Audio57858.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  //
  // Misc. private support
  //

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    // broadcast. Otherwise SAVING is recorded before the write, then either SAVED with a
    // PLAYLIST_SAVED broadcast or, on IOException, ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename))
    {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      // SAVING must be set before the write starts, because onDestroy will not cancel the loader
      // while the status is SAVING.
      updateStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null)
      {
        try
        {
          playlistFile.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so the
   * static readers see the new value as soon as this returns.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(SHARED_PREF_KEY_STATUS, newStatus);
  }

  /**
   * The broadcast reports the current status name, so callers run updateStatus first. The filename
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(INTENT_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(INTENT_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any component
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  //
  // IntentService overrides
  //

  public Audio57858_PlaylistManager()
  {
    super("Audio57858_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses broadcastManager, and onCreate sets it before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // This runs on the main thread, so it can only flag the loader and builder that the worker
    // thread may still be using.
    if (status != PlaylistStatus.SAVING && playlistFile != null)
    {
      // Stop an unfinished file operation, but never while a save is in progress.
      if (playlistFile.isLoading() || playlistFile.isSaving())
        playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      // Cancel an unfinished expansion.
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, one intent at a time in arrival order, so an expand queued after
    // a load works on the playlist that load produced.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the cache limit is 24 * 3600 * 1000 = 86,400,000 ms, one day.
        long maxAgeFetchOverride = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600L * 1000);
        if (filename == null || "".equals(filename))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeFetchOverride);
          // The cancel test comes before the result test, so a playlist that was read before the
          // cancel arrived is still dropped and reported as CANCELLED_LOADING.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent bintent = new Intent();
              bintent.setAction(INTENT_PLAYLIST_LOADED);
              bintent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              bintent.putExtra(EXTRA_FILENAME, filename);
              bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(bintent);
            }
          }
          else
          {
            Intent bintent = new Intent();
            bintent.setAction(INTENT_PLAYLIST_NOT_LOADED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
            // the receiver why nothing was loaded.
            bintent.putExtra(EXTRA_STATUS, status.name());
            bintent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bintent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // The expansion works on the playlist held in currentPlaylist at this moment; if there is
        // none, it ends with ERROR_EXPANDING and an error broadcast with neither filename nor id.
        Playlist oldPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        if (oldPlaylist != null)
        {
          String oldPlaylistId = oldPlaylist.id;
          // Each resource id comes from the intent, and 0 is used when an extra is absent.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns the save off. A null filename still reads the flag, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveIfNewPlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }
          else if (oldPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The new playlist keeps the old id, name, description, author, image and category,
              // and gains the tracks from the four arrays.
              expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = oldPlaylist.description;
                expander.author = oldPlaylist.author;
                expander.imageUrl = oldPlaylist.imageUrl;
                expander.category = oldPlaylist.category;
                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                newPlaylist = null;
              }
            }
          }

          // A builder cancelled during addTracks or build takes precedence over any playlist it
          // returned.
          if (expander != null && expander.isCancelled())
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else if (newPlaylist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, before currentPlaylist changes.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              Intent bintent = new Intent();
              bintent.setAction(INTENT_PLAYLIST_EXPANDED);
              bintent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              bintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(bintent);
            }
            // The save runs after the EXPANDED broadcast, so a save failure moves the status on to
            // ERROR_SAVING after EXPANDED has already been reported.
            if (saveIfNewPlaylist)
            {
              savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever currentPlaylist holds now, including a playlist set through
        // setCurrentPlaylist; a null playlist ends as ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Dealt with in onStartCommand, but it still runs through the queue so we just skip over it here.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A cancel request is handled at once instead of waiting in the queue.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistFile != null)
        {
          playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
