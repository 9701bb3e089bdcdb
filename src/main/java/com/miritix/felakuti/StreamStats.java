/*
 * Holds one immutable snapshot of a Shoutcast server's listener counts, bitrate and current song,
 * together with one shared instance that stands for "no figures".
 */
package com.miritix.felakuti;

/**
 * The figures of a Shoutcast server's 7.html. status is non-zero when the source is online.
 * empty() stands for "no figures" and is compared by identity.
 */
public class StreamStats {

    /**
     * Callers compare against this instance with ==, so empty() must keep returning this same
     * object.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** Arguments in the order of the 7.html line. */
    public StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    /** The current song title, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
