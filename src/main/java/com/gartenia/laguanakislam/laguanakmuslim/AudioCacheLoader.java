/*
 * IntentService that loads one saved cache file into memory. The map is registered with
 * AudioCacheService only when the whole read succeeds, and the outcome is broadcast locally.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder into a new map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
        // The reply copies every request extra, so the receiver gets back whatever it sent.
        Intent reply = new Intent().putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A fresh map with the service's capacity and no delete callback.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
            cache.readFrom(getFileStreamPath(fileName));
            AudioCacheService.registerCache(fileName, cache);
            reply.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught before the general
            // case to get its own answer.
            reply.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            reply.setAction("com.gartenia.laguanakislam.laguanakmuslim.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
