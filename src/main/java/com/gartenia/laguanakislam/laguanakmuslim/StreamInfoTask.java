/*
 * Fetches the /7.html page at the root of a stream's host in the background, parses it into a
 * ShoutcastInfo and hands the result to the listener from onPostExecute. The empty info marks a
 * failure, and errorCode tells which step failed.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a live stream's status page from its server.
 */
public class StreamInfoTask extends ActiveTask<String, ShoutcastInfo> {

    private final TrackInfoListener listener;
    private String streamUrl;
    private int errorCode;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        streamUrl = streamUrls[0];
        try {
            InputStream in = new URL(new URL(streamUrls[0]), "/7.html").openStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The read has succeeded, so from here on an empty result means the page held no
            // seven-field status line.
            errorCode = -3;
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == ShoutcastInfo.empty()) {
            listener.onFetchError(streamUrl, errorCode);
        } else {
            listener.onTrackInfo(info);
        }
    }
}
