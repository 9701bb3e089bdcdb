/*
 * Loads a saved cache map on a worker thread. onCreate points AudioCacheMap at the cache
 * directory. onHandleIntent reads the named file into a map sized by the service's default cache
 * size and registers it. It then reports the outcome in a local broadcast whose action ends in the
 * result word. Requests are handled one at a time, in arrival order.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files dir and registers the map under that name
 * (AudioCacheService.putCacheMap). Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each echoing the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended to this, giving e.g. "...broadcast.LOADED".
     */
    private static final String BROADCAST = "com.miritix.felakuti.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.initDirectory(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(filename);
            if (!file.isFile()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // An unreadable file or malformed JSON reaches this as an IOException from
                    // readFrom and becomes ERROR; nothing is registered in that case.
                    AudioCacheService.putCacheMap(filename,
                            AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize()));
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied back, so a receiver can match the reply to its
        // request.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
