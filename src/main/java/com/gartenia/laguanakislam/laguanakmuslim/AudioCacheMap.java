/*
 * Keeps per-uri cache state (download state, downloaded flag, file path and playback position) in
 * an access-ordered LinkedHashMap capped at a fixed size. Most methods synchronize on the map
 * object. Setters create an entry on demand and report changes to cacheStatusCallback. writeTo and
 * readFrom store the entries in a binary file in iteration order, so reading the file back
 * restores the recency order. Eviction deletes the evicted entry's file and reports it through
 * cacheDeleteCallback.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri. It holds at most capacity entries: the least
 * recently used one goes first, and its downloaded file is deleted with it.
 */
public class AudioCacheMap {

    /**
     * Receives the evicted uri, the file's path, and whether File.delete succeeded.
     */
    public interface CacheDeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0, any insert pushes the size over the limit, so entries put here do not stay.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Set by users of the map rather than by the constructor; null means changes go unreported.
     */
    CacheStatusCallback cacheStatusCallback;
    CacheDeleteCallback cacheDeleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        cacheDeleteCallback = deleteCallback;
        // The third argument orders entries by access, so gets and puts move an entry to the end
        // and the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert: with a capacity of 2, adding a third key evicts the
                // eldest.
                if (size() <= capacity)
                    return false;
                File file = new File(eldest.getValue().fileName);
                // Only an existing regular file is deleted and reported; the entry is dropped
                // either way.
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (cacheDeleteCallback != null)
                        cacheDeleteCallback.onDeleted(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    /**
     * Finds the entry or adds it, so setters always have one to change.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (cacheStatusCallback != null)
            cacheStatusCallback.onStatusChanged(key, item.state);
    }

    /**
     * An absent key gets CacheItem.empty() without adding an entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True only for a finished download: a file that is still downloading has a path but is not
     * yet downloaded.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An absent key gives an empty path rather than null.
        return item != null ? item.fileName : "";
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = path;
    }

    public String getName(String key) {
        // Returns only the path's last part, such as abc.mp3 for /x/abc.mp3.
        return new File(getFilePath(key)).getName();
    }

    public String getCacheDir() {
        // A fixed folder under external storage, built anew on each call.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.gartenia.laguanakislam.laguanakmuslim/cache/audio").getPath();
    }

    /**
     * A path in the cache folder named after the uri's last segment, made unique by the uri's hash.
     */
    public String createTempPath(String key) {
        // getLastPathSegment is null for a uri without a path, hence the audio default below.
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // NONE for an absent key.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.state = state;
        changed(key, item);
    }

    /**
     * Sets the same downloaded flag that hasFile requires.
     */
    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = item(key);
        item.downloaded = pinned;
        changed(key, item);
    }

    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        // -1 marks an absent key.
        return item != null ? item.position : -1;
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem item = item(key);
        item.position = position;
        changed(key, item);
    }

    /**
     * Changes both fields before a single status report, where two setter calls would report
     * twice.
     */
    public synchronized void setPosition(String key, int position, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.position = position;
        item.state = state;
        changed(key, item);
    }

    /**
     * Copies every entry of the other map into this one, over any entry with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Also locks the other map, so its entries can't change during the copy; values are copied
        // field by field into this map's own items, and new keys may evict old ones.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = item(entry.getKey());
                item.state = from.state;
                item.downloaded = from.downloaded;
                item.fileName = from.fileName;
                item.position = from.position;
            }
        }
    }

    /**
     * Writes the entries to a side file first, which then replaces the file, so a failed write
     * leaves the old file whole.
     */
    synchronized void writeTo(File file) throws IOException {
        // The temp file sits beside the target, for example cache.dat.tmp, so the rename stays
        // within one folder.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // Format: the entry count, then for each entry its key, state name, downloaded flag,
            // file path and position, in the order readFrom expects.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.position);
            }
        } finally {
            // Closed before the rename, so all buffered bytes reach the temp file first.
            out.close();
        }
        // A failed rename is reported as an IOException and leaves both the temp file and the old
        // file in place.
        if (!temp.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }

    synchronized void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Reads exactly count entries in written order and adds them to the current ones,
            // overwriting equal keys; a file that ends too early throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                // The state is stored by name, so a renamed CacheState constant can no longer be
                // read from an older file.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.position = in.readInt();
            }
        } finally {
            in.close();
        }
    }
}
