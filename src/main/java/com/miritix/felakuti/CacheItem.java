/*
 * Holds one track's cache record as plain mutable fields; copy() puts every field, the changed
 * timestamp included, into a new instance, so the copy can be edited without touching the record
 * it came from.
 */
package com.miritix.felakuti;

/**
 * One record of the audio cache: the state of a track's download and playback, the name of its
 * file in the cache directory and its playback position. AudioCacheMap hands out copies, so a
 * caller reads a consistent record.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, PLAYING, STREAMING, STOPPED, PAUSED, DOWNLOADED, DOWNLOADING, CANCELLED, ERROR, READY
    }

    /** True when the file named fileName holds the whole download. */
    public boolean downloaded;
    /** The file's name inside the cache directory, "" when none is allocated. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Playback position in milliseconds. */
    public int progress;
    /** Wall-clock time of the record's last change; the newer record wins a merge. */
    long changed;

    /**
     * A fresh record: state NONE, the empty file name, position 0, not downloaded and changed 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        item.changed = changed;
        return item;
    }

    boolean hasFileName() {
        // The field is public and can be set to null, so null and the empty default both count as
        // having no file.
        return fileName != null && fileName.length() > 0;
    }
}
