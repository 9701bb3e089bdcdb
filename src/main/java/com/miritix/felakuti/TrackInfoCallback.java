package com.miritix.felakuti;

/** Receives the result of a StreamTrackInfoTask or AssetTrackInfoTask, on the main thread. */
public interface TrackInfoCallback {

    /** info is null when the metadata could not be read. */
    void onTrackInfo(TrackInfo info);
}
