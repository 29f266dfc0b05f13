package com.gartenia.laguanakislam.laguanakmuslim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a live stream's status page from its server.
 */
public class StreamInfoTask extends ActiveTask<String> {

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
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
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }
}
