/*
 * A CANCEL intent works twice over: onStartCommand marks its uri in the shared cancelled set at
 * once, and its queued copy later clears the mark. Meanwhile the download loop on the worker
 * thread checks that set before every read. Each reply starts as a copy of the request's extras
 * and picks up TOTAL_BYTES, PROGRESS_BYTES or ERROR_MESSAGE along the way.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another, and reports DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's
 * extras. The bytes go to a side file that becomes TO_PATH only once complete, so a cancelled or
 * failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Uris whose download is to stop. CANCEL waits in the queue behind the download it stops, so
     * onStartCommand marks the uri at once and the queued CANCEL clears the mark.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the running download sees the
        // mark while it is still reading.
        if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.FROM_URI");
        if ("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // By now the download it targeted has ended, so the mark is dropped to let later
            // requests for the same uri go through.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TO_PATH");
        File partFile = new File(toPath + ".part");
        // Every broadcast carries the request's own extras, so receivers can tell which download
        // it is about.
        Intent reply = new Intent().putExtras(intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ACCEPT_HEADER"));
            // Any status other than 200 is reported as ERROR with its code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.UNACCEPTABLE_MIME_TYPES");
            // This is a prefix match: a type of "text/html; charset=utf-8" is refused by an entry
            // "text/html".
            if (type != null && unacceptable != null)
                for (String mimeType : unacceptable)
                    if (type.startsWith(mimeType))
                        throw new IOException(type);
            send(reply, "DOWNLOADING");

            // -1 when the server sends no length.
            reply.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.TOTAL_BYTES", (long) connection.getContentLength());
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                // The cancel mark is checked before each read, so a cancel takes effect within one
                // buffer.
                for (int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    // With full 8192-byte reads, progress reaches 262144 on the 32nd read, and 0 <
                    // 8192 sends. A read taking progress from 260000 to 268192 gives 6048 < 8192,
                    // so every read that crosses a 256 KiB boundary sends once.
                    progress += count;
                    // Progress every 256 KiB, and once at the end
                    if (progress % 262144 < count)
                        send(reply.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PROGRESS_BYTES", progress), "PROGRESS");
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrives after the last read still wins, and the part file is removed.
            if (cancelled.contains(fromUri)) {
                partFile.delete();
                send(reply, "CANCELLED");
            } else if (partFile.renameTo(new File(toPath))) {
                // A final PROGRESS with the full count comes before DOWNLOADED.
                send(reply.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.PROGRESS_BYTES", progress), "PROGRESS");
                send(reply, "DOWNLOADED");
            } else
                throw new IOException("Unable to write " + toPath);
        } catch (IOException e) {
            // This also removes a partial file left by a failed read, write or rename.
            partFile.delete();
            send(reply.putExtra("com.gartenia.laguanakislam.laguanakmuslim.extra.ERROR_MESSAGE", e.toString()), "ERROR");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(Intent reply, String broadcast) {
        reply.setAction("com.gartenia.laguanakislam.laguanakmuslim.FileDownloader.broadcast." + broadcast);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // A copy is sent because reply keeps changing through later putExtra and setAction calls
        // while delivery may still be pending.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }
}
