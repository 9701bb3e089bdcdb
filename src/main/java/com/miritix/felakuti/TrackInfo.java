/*
 * Holds a track's artist, album and year with no field ever null, reads them from a
 * MediaMetadataRetriever, and frees the retriever afterwards.
 */
package com.miritix.felakuti;

import android.media.MediaMetadataRetriever;

/** Artist, album and year of a track; a value the file does not carry is "". */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** Reads the fields from a retriever whose data source is set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null || artist.length() == 0) {
            // Falls back to the album artist when the artist tag is missing or empty.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // trim passes null through, and the constructor turns it into ""; a whitespace-only tag
        // also ends up as "".
        return new TrackInfo(trim(artist), trim(album), trim(year));
    }

    /** Frees a retriever; from API 29 on release() declares an IOException. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Catching Exception covers both the declared IOException and runtime failures, so a
            // caller's finally block never throws from here.
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    private static String trim(String value) {
        return value != null ? value.trim() : null;
    }
}
