/*
 * Fixed switches read by the cache; each method always returns true.
 */
package com.miritix.felakuti;

/**
 * Settings of the audio cache. The app has no settings screen, so these are the defaults.
 */
public final class CachePrefs {

    /**
     * Private, so the class is never instantiated and only its static methods are used.
     */
    private CachePrefs() {
    }

    /** Downloaded files are used; when false every cache record counts as having no file. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are started when a screen reconciles its records. */
    public static boolean isQueueEnabled() {
        return true;
    }

    /** The cache may use the network to download and may delete downloaded files. */
    public static boolean isNetworkAllowed() {
        return true;
    }
}
