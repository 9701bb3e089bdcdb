/*
 * Extracts track metadata from an asset's byte range. lookUp runs a MediaMetadataRetriever over
 * the descriptor's offset and length and keeps the result in info. deliver hands that field to the
 * callback, so lookUp must have run first for the callback to see a result.
 */
package com.miritix.felakuti;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset with MediaMetadataRetriever.
 * execute(assetFileDescriptor) (the task closes it); the callback gets the TrackInfo, or null
 * when the file could not be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;
    private TrackInfo info;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void lookUp(AssetFileDescriptor afd) {
        // A null descriptor leaves info null, so the callback receives null.
        if (afd == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own span of the descriptor's
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            info = TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Unreadable or unsupported data makes the retriever throw; the callback then gets
            // null.
            info = null;
        } finally {
            // Runs on both success and failure, releasing the retriever and closing the descriptor
            // the task owns.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void deliver() {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
