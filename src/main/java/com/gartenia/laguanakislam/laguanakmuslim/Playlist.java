/*
 * Holds an ordered list of AudioItems with a current position, plus the metadata and player state
 * a screen shows; previous, next and shuffle move that position according to the repeat mode.
 * PlaylistBuilder makes a playlist from parallel string arrays of files, titles, descriptions and
 * types, and replaces each playlist-type entry with the tracks of the M3U file or RSS feed it
 * reads. Its step can be cancelled from another thread. PlaylistLoader writes a playlist to a
 * private JSON file with the save time and reads it back in two calls, open and then readPlaylist,
 * so a caller can check the file's age before building anything. Both helpers report progress
 * through volatile state fields that other threads poll or set.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen lists and the service plays, with the current track, the play modes and the
 * player state the list shows.
 */
public class Playlist {

    /**
     * ONE_TRACK only changes what next does when a track ends; ALL_TRACKS makes next wrap from the
     * last track to the first even on completion.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Copied between builder, playlist and file; reordering happens only when shuffle() is called.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * readPlaylist marks every playlist it reads from a file as AUTOMATIC, whatever was built
     * before.
     */
    public enum PlaylistSource {
        AUTOMATIC, MANUAL
    }

    /**
     * MANUAL is a tap on next; COMPLETION is the end of a track, which repeats it under ONE_TRACK.
     */
    public enum TriggerType {
        MANUAL, COMPLETION
    }

    /**
     * Created lazily by ensureInitialized and shared by every playlist's shuffle.
     */
    private static Random random;
    /** Set by PlaylistBuilder(Context), so that an expander on a worker thread can open assets. */
    private static Context appContext;

