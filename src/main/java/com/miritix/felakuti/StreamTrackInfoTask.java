/*
 * Fits a MediaMetadataRetriever lookup into TrackInfoTask: lookUp fills info on the background
 * thread, and deliver hands it to the callback on the main thread.
 */
package com.miritix.felakuti;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads artist, album and year of a remote (or local path) track with MediaMetadataRetriever.
 * execute(uri); the callback gets the TrackInfo, or null when the source could not be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;
    /**
     * Written by lookUp and read by deliver, with AsyncTask ordering the two across threads; it
     * stays null for an empty uri or an unreadable source.
     */
    private TrackInfo info;

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void lookUp(String uri) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.US);
            // http and https uris use the overload that takes request headers and reads over the
            // network; any other string is taken as a local path.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            info = TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            info = null;
        } finally {
            // The retriever is released on every path, including after a failure.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void deliver() {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
