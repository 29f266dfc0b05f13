/*
 * A Parcelable track record: uri, title, description and type come from the playlist, and tags and
 * duration are filled later. It is passed between components by writing and reading its fields in
 * one fixed order. Two items count as the same by uri and title, not by object identity.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (its path under the playlist's folder), a file on the
 * web, a live stream, or a playlist file that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the R.array.*_track_types arrays, written in lower case there.
     */
    public enum TrackType {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            // Trims and upper-cases with Locale.US, so live_stream becomes LIVE_STREAM under every
            // device locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance with an empty uri and title, which empty() returns to every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String title;
    public String artist;
    public String album;
    public String year;
    /** A podcast episode's publication date as its feed gives it. */
    public String date;
    /** Its length in seconds, 0 when unknown. */
    public int duration;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track"; it is the same as no item in a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also covers two nulls, which count as the same.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Titles go through String.valueOf, so two null titles compare equal.
        return other != null && uri.equals(other.uri) && String.valueOf(title).equals(String.valueOf(other.title));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A file on the web can be kept in the cache; assets and live streams can't.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change must be made
     * in both places.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        uri = in.readString();
        description = in.readString();
        // The type travels as its constant's name.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so this returns 0.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
