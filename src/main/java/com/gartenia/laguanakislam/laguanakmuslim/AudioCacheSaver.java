/*
 * IntentService that writes a registered cache map back to its file in the app's files folder and
 * broadcasts the outcome locally along with FILENAME. It is started as a foreground service, so on
 * Android 8 and later onCreate posts a notification before any work is done.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to that file in the app's files folder and answers SAVED,
 * CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground on Android 8 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // The default answer; only a found map can change it.
        String action = "com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.CANCELLED";
        if (cache != null) {
            try {
                // Writes through a temp file, so a failed save keeps the previous file.
                cache.writeTo(getFileStreamPath(fileName));
                action = "com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.gartenia.laguanakislam.laguanakmuslim.AudioCacheSaver.broadcast.ERROR";
            }
        }
        send(new Intent(action).putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FILENAME", fileName));
    }

    void send(Intent reply) {
        // Every reply carries the default category, so a receiver's filter must list that
        // category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
