/*
 * Applies one finished download to a named cache file on a worker thread, one request at a time.
 * onHandleIntent checks the action and the extras. It prefers the map registered in
 * AudioCacheService, so the in-memory and stored records stay in step, and otherwise reads the
 * file or starts a fresh map. It then sets the record's file, downloaded flag and state, and
 * writes the map back. The outcome goes out as a local broadcast carrying every request extra.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. action.SET_DOWNLOADED
 * names the file (AUDIO_CACHE_FILENAME), the track (KEY) and the downloaded file (PATH). The map
 * registered under that name is updated, else the file's map is read (or a new one made), and the
 * map is written to the file. Broadcasts SAVED, CANCELLED when the downloaded file is gone, or
 * ERROR, each carrying all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 * Started with startForegroundService, so every start puts it in the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.miritix.felakuti.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.miritix.felakuti.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.miritix.felakuti.extra.";
    /**
     * Differs from AudioCacheSaver's id, so both services can be in the foreground with separate
     * notifications.
     */
    private static final int NOTIFICATION_ID = 539002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.initDirectory(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Required on every start, since the caller used startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        // Another action, or any missing or empty extra, gives ERROR without touching a map.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || isEmpty(filename) || isEmpty(key)
                || isEmpty(path)) {
            result = "ERROR";
        } else if (!new File(path).isFile()) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // When no map is registered, an existing file is read and a missing one yields a
                // new empty map; a malformed file ends in ERROR.
                if (map == null) {
                    map = file.isFile()
                            ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // The order matters: setPath clears downloaded when the file name changes, so
                // setDownloaded must come after it. Each call that changes something stamps the
                // change time and notifies a registered map's listener on its own.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The file is written even when the map is registered, so it is current without
                // waiting for AudioCacheSaver.
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing every extra lets the receiver act on the KEY, PATH and AUTOPLAY values of this
        // very request.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
