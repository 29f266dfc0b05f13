/*
 * A plain holder of tags: each public field is null until it is set.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * The tags of a bundled or cached track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
