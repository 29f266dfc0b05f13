/*
 * Runs playlist loading, expanding and saving as queued background jobs, one intent at a time, and
 * reports each outcome through local broadcasts. A LOAD or EXPAND result is placed in a
 * process-wide static playlist before its broadcast goes out, so receivers and later EXPAND or
 * SAVE intents read the playlist from there rather than from the intent. Every status change is
 * kept in a volatile field and also written to private preferences, so the static query methods
 * can read it without a service instance. A CANCEL intent acts in onStartCommand, on the caller's
 * thread, by flagging the shared loader and expander fields that the worker checks.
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

public class Audio57986_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
    * broadcasts copy its name into their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load or save, so a CANCEL or onDestroy acts only on the most recent loader.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set only in onStartCommand and never reset here, so once a CANCEL arrives every later LOAD or
    * EXPAND handled by this instance ends as cancelled.
    */
   private volatile boolean cancelRequested;
   
   /**
    * Static, so it outlives the service instance; an EXPAND or SAVE fails when nothing has set it.
    */
   private static Playlist sharedPlaylist;
   
   public Audio57986_PlaylistManager() {
      super("Audio57986_PlaylistManager");
   }
   
   public static String getActionPrefix() {
      return "com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.";
   }
   
   static Intent createLoadIntent(Context context, String filename) {
      // A maximum age of 0 disables the staleness check when loading.
      final long maxAge = 0L; 
      
      Intent loadIntent = new Intent("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.action.LOAD",
                                     null,
                                     context,
                                     Audio57986_PlaylistManager.class);
      loadIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", filename);
      loadIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      return loadIntent;
   }
   
   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }
   
   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }
   
   /**
    * These queries read the status stored in preferences rather than the field, so any component
    * with a context can call them.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Must run before any intent is handled, because every broadcast method sends through this
      // manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      
      String action = intent.getAction();
      if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.action.LOAD".equals(action)) {
         
         // Set first so that each later failure below replaces it with a more specific status.
         setStatus(PlaylistStatus.LOADING);
         
         String filename = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME");
        
        
         // The fallback is one day (24 × 60 × 60 × 1000 = 86,400,000 ms); intents from
         // createLoadIntent always carry 0, so it applies only to intents built elsewhere.
         long maximumAge = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         // Load the playlist 
         
         Playlist playlist = loadPlaylist(filename, maximumAge);
         // Checked after the load finishes; a cancelled expander left over from an earlier EXPAND
         // on this instance also makes the load report as cancelled.
         if (cancelRequested || 
             (loader != null && loader.isCancelled()) || 
             (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         } 
         
         // Broadcast the result
         
         if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
         } else {
            // The STATUS extra holds whatever loadPlaylist set: for example, a two-day-old file
            // with a one-day maximum age arrives here as STALE, a missing file as NOT_FOUND.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
         }
         
      } else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.action.EXPAND".equals(action)) {
         
         setStatus(PlaylistStatus.EXPANDING);
         
         Playlist result = null;
         // Expansion works on the playlist left by a previous load, expand or setSharedPlaylist
         // call, not on anything in the intent.
         Playlist playlist = getSharedPlaylist();
         if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         // Captured here so the error broadcasts below can name the source playlist even when no
         // result is built.
         String playlistId = playlist.id;
         
				 // All four resource ids default to 0, which is not a valid resource id, so
				 // getStringArray would throw Resources.NotFoundException; callers must supply
				 // every one.
				 int playlistFilesArrayId =
						 intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILES_RES_ID", 0);
         int titlesArrayId =
            intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TITLES_RES_ID", 0);
         int descriptionsArrayId =
            intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				 int tracktypesArrayId =
						 intent.getIntExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
         String filename =
            intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME");
         // An empty filename turns saving off, but a null one does not; with the flag set and no
         // filename, savePlaylist ends in ERROR_SAVING and an error broadcast.
         boolean saveAfterExpanding =
            "".equals(filename) ? false : intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
         
         // This branch does not return: result stays null and control continues to the result
         // checks below.
         if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            
         } else if (playlist != null) {
            
            // Get resources to load arrays containing music file data: names, titles, descriptions
         	  
            Resources res = getResources();
            if (res != null) {
              // Kept in a field so a CANCEL in onStartCommand or onDestroy can cancel it while
              // addTracks runs.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
               if (expander != null) { 
								 String[] playlistFiles = res.getStringArray(playlistFilesArrayId);
								 String[] titles = res.getStringArray(titlesArrayId);
								 String[] descriptions = res.getStringArray(descriptionsArrayId);
								 String[] tracktypes = res.getStringArray(tracktypesArrayId);
                 // The new playlist keeps the source playlist's id, name and metadata; only the
                 // tracks come from the resource arrays.
                 expander.author = playlist.author;
                 expander.subtitle = playlist.subtitle;
                 expander.description = playlist.description;
                 expander.category = playlist.category;
                 result = 
								 expander.addTracks(
									  playlistFiles, titles, descriptions, tracktypes
         ).build();
               }
            }
         } 
         
         // Checked after building, so a cancel that arrives during addTracks discards the result.
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         } else {
            if (result != null) {
               // Order matters: the status is set, AudioService is told, the broadcast stores the
               // result as the shared playlist, and only then the optional save runs, leaving the
               // final status SAVED or ERROR_SAVING instead of EXPANDED.
               setStatus(PlaylistStatus.EXPANDED);
               
               AudioService.onPlaylistExpanded(result);
               
               broadcastPlaylistExpanded(result);
               
               if (saveAfterExpanding) {
                  savePlaylist(result, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
      } else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.action.SAVE".equals(action)) {
         
         // Saves the shared playlist; a null playlist or a null or empty filename ends in
         // ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         
         Playlist playlist = getSharedPlaylist();
         String filename =
            intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME");
         
         savePlaylist(playlist, filename);
         
      } else if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.action.CANCEL".equals(action)) {
         // Cancellation is handled in onStartCommand()
         ;
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    * worker is still busy with an earlier intent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      
      if (intent != null) {
         String action = intent.getAction();
         if ("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.action.CANCEL".equals(action)) {
            cancelRequested = true;
            if (loader != null) {
               // Sets the loader's file state directly, because the loader itself has no cancel
               // call here.
               loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // The CANCEL intent is still passed to super below like any other, and onHandleIntent
            // then does nothing with it.
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // If the last playlist loader is still busy and not saving,
      // set its file state to cancelled.  Likewise cancel a busy expander.
      if (status != PlaylistStatus.SAVING &&
          loader != null &&
          (loader.isLoading() ||
           loader.isSaving())) {
         loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (expander != null &&
          (expander.isRunning() ||
           expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Returns null on cancel, read failure, staleness, a missing file or an I/O error, each leaving
    * its own status; only a successful read sets FRESH and returns the playlist.
    */
   private Playlist loadPlaylist(String filename,
                                 long maximumAge) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before open so the time spent reading does not count toward the file's age.
            final long requestedTimeMilliseconds = System.currentTimeMillis();
            
            loader.open(this, filename);
            
            // Stop if reading was cancelled or failed
            
            if (loader.isCancelled() ||
                loader.hasFailed()) {
               // A failed read is ERROR_LOADING; a cancel returns without changing the status, and
               // onHandleIntent reports it.
               if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }
            
            // Examine playlist's timestamp.  Is the file too old?
            
            long timestamp = loader.timestamp;
            // With a one-day maximum (86,400,000 ms), a timestamp 90,000,000 ms before the request
            // gives an age over the limit and STALE; a timestamp later than the request gives a
            // negative age and is also STALE.
            long fileAgeMilliseconds = requestedTimeMilliseconds - timestamp;
            if (maximumAge > 0 &&
                (fileAgeMilliseconds < 0 ||
                 fileAgeMilliseconds > maximumAge)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            
            // Build the Playlist object from the file that was read
            
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears of the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
      
   }
   
   /**
    * Uses a new loader wrapped around the playlist, replacing the loader field so a CANCEL or
    * onDestroy affects this save.
    */
   private void savePlaylist(Playlist playlist,
                             String filename) {
      if (playlist == null ||
          filename == null ||
          "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Sent only after SAVED is stored, so a receiver calling isSavingOrExpanding sees
            // false.
            broadcastPlaylistSaved(filename);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
         }
      }
         
   }
   
   /**
    * The field feeds the STATUS extra of broadcasts, and the preference copy feeds readStatus for
    * other components.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatusPref("STATUS", status);
   }
   
   private void broadcastPlaylistLoaded(Playlist playlist,
                                        String filename) {
      Intent intent = new Intent();
      intent.setAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setSharedPlaylist(playlist);
      intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastPlaylistExpanded(Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setSharedPlaylist(playlist);
      intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * The STATUS extra tells receivers why the job failed, since every failure shares this one
    * action; filename and playlist id are added only when known.
    */
   private void broadcastError(String filename,
                               String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   private void saveStatusPref(String key,
                               PlaylistStatus value) {
      SharedPreferences settings = getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager", 
                                                        ContextWrapper.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the new status is stored before setStatus returns
            // and the next broadcast goes out.
            editor.commit();
         }
      }
   }
   
   /**
    * With no stored value this returns UNKNOWN; stored values come only from saveStatusPref and
    * are always constant names, so valueOf finds a match.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = context.getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.Audio57986.PlaylistManager", 
                                                                ContextWrapper.MODE_PRIVATE);
      
      if (settings != null &&
          settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", 
                                                            PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
}