    public String id;
    public String name;
    public String description;
    public String author;
    public String subtitle;
    public String imageUrl;
    public String link;
    public String category;
    /** The asset folder the tracks' paths are under; null when they name their whole path. */
    public String folder;
    /** The screen that shows this playlist; the player's notification opens it. */
    public String className;
    public PlaylistSource source;
    public String languageCode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Used as given, not copied; shuffle reorders this very list in place.
     */
    private final List<AudioItem> items;
    /**
     * -1 exactly when the list is empty, otherwise always a valid index: setCurrentIndex ignores
     * bad values and previous and next wrap or stop inside the range.
     */
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // A new non-empty playlist starts at its first track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * A playlist needs expanding when one of its entries is a playlist file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // The two arrays are read in parallel by index, so the files array must be at least as
        // long as the types array.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            // A name ending in ".m3u" counts here as well, but addTracks expands only the entries
            // whose type parses to PLAYLIST.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST || files[i].endsWith(".m3u")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the random source that shuffle uses.
     */
    public static synchronized void ensureInitialized() {
        // The check and the creation run under the class lock, so two threads calling at once
        // still share one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including the -1 of an empty playlist, give null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is silently ignored, so the current track stays where it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Used by the adapter to mark one row; false for every row when the playlist is empty.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs, so the first matching track wins when there are
            // duplicates.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, since String.equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track, from the first to the last; returns the new index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Wraps backwards: with 3 tracks, index 0 becomes 2 and index 2 becomes 1.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * Moves to the track that follows, and returns its index: the same one when a track ends under
     * ONE_TRACK; past the last, the first when asked by hand or under ALL_TRACKS, else -1 (the end).
     */
    public int next(TriggerType trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // The index is unchanged, so the player starts the same track again.
        if (trigger == TriggerType.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // Pre-increment both moves and returns: with 3 tracks, index 1 becomes 2.
        if (currentIndex + 1 < items.size()) {
            return ++currentIndex;
        }
        // At the last track (index 2 of 3) a tap on next or ALL_TRACKS wraps to 0.
        if (trigger == TriggerType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return currentIndex;
        }
        // A track that ends at the last index under OFF or ONE_TRACK is not reached here; under
        // OFF it gives -1 and currentIndex stays on the last track.
        return -1;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        // Called first so that a playlist shuffled before anyone initialized the class still has a
        // Random.
        ensureInitialized();
        // The current item is taken before shuffling because its index is about to change.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // List.indexOf finds the item again by equals, so the item that was current at index 2
            // may now be at 0 while still being current.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists with a null id never count as the same, even when both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // A size mismatch ends the check before any tracks are compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal: the same playlist with the same tracks in the same order.
     */
    public boolean matches(Object other) {
        // The identity check lets a playlist with a null id still match itself.
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other));
    }

    /**
     * Builds a playlist from the track arrays: at once for a plain list (fromResources), or on the
     * playlist manager's thread as its expander (addTracks), where playlist files are read and
     * replaced by the tracks they name.
     */
    public static class PlaylistBuilder {

        /**
         * Read and written across threads through the volatile field below; CANCELLED is the only
         * value set from outside the building thread.
         */
        private enum Step {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String playlistId;
        public String name;
        public String description;
        public String author;
        public String subtitle;
        public String imageUrl;
        public String link;
        public String category;
        public String folder;
        public String className;
        public PlaylistSource source;
        public String languageCode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel() called on another thread is seen by the loops in addTracks,
         * expand and expandFeed on their next pass.
         */
        private volatile Step step = Step.PENDING;

        public PlaylistBuilder(Context context) {
            // Keeps the application context, not the caller's, in a static field so that holding
            // it does not keep a screen alive; expand needs it for any asset path.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are read in parallel by index, so titles, descriptions and types must be
            // at least as long as files.
            step = Step.RUNNING;
            try {
                // A cancel stops before the next entry; tracks added so far stay in items.
                for (int i = 0; i < files.length && step != Step.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(files[i], titles[i], descriptions[i]);
                    } else {
                        // Non-playlist entries are kept as one track each, in array order;
                        // expanded tracks are inserted where their playlist entry stood.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Only a run that was not cancelled becomes DONE; a cancelled run keeps CANCELLED.
                if (step == Step.RUNNING) {
                    step = Step.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                step = Step.FAILED;
            }
            return this;
        }

        /**
         * Reads an M3U file, an asset under the folder or a URL, and adds the tracks it lists;
         * an "#EXTINF:seconds,Title" line names the track below it.
         */
        private void expand(String file, String title, String description) throws IOException {
            // A name with "://" is opened as a URL; otherwise it is an asset, under folder when
            // folder is set and non-empty, so with folder "audio" the file "a.m3u" is read from
            // "audio/a.m3u".
            InputStream in = new BufferedInputStream(file.contains("://") ? new URL(file).openStream()
                    : appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file));
            try {
                // A file that starts with '<' is an RSS feed
                in.mark(64);
                int first;
                do {
                    first = in.read();
                } while (first == ' ' || first == '\t' || first == '\r' || first == '\n');
                // Rewinds so that whichever parser is chosen reads the file from its first byte.
                in.reset();
                if (first == '<') {
                    expandFeed(in, file);
                    return;
                }
                // M3U lines are read as UTF-8 text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null && step != Step.CANCELLED) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Intro" gives the title "Intro"; with no comma, indexOf
                        // gives -1, so the whole trimmed line becomes the title.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each listed track is a URL when it contains "://", else an asset name.
                        AudioItem.TrackType type = line.contains("://") ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
                        // Without a preceding #EXTINF line the track takes the playlist entry's
                        // own title; every track gets the entry's description.
                        items.add(new AudioItem(line, trackTitle != null ? trackTitle : title, description, type));
                        // Cleared so the title applies only to the next track line.
                        trackTitle = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        /**
         * Adds each item of an RSS feed that has an enclosure: its title, the enclosure's URL, its
         * description, publication date and duration. The channel's title, description, link and
         * image fill what the playlist doesn't have yet; the feed's URL is its id when it has none.
         */
        private void expandFeed(InputStream in, String feedUrl) throws IOException {
            // Set before parsing, so the feed's URL becomes the id even when parsing later fails.
            if (playlistId == null) {
                playlistId = feedUrl;
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the document.
                parser.setInput(in, null);
                AudioItem item = null;
                String text = "";
                // Checks for a cancel before each parser event and stops at the end of the
                // document.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && step != Step.CANCELLED; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Text is reset at each start tag, so at an end tag it holds only the last
                        // text seen inside that element.
                        text = "";
                        if ("item".equals(tag)) {
                            // An item starts with empty fields; it is kept only if an enclosure
                            // gives it a URL.
                            item = new AudioItem("", "", "", AudioItem.TrackType.URL);
                        } else if ("enclosure".equals(tag) && item != null) {
                            // A second enclosure in the same item replaces the first one's URL.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("image".equals(tag) && imageUrl == null) {
                            // Reads the href attribute of an image tag, and only while no image
                            // URL is known yet.
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        if ("item".equals(tag)) {
                            // Items without an enclosure URL are dropped.
                            if (item.uri != null && item.uri.length() > 0) {
                                items.add(item);
                            }
                            item = null;
                        } else if ("title".equals(tag)) {
                            // Inside an item, title, description and pubDate fill the item's
                            // fields instead of the channel's.
                            item.title = text;
                        } else if ("description".equals(tag)) {
                            item.description = text;
                        } else if ("pubDate".equals(tag)) {
                            item.date = text;
                        } else if ("duration".equals(tag)) {
                            // Each colon-separated part multiplies the total by 60 and adds the
                            // part. From 0, "1:02:03" gives ((1*60)+2)*60+3 = 3723, and "95" gives
                            // 95.
                            for (String part : text.split(":")) {
                                item.duration = item.duration * 60 + Integer.parseInt(part.trim());
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Outside items only the first value fills each field, so a name set
                        // before expanding is kept and the channel's own title wins over later
                        // ones.
                        if ("title".equals(tag) && name == null) {
                            name = text;
                        } else if ("description".equals(tag) && description == null) {
                            description = text;
                        } else if ("link".equals(tag) && link == null) {
                            link = text;
                        } else if ("url".equals(tag) && imageUrl == null) {
                            imageUrl = text;
                        }
                    }
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                throw new IOException("Bad feed " + feedUrl, e);
            }
        }

        public void cancel() {
            // Only sets the flag; the building thread stops at its next check, and build() still
            // returns what was gathered so far.
            step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        /**
         * The playlist, or null when a playlist file could not be read.
         */
        public Playlist build() {
            // A cancelled or partly cancelled build is not treated as a failure and still yields a
            // playlist.
            if (step == Step.FAILED) {
                return null;
            }
            // The items are copied, so the built playlist does not change if this builder adds
            // more later.
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.folder = folder;
            playlist.className = className;
            playlist.source = source;
            playlist.languageCode = languageCode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder with the time it was saved, and reads it
     * back: open reads the file and its time, readPlaylist makes the playlist.
     */
    public static class PlaylistLoader {

        /**
         * State is public and volatile: the manager sets CANCELLED directly from another thread
         * while open is reading.
         */
        public enum FileState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        public volatile FileState state = FileState.IDLE;
        /** When the file was saved, in milliseconds since 1970. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by open, and read by readPlaylist, which needs a successful open before it.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // A missing file throws FileNotFoundException to the caller before any state other
            // than LOADING is set.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Reads in 8 KiB chunks and stops early on a cancel; read returns -1 at the end,
                // which also ends the loop.
                while ((n = in.read(buffer)) > 0 && state != FileState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled read keeps CANCELLED and leaves json unset.
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as malformed and ends in FAILED, like
                // unparseable JSON.
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Requires json from a successful open.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Missing titles and descriptions read as empty strings; a missing uri or
                    // type, or an unknown type name, fails the whole read.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    // save writes null fields by putting null, which org.json drops, so those keys
                    // are missing here and read back as null.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.date = o.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                // save writes no subtitle, link or languageCode, so those are always null on a
                // playlist read back here.
                Playlist result = new Playlist(json.optString("id", null), items);
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.category = json.optString("category", null);
                result.folder = json.optString("folder", null);
                result.className = json.optString("className", null);
                result.source = PlaylistSource.AUTOMATIC;
                // Unknown enum names throw IllegalArgumentException, which is turned into an
                // IOException below along with JSON errors.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // An index that no longer fits the tracks is ignored, so the playlist stays at its
                // first track (or -1 when empty).
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                // Requires a loader built with a playlist; the no-argument constructor leaves it
                // null.
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("date", item.date).put("duration", item.duration));
                }
                // The current time is saved with the data; loadPlaylist compares it with the time
                // of reading to judge the file's age.
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("folder", playlist.folder)
                        .put("className", playlist.className).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // MODE_PRIVATE overwrites any earlier file of that name in the app's own files
                // folder.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Playlist not saved", e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }
    }
}
