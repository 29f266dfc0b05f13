/*
 * Runs playlist jobs on a background worker thread, one intent at a time: loading a saved playlist
 * from a file, expanding the current playlist with tracks from string-array resources, and saving
 * it back to a file. Each job records its progress in a status value that is kept in a field and
 * also written to private shared preferences, so other components can query it through the static
 * readers without a service instance. Results go out as local broadcasts whose actions start with
 * BROADCAST_PREFIX. The loaded or expanded playlist lives in a static field, so an expand or save
 * works on whatever a previous load or setCurrentPlaylist left there. Cancel requests are caught
 * on the main thread in onStartCommand, so they can reach a job that is already running.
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

public class Audio57988_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Package-visible so receivers in this package can register intent filters for these actions.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread. The loader is replaced for every load and
     * every save, so it refers to whichever file job ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * broadcastError and the not-loaded broadcast copy this value into their extras, so each path
     * sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it and do nothing
     * useful until a load or setCurrentPlaylist has filled it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only from onStartCommand on the main thread and read by the worker thread between steps.
     */
    private volatile boolean cancelled;
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * commit() writes synchronously, so a component calling readStatus right after sees the new
     * value.
     */
    private void putStatus(String statusName, PlaylistStatus value) {
    	SharedPreferences sharedPrefs =
    			getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sharedPrefs == null) return;
    	
        SharedPreferences.Editor ed = sharedPrefs.edit();
        if (ed == null) return;
        
        ed.putString(statusName, value.name());
        ed.commit();
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatus("STATUS", newStatus);
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. A stored name that is not a
     * PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs =
    			context.getSharedPreferences("com.gartenia.laguanakislam.laguanakmuslim.Audio57988.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    	    if (sharedPrefs.contains("STATUS")) {
    	    	String playlistStatusName = sharedPrefs.getString("STATUS",
    	    			PlaylistStatus.UNKNOWN.name());
    	    	return Enum.valueOf(PlaylistStatus.class, playlistStatusName);
    	    }
    	}
    	return playlistStatus;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they can be called from any
     * component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return (s == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Filename and playlist id are optional and only added when non-null; the status extra tells
     * receivers which failure occurred.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);    	
    }

	public Audio57988_PlaylistManager() {
		super("Audio57988_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, unlike the 24-hour default
	 * onHandleIntent uses when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio57988_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Returns null whenever no playlist was read, whether the file is missing, stale, unreadable
     * or cancelled; the caller tells these apart through status and the loader's cancelled flag.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) try {
        	// Taken before opening the file, so the time spent reading does not count toward the
        	// age.
        	long now = System.currentTimeMillis();
        	
			playlistLoader.open(this, filename);
			
			// If the loader was cancelled, no status is set here, so it stays LOADING, and null is
			// returned. A failed read is ERROR_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		        long timeSaved = playlistLoader.timestamp;
		        long age = now-timeSaved;
				// With the default max age of 86,400,000 ms, a file saved 25 hours earlier has an
				// age of 90,000,000 ms and is marked STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
				    playlist = playlistLoader.readPlaylist(this);
				    setStatus(PlaylistStatus.FRESH);
				    // AudioService hears of the playlist here, before onHandleIntent sets
				    // currentPlaylist and broadcasts.
				    AudioService.onPlaylistLoaded(playlist);
				}
				else setStatus(PlaylistStatus.STALE);
			}
			else if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null) return;
    		try {
    			playlistLoader.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
        	    broadcastPlaylistSaved(filename);
	        	return;
    		}
    		catch (IOException ex) {
    			ex.printStackTrace();
    		}
        }
        // Reached both for rejected arguments and after an IOException, since the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);    	
    }
    
    @Override
    public void onDestroy() {
    	// Stop an unfinished load, but never an unfinished save
    	if (status != PlaylistStatus.SAVING
    			&& playlistLoader != null
    			&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
    	
        // Cancelling a pending or running expansion lets the worker thread see isCancelled() and
        // report CANCELLED_EXPANDING.
        if (playlistExpander != null
        		&& (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
        
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    	    final String action = intent.getAction();
    	
    	    if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// Defaults to one day in milliseconds when the sender gives no max age;
    	    	// createLoadIntent always sends 0.
    	    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);
    	    	
    	    	// A missing or empty filename is rejected before any file access.
    	    	boolean errorLoading = (filename == null || "".equals(filename));
    	    	Playlist playlist = (errorLoading) ? null : loadPlaylist(filename, maxAge);
    	    	
    	        if (errorLoading) {
        	        setStatus(PlaylistStatus.ERROR_LOADING);
        	        broadcastError(filename, null);
        	    }
    	        else if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
    	        		|| (playlistExpander != null && playlistExpander.isCancelled())) {  // Cancelled
    	            // Checked after loading returns, so a cancel that arrives while the load is
    	            // running reports CANCELLED_LOADING even if the file was read.
    	            setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            broadcastError(filename, null);
        	    }
    	        else if (playlist != null) {   // Broadcast having loaded the playlist
    	    	    if (playlist != null) {
    		        	Intent bcastIntent = new Intent();
    		        	bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        	// Stored before the broadcast so a receiver can fetch the playlist through
    		        	// getCurrentPlaylist when it gets the id.
    		        	currentPlaylist = playlist;
    		        	bcastIntent.putExtra(EXTRA_FILENAME, filename);
    		        	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        	broadcastManager.sendBroadcast(bcastIntent);
    	    	    }
    	        }
        	    else {  // Broadcast that after trying, couldn't load the playlist
            	    Intent bcastIntent = new Intent();
            	    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    // Carries the reason the load failed, such as NOT_FOUND, STALE or
            	    // ERROR_LOADING.
            	    bcastIntent.putExtra(EXTRA_STATUS, status.name());
            	    bcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    broadcastManager.sendBroadcast(bcastIntent);
        	    }
    	    }
    	    else if (ACTION_EXPAND.equals(action)) {
    	    	Playlist playlistInput = null;

    	    	int filesResId = 0;
    	    	int titlesResId = 0;
    	    	int descriptionsResId = 0;
    	    	int trackTypesResId = 0;

    			setStatus(PlaylistStatus.EXPANDING);

    	    	// Expansion starts from the static current playlist, not from anything in the
    	    	// intent.
    	    	playlistInput = currentPlaylist;

    	    	if (playlistInput == null) {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			    broadcastError(null, null);
    			    return;
    	    	}
 
    	    	String playlistInputId = playlistInput.id;
    	    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// An empty filename turns saving off; a null filename passes this test and
    	    	// savePlaylist then reports ERROR_SAVING.
    	    	boolean save = !"".equals(filename)
    	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	    	
    	    	Playlist expandedPlaylist = null;
    	    			
                // A cancel that arrived before expansion started skips the resource lookups
                // entirely.
                if (cancelled) {  // Check for having been cancelled
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistInputId);
                }
    	    	else if (playlistInput != null) {
    	    		Resources resources = getResources();

    	    		if (resources != null) {
    	    		    playlistExpander = new Playlist.PlaylistBuilder(playlistInput.id,
    	    		    		playlistInput.name);
    	    		
    	    		    if (playlistExpander != null) {
                        	// The four arrays are parallel lists passed together to addTracks;
                        	// each resource id comes from an intent extra and defaults to 0.
                        	String[] files = resources.getStringArray(filesResId);
                        	String[] titles = resources.getStringArray(titlesResId);
                        	String[] descriptions = resources.getStringArray(descriptionsResId);
                        	String[] trackTypes = resources.getStringArray(trackTypesResId);
                        	
                        	// The expanded playlist keeps the id, name and descriptive fields of
                        	// the input; only the tracks come from the resources.
                        	playlistExpander.folder = playlistInput.folder;
                        	playlistExpander.category = playlistInput.category;
                        	playlistExpander.description = playlistInput.description;
                        	playlistExpander.imageUrl = playlistInput.imageUrl;
                        	
                        	expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build(); 
    	    		    }
    	    		}
    	    	}
    	    	
                // Checked again after build, so a cancel issued during expansion discards the
                // result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {  // Cancelled
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            broadcastError(null, playlistInputId);
                }
                else if (expandedPlaylist != null) {   // Broadcast having expanded the playlist
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService gets the expanded playlist before it replaces currentPlaylist
                	// and before the broadcast goes out.
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                    if (expandedPlaylist != null) {
    		        	Intent bcastIntent = new Intent();
    		        	bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		        	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        	currentPlaylist = expandedPlaylist;
    		        	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    		        	broadcastManager.sendBroadcast(bcastIntent);    	        	
                    }
                    
                    // Saving afterwards overwrites the EXPANDED status with SAVING and then SAVED
                    // or ERROR_SAVING.
                    if (save) savePlaylist(expandedPlaylist, filename);
                }
                else {  // Broadcast that after trying, couldn't expand the playlist
        	        setStatus(PlaylistStatus.ERROR_EXPANDING);
        	        broadcastError(null, playlistInputId);
                }
    	    }
    	    else if (ACTION_SAVE.equals(action)) {
    	    	String filename = "";
    			// Set here so the status reads SAVING even before savePlaylist validates its
    			// arguments.
    			setStatus(PlaylistStatus.SAVING);
    			filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
    	    }
    	    else if (ACTION_CANCEL.equals(action)) {
    	    	// Handled in onStartCommand
    	    }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action)) {  // Cancel
    			// Marking the loader CANCELLED and cancelling the builder makes the running job
    			// take its cancelled branch.
    			cancelled = true;
    			
    	    	// Stop any load or expansion in progress
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    			if (playlistExpander != null) playlistExpander.cancel();
    		    // Asks the service to stop, which also runs onDestroy's cancellation checks.
    		    stopSelf();
    		}
    	}
    	// The CANCEL intent is still handed to the superclass, so it reaches onHandleIntent, where
    	// its branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
