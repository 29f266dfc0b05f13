/*
 * Reuses AudioCacheSaver's foreground start and send, but instead of saving a map as it is, it
 * marks one key as downloaded at PATH in the named cache file and then writes that file.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in another cache file, AUDIO_CACHE_FILENAME,
 * and saves that file. It answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.KEY");
        // Stays ERROR unless the write completes.
        String action = "com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The file's map in memory if it is registered, else the file itself
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            File file = getFileStreamPath(fileName);
            // Without a registered map, the file is loaded into a new one; if the file is missing,
            // the map starts empty.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
                if (file.exists())
                    cache.readFrom(file);
            }
            // Each setter adds the key if it is absent, and setPinned and setState each report a
            // status change.
            cache.setFilePath(key, intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PATH"));
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map keeps these changes even when this write fails.
            cache.writeTo(file);
            action = "com.gartenia.laguanakislam.laguanakmuslim.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
        }
        send(new Intent(action).putExtras(intent));
    }
}
