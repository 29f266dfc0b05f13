/*
 * Keeps an in-memory map from audio URIs to cached file state. It starts helper services that
 * download audio files and load or save named cache files, then turns their local broadcasts back
 * into map changes and its own AudioCache broadcasts. Commands arrive through onStartCommand or
 * through public methods called by bound clients. FileDownloaderReceiver moves each download
 * through DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, updating the pending set,
 * autoplay and the foreground notification. Maps are registered by cache file name in a static
 * registry before a saver or loader is started, and lastChangeTime against lastSaveTime decides
 * whether a save is due.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this very instance in a LocalBinder, so bound clients call the same methods and
 * reach the same fields that the broadcast receivers below change.
 */
public class AudioCacheService extends Service implements CacheSourceTask {

    /**
     * Obtained in onCreate; every broadcast sent and every receiver registered here goes through
     * it, so none of these intents leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts downloads that raised the foreground notification: startForegroundNotification adds
     * one, and a pending download that finishes, is cancelled or fails takes one off; at zero or
     * below it is clamped to 0, the map is saved if changed and the notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Empty when no save is running; saveFile refuses a second save of the same name, and saver
     * replies whose FILENAME differs from it are ignored.
     */
    private String savingFileName; // File being saved in background
    /**
     * Empty when no load is running; loadFile drops a repeat request for this name, and loader
     * replies are matched against it.
     */
    private String loadingFileName; // File being loaded in background
    /**
     * Name of the cache file the current map belongs to, set only by selectCache; SAVE_CACHE and
     * LOAD_CACHE commands without a FILENAME extra fall back to it.
     */
    private String currentFileName = "";
    private String queuedFileName = ""; // Filename scheduled to be loaded after saving
    /**
     * Created lazily by trackPending and set back to null whenever it empties, so every reader
     * checks for null first; isPending wraps that check.
     */
    private Set<String> pendingDownloads; // Files being downloaded
    private NotificationCompat.Builder notificationBuilder; // builder for foreground notifications
    /**
     * Both timestamps are wall-clock milliseconds; hasChangedSinceSave compares them, so the map
     * counts as unsaved only when a change was stamped strictly after the last accepted SAVED
     * reply.
     */
    private long lastChangeTime; // time when cache last changed
    private long lastSaveTime; // time when cache last saved
    /**
     * Given to every AudioCacheMap this service creates or adopts; it maps the map's delete
     * outcome onto a DELETED broadcast, or an ERROR broadcast whose message is
     * unable_to_delete_file filled in with the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The field initializer builds a map without a status callback; onCreate attaches
     * statusCallback and replaces the map when it is null or AudioCacheMap.EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheCapacity(), deleteCallback);

    /**
     * Each reported state change stamps lastChangeTime, which is what makes saveCacheIfChanged
     * write the file later, then rebroadcasts it as STATUS_CHANGE and forwards it to
     * externalStatusCallback when one is set.
     */
    private CacheStatusCallback statusCallback = new CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, state);
            if (externalStatusCallback != null)
                externalStatusCallback.onStatusChanged(key, state);
        }
    };
    private CacheStatusCallback externalStatusCallback;
    
    /**
     * Static registry of maps by cache file name, shared by every instance and by the static
     * lookups. It is created lazily in registerCache, so it is null until the first registration
     * and every reader checks for that. ConcurrentHashMap rejects null values, which is why
     * registerCache removes the name instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to every AudioCacheMap built here; static and package-private, so it needs
     * no service instance.
     */
    static int cacheCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this same instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them had unbound.
        return true;
    }
    
    /**
     * A null or empty name, or a registry not yet created, gives null; otherwise the map stored
     * under that name, or null when none is.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * The path of the finished download of that uri in any registered cache, null when there is none.
     */
    static String findCachedFile(String uri) {
        // Maps are checked in the registry's iteration order, so when several hold the uri the
        // first whose file still exists on disk wins; entries whose file has gone are skipped.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.hasFile(uri) && new File(map.getFilePath(uri)).exists())
                    return map.getFilePath(uri);
            }
        }
        return null;
    }

    /**
     * Null or empty names are ignored. A null map unregisters the name, and registering again
     * under the same name replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }
    
    /**
     * Reads a per-name flag from the private AudioCacheService preferences, keyed as notfound_
     * plus the name, so shared.cache is looked up as notfound_shared.cache; null or empty names
     * always give false.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        return notFound;        
    }

    /**
     * Sets the flag isNotFound reads; apply writes to disk in the background but updates the
     * in-memory preferences at once, so an isNotFound call right after already sees true. Nothing
     * in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }

        }
    }
    
    /**
     * With a live instance the check-and-save runs directly. Without one, a SAVE_CACHE command
     * with ONLY_IF_CHANGED is started, which onStartCommand turns into a save of currentFileName
     * only when hasChangedSinceSave is true; an instance created just for that command has both
     * timestamps at 0 and no current file.
     */
    static void detach(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCacheIfChanged();
        } else {
            Intent saver = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saver.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ONLY_IF_CHANGED", true);
            context.startService(saver);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Create notification channel
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id audio_cache must match the
        // channel id given to the builder in notificationBuilder, and low importance without
        // lights, vibration or badge keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationChannel oChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        	// VISIBILITY_SECRET keeps this channel's notifications off the lock screen.
        	oChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			oChannel.setShowBadge(false);
			oChannel.enableLights(false);
			oChannel.enableVibration(false);
			notificationManager.createNotificationChannel(oChannel);
        }
        
        // The initializer has already built a map, so a new one is made here only if the field was
        // cleared or holds AudioCacheMap.EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(cacheCapacity(), deleteCallback);
        // Without this callback, map state changes would neither stamp lastChangeTime nor be
        // rebroadcast as STATUS_CHANGE.
        cache.cacheStatusCallback = statusCallback;

        // Listener for file downloads
        if (downloaderReceiver == null) {
            // Only these five FileDownloader actions reach FileDownloaderReceiver; any other
            // action sent through the local manager is not delivered to it.
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);

        }

        // Listen for internal cache saving
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFileName, so the duplicate
                // check in saveFile starts clear.
                savingFileName = "";
            }
        }
        
        // Listen for internal cache loading
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise for loads: loadingFileName starts empty, so the first loadFile call is
                // never mistaken for a duplicate.
                loadingFileName = "";
            }
        }

        // Listen for cache updates
        if (updaterReceiver == null) {
            // These replies concern downloads recorded in another cache file's map;
            // AudioCacheUpdaterReceiver uses them to close pending downloads started here.
            IntentFilter filter = new IntentFilter("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START")) {
            if (action.equals("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                // With ONLY_IF_CHANGED true, saveFile runs only if a change came after the last
                // save; without it saveFile always runs, and still returns without effect for an
                // empty name or one already being saved.
                if (!intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ONLY_IF_CHANGED", false)
                        || hasChangedSinceSave())
                    saveFile(fileName);
            } else if (action.equals("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                // For example, with currentFileName a, an intent without FILENAME loads a while
                // FILENAME b loads b; if both are empty, loadFile returns without starting
                // anything.
                loadFile((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0
                        ? currentFileName : fileName);
            } else if (!action.equals("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI"),
                            intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI"));
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start requests are pending, so interrupted commands are not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregister things
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // Save pending changes
        saveCacheIfChanged();
        
        // Detach callbacks
        if (cache != null) {
            // The map can stay reachable through the static registry after the service ends;
            // clearing both callbacks keeps it from broadcasting or stamping timestamps through
            // this destroyed instance.
            cache.cacheStatusCallback = null;
            cache.cacheDeleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }


    @SuppressWarnings({"UnusedReturnValue"})
    public boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }


    // Download a file from the specified URI
    @SuppressWarnings({"WeakerAccess", "SameParameterValue", "UnusedReturnValue"})
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Prevent duplicates
        if (isPending(fromUri)) {
            // A uri already pending returns true without a second request, even when overwrite is
            // set, because this check comes first.
            return true;
        }

        // False only for an empty uri, a missing map or a disallowed network policy; true means a
        // request was sent, was already pending, or the file was already present, never that a
        // download has finished.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // If file already exists in cache and exists, don't even try
        if (!overwrite && cache.hasFile(fromUri)) {
            // A map entry is not enough: its file must still exist on disk, otherwise the code
            // falls through and downloads again into a new temporary path.
            String filePath = cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                // Setting READY goes through the map like any other change, so with statusCallback
                // attached the map counts as changed even though nothing was downloaded.
                cache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // Prevent downloading if network policy is not allowed
        if (!NetworkPolicy.isAllowed())
            return false;

        // Issue the foreground notification only when a download really starts, so the early
        // returns above leave none behind
        startForegroundNotification(notificationBuilder().setContentText("").build());

        // Prepare file for download
        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // mkdirs simply returns false when the directory already exists, so creating it on every
        // call is harmless.
        String cacheDir = cache.getCacheDir();
        new File(cacheDir).mkdirs();
        String tempPath = cache.createTempPath(fromUri);
        // The entry is pointed at a fresh temporary path before the download starts, and TO_PATH
        // is read back from the map afterwards, so the downloader writes to whatever path the map
        // now holds for this uri.
        cache.setFilePath(fromUri, tempPath);

        // Launch download service
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromUri);
        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH", cache.getFilePath(fromUri));
        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", autoplay);
        // Records which cache file was current when the request was made; FileDownloaderReceiver
        // compares this extra on incoming broadcasts with currentFileName to decide whose download
        // it is.
        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            // Pass over the autoplayIntent to indicate that playback should start
            // when download finishes

            downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT", autoplayIntent);

        downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloader.putStringArrayListExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(downloader);
        // The uri is tracked only once startService has been called, so the duplicate check at the
        // top catches every repeat from here on; the later DOWNLOADING broadcast adds it again,
        // which the set ignores.
        trackPending(fromUri);


        return true;
    }
    
    @SuppressWarnings("unused")
    public void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheState state = cache.getState(fromUri);

        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent downloader = new Intent("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromUri);
            downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TIMESTAMP", System.currentTimeMillis());
            downloader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(downloader);
        }
    }

    public boolean delete(final String fromUri) {
        // Returns false for an empty uri, a missing map, a disallowed network policy or an entry
        // without a file; otherwise true, even if the deletion later fails, because that outcome
        // arrives asynchronously through the listener.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        
        // Prevent deleting if network policy is not allowed
        if (!NetworkPolicy.isAllowed())
            return false;
        
        if (!cache.hasFile(fromUri))
            return false;
        
        final String toPath = cache.getFilePath(fromUri);
        // An entry whose stored path is empty changes nothing, yet the method still returns true.
        if (toPath != null && toPath.length() > 0) {
            final File file = new File(toPath);
            if (file.exists()) {
                // FileDeleteTask runs with execute(toPath) and reports through this listener; on
                // success the entry is unpinned, reset to READY and DELETED is broadcast, on
                // failure only an ERROR broadcast goes out and the entry keeps its pin and state.
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onFileDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setPinned(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });
                deleter.execute(toPath);
            } else {
                // A path whose file is already gone counts as deleted without a DELETED broadcast:
                // the entry is only unpinned and reset to READY.
                cache.setPinned(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }
    
    public void setSharedCacheFile(final String fromFileName) {
        // Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set;
        // AudioCacheLoaderReceiver merges the result into the current map and deletes the file.
        // The current name and names flagged by markNotFound are skipped, and loadingFileName is
        // not set, so this never blocks a normal load of the same name.
        if (fromFileName.length() > 0 && !isNotFound(this, fromFileName) && !fromFileName.equals(currentFileName)) {
            // Launch loader service
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fromFileName);
            loader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }
    
    private void saveFile(String fileName) {
        saveFile(fileName, cache);
    }

    /**
     * Registers the map under the name before AudioCacheSaver starts, then starts the saver
     * through ContextCompat, which calls startForegroundService on Android O and later.
     * savingFileName holds one name, so starting a save for a second name makes the first name's
     * SAVED reply be ignored.
     */
    private void saveFile(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;

        if (fileName.equals(savingFileName))
            return; // Prevent duplicates
        
        // Launch saver service
        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        saver.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saver);
    }
    
    @SuppressWarnings("unused")
    public final void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save cache before loading next file
                    saveCurrentCache();
                    selectCache(fileName, false);
                } else {
                    selectCache(fileName, true);
                }
            } else {
                selectCache(fileName, false);
            }
            
        }
    }
    

    
    /**
     * Called before switching away, while currentFileName and cache still refer to the outgoing
     * file.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, cache);
        saveFile(currentFileName);
    }
    
    /**
     * Used by detach, onDestroy and whenever the active download count reaches zero; with
     * currentFileName empty, saveFile returns without starting anything.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave())
            saveFile(currentFileName, cache);
    }
    
    /**
     * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
     * Example: change at 1000 and save at 1200 give false; a further change at 1300 gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * An unregistered name gets a fresh map, registered at once and handed to loadFile; the
     * loader's LOADED reply calls selectCache again and then finds this map. A registered map is
     * adopted with this service's callbacks, and when merge is set and the maps differ,
     * newMap.mergeFrom receives the outgoing map. currentFileName changes in both cases.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap newMap = findCache(fileName);
        if (newMap == null) {
            // The outgoing map is dropped here without any merge, even when merge is true.
            cache = new AudioCacheMap(cacheCapacity(), deleteCallback);
            cache.cacheStatusCallback = statusCallback;
            registerCache(fileName, cache);

            loadFile(fileName);
        } else {
            newMap.cacheDeleteCallback = deleteCallback;
            newMap.cacheStatusCallback = statusCallback;
            if (merge && cache != null && newMap != cache)
                newMap.mergeFrom(cache);
            cache = newMap;
        }
        currentFileName = fileName;
    }
    
    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. loadingFileName is
     * cleared by the non-merge LOADED reply when the name is still current, and by CANCELLED,
     * FILE_NOT_FOUND and ERROR replies, so until then further loads of that name are dropped.
     */
    void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        
        if (fileName.equals(loadingFileName))
            return; // Prevent duplicates
        
        // Launch loader service
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loader);
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Each call counts one more active download and reissues startForeground with the same id,
     * which replaces the shown notification instead of adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so PROGRESS updates change text and progress on the same builder and
     * download resets the text to empty before each start; ongoing keeps the user from swiping it
     * away.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * ArraySet stores each uri once, so tracking a uri twice still leaves a single entry that one
     * remove clears.
     */
    private void trackPending(String fromUri) {
        // Keep track of pending downloads to avoid duplicates
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    boolean isPending(String fromUri) {
        // Null-safe for both a missing set and a null uri.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public CacheItem getCacheItem(String key) {
        // Without a map this gives CacheItem.empty() rather than null; getPosition gives -1,
        // getState gives NONE and the string getters give an empty string. The map is null only
        // after onDestroy has cleared it.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public int getPosition(String key) {
        return (cache != null) ? cache.getPosition(key) : -1;
    }

    public void setPosition(String key, int position) {
        if (cache != null)
            cache.setPosition(key, position);
    }

    public void setPosition(String key, int position, CacheItem.CacheState newState) {
        if (cache != null)
            cache.setPosition(key, position, newState);
    }

    @SuppressWarnings("unused")
    public void setState(String key, CacheItem.CacheState newState) {
        if (cache != null)
            cache.setState(key, newState);
    }

    @SuppressWarnings("unused")
    public void setDownloaded(String key, boolean newPinned) {
        if (cache != null)
            cache.setPinned(key, newPinned);
    }

    public boolean contains(String key) {
        // contains asks whether the map has an entry at all, isCached whether it has a file for
        // the key; download uses the latter and then also checks the disk.
        return cache != null && cache.contains(key);
    }

    public boolean isCached(String key) {
        return cache != null && cache.hasFile(key);
    }

    public String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public String getName(String key) {
        return (cache != null) ? cache.getName(key) : "";
    }

    @Override
    public CacheItem.CacheState getState(String key) {
        return (cache != null) ? cache.getState(key) : CacheItem.CacheState.NONE;
    }

    public String getAudioCacheDir() {
        return (cache != null) ? cache.getCacheDir() : "";
    }


    // Broadcasters
    // ------------

    void broadcastStatusChange(String file, CacheItem.CacheState state) {
        // STATUS carries the enum constant's name, so receivers compare strings such as
        // DOWNLOADING or READY, and FILE holds the map key.
        Intent statusChange = new Intent();
        statusChange.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.STATUS", state.name());
        statusChange.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE", file);
        localBroadcastManager.sendBroadcast(statusChange);
    }

    /**
     * FROM_URI is the map key and TO_PATH the local file path the downloader reported.
     */
    void broadcastDownloading(String fromPath, String toPath) {
        Intent downloading = new Intent();
        downloading.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromPath);
        downloading.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloading);
    }

    void broadcastDownloaded(String fromPath, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromPath);
        downloaded.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Sent instead of DOWNLOADED when download finds an existing file, with TO_PATH pointing at
     * that file.
     */
    void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromPath);
        alreadyInCache.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alreadyInCache);
    }

    void broadcastDeleted(String fromPath, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromPath);
        deleted.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
    }
    
    /**
     * Variant with an empty FILE and no message, used for saver and loader failures and for
     * download errors that came without a message.
     */
    void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }
    
    /**
     * Carries the item in FILE, whereas the download error built in FileDownloaderReceiver puts it
     * in FROM_URI, so listeners find it under different extras depending on the sender.
     */
    void broadcastError(String fromPath, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILE", fromPath);
        localBroadcastManager.sendBroadcast(error);
    }
    
    /**
     * CANCELLED, LOADED and SAVED carry a cache file name in FILENAME, not a uri.
     */
    void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelled);
    }
    
    void broadcastLoaded(String fileName) {
        Intent loaded = new Intent();
        loaded.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loaded);
    }

    void broadcastSaved(String fileName) {
        Intent saved = new Intent();
        saved.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(saved);
    }


    /**
     * Receives broadcasts from the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Listens for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR responses from the FileDownloader.
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            // isCurrentFile is true only when the request was made while the same cache file was
            // current; otherwise a broadcast is still handled when the current map has an entry
            // for the uri, so downloads started before a file switch still update it.
            String action = intent.getAction();
            String downloaderFileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = downloaderFileName != null && downloaderFileName.equals(currentFileName);

            if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH");

                    // trackPending here also covers downloads this instance first learns about
                    // through this broadcast.
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH");
                        // Pinning and the DOWNLOADED state both go through the map; with
                        // statusCallback attached they stamp lastChangeTime, so the save at the
                        // end of the last download writes them.
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay needs both the AUTOPLAY flag and a PendingIntent in the
                        // broadcast; a PendingIntent that was cancelled is ignored.
                        if (intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the uri is removed from the set; a match on the current file
                        // counts even if the uri was never tracked here, so the counter goes down
                        // for it too.
                        boolean wasPending = isCurrentFile || isPending(fromUri);

                        // Stop tracking pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two started downloads leave activeDownloads at 2; the first
                        // DOWNLOADED brings it to 1 and keeps the notification, the second to 0,
                        // which saves the changed map and removes the foreground notification.
                        if (wasPending) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A request made under another cache file also starts AudioCacheUpdater, with
                    // the original extras copied first and AUDIO_CACHE_FILENAME, KEY and PATH set
                    // after them; this runs even when the current map already handled the uri
                    // above.
                    if (!isCurrentFile) {
                        // Let the updater record the download in the other cache file
                        String toPath = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH");
                        if (downloaderFileName != null && downloaderFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updater = new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUDIO_CACHE_FILENAME", downloaderFileName);
                            updater.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.KEY", fromUri);
                            updater.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);

                        }
                    }
                }
            }

            if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH");

                    // The text shown is the last path segment: /data/cache/a.mp3 gives a.mp3, a
                    // backslash path falls back to the last backslash, and a path with neither
                    // separator is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int index = fileName.lastIndexOf('/');
                        if (index < 0)
                            index = fileName.lastIndexOf('\\');
                        if (index >= 0)
                            fileName = fileName.substring(index + 1);
                    }

                    Notification notification = notificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Notifying with the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    // No CANCELLED broadcast goes out from here; listeners see the cancellation
                    // only as the STATUS_CHANGE that statusCallback sends for this state.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean wasPending = isCurrentFile || isPending(fromUri);

                    if (wasPending) {
                        // Stop tracking pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            
            if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");

                // With a message, the ERROR broadcast carries ERROR_MESSAGE and FROM_URI; without
                // one, broadcastError() sends an empty FILE and no message.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI", fromUri);
                        localBroadcastManager.sendBroadcast(error);
                    } else
                        broadcastError();
                    
                    // Cleanup mirrors CANCELLED: remove from the pending set, count down, and at
                    // zero save if changed and drop the notification.
                    boolean wasPending = isCurrentFile || isPending(fromUri);

                    if (wasPending) {
                        // Stop tracking pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Receives broadcasts from the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Listens for SAVED, CANCELLED and ERROR broadcasts from the AudioCacheSaver.
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only replies naming savingFileName count, so a reply for a replaced or already
            // cleared save is ignored. All three outcomes clear savingFileName and start any
            // queued load; only SAVED moves lastSaveTime, so after CANCELLED or ERROR the map
            // still counts as changed and the next saveCacheIfChanged tries again.
            String action = intent.getAction();

            if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Listens for cache file loads from the AudioCacheLoader.
         */
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.MERGE_AND_DELETE", false);
                    // MERGE_AND_DELETE replies answer setSharedCacheFile. The loaded map must
                    // already be in cacheMaps under the loaded name and differ from the current
                    // name; otherwise nothing is merged, the file stays on disk and it is not
                    // flagged.
                    if (mergeAndDelete) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap = findCache(fileName);

                            // Merge only if the loaded cache is registered in memory
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.cacheDeleteCallback = deleteCallback;
                                    loadedMap.cacheStatusCallback = statusCallback;
                                    if (loadedMap != cache && cache != null)
                                        // Merge current entries into the loaded map
                                        loadedMap.mergeFrom(cache);
                                    // From here the service works on the loaded map holding the
                                    // merged entries, registered under currentFileName so the next
                                    // save writes them to the current file.
                                    cache = loadedMap;

                                    // Register under the current file name
                                    registerCache(currentFileName, cache);
                                }

                                // Delete the merged cache file
                                File toFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs in FileDeleteTask and its
                                // result is not acted on.
                                String toPath = toFile.getAbsolutePath();
                                if (toFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(toPath);
                                }
                                // Marked not found and unregistered so setSharedCacheFile won't
                                // request this file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // Stamped by hand because merging and switching maps go around
                                // statusCallback; without it saveCacheIfChanged would not save the
                                // merged entries.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A normal load is applied only while its name is still current; replies
                        // for a file the service has since switched away from are ignored.
                        if (fileName.equals(currentFileName)) {
                            // Finds the map registered before the load and adopts it; with merge
                            // true it would merge only if a different map were current.
                            selectCache(fileName, true);
                            
                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                // Matched against loadingFileName, so a cancelled merge load, which never set it,
                // is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.MERGE_AND_DELETE", false);
                // A missing shared file is flagged, so setSharedCacheFile stops asking for it; a
                // missing normal load clears loadingFileName and sends a plain ERROR.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped silently and not marked, so a later setSharedCacheFile
                // can retry.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                
            }
        }
    }
    
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Listens for cache map update notifications.
         */
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles replies about downloads recorded in another cache file's map. SAVED runs
            // autoplay when requested and broadcasts DOWNLOADED, and if the uri is still pending
            // also ends it; CANCELLED and ERROR only end a pending download, without any broadcast
            // or map change.
            String action = intent.getAction();

            if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PATH");
                    if (intent.getBooleanExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If FileDownloaderReceiver already ended this download because the current
                    // map had the uri, it is no longer pending, so the counter is not lowered
                    // twice for one download; DOWNLOADED is still broadcast again.
                    if (isPending(fromUri)) {
                        // Stop tracking pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.KEY");

                // Only pending uris count; the pending set and counter are updated the same way as
                // for a finished download.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Stop tracking pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.KEY");

                // Same handling as CANCELLED: no ERROR is rebroadcast from here, and a uri that is
                // no longer pending is ignored.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Stop tracking pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            
        }
    }
    
}
