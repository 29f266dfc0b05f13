/*
 * Holds the numbers and song title from a stream server's comma-separated status line, which parse
 * takes out of its HTML page. One shared EMPTY instance stands for a page that could not be read
 * or parsed, and callers test for it by reference through empty().
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * A stream server's status as its status page (/7.html) gives it:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as an empty string rather than null, so even the empty info has a title.
     */
    String songTitle = "";

    /**
     * No info; compared by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The info in a status page, or the empty info when the page doesn't hold it.
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped and the split stops at seven fields, so commas stay inside the title:
        // <body>3,1,10,100,5,128,Song, Part 2</body> gives the title "Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
