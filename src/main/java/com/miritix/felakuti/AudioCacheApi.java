/*
 * Declares the callback through which AudioCacheMap reports record changes; keys are track URLs.
 */
package com.miritix.felakuti;

/**
 * The audio cache as its clients see it. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** Told of every change of a cache record, with the record's state after the change. */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
