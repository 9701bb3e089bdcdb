/*
 * Persists a registered cache map on a worker thread. onStartCommand puts the service in the
 * foreground for each request. onHandleIntent then looks the map up by file name, writes it with
 * AudioCacheMap.writeTo and reports the result in a local broadcast. Requests run one at a time,
 * in arrival order. buildNotification is shared with AudioCacheUpdater, which shows the same
 * notification under its own id.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's files dir. Broadcasts SAVED, or CANCELLED when no map is registered under the name, or
 * ERROR, each with FILENAME. AudioCacheService starts it with startForegroundService, so every
 * start puts it in the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.miritix.felakuti.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.miritix.felakuti.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so each service posts its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 539001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the shared cache directory before any map call in this process builds a path.
        AudioCacheMap.initDirectory(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the request is queued, because a service launched with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // Other threads may keep changing the map during the save; toJson takes the map's
                // lock, so the file holds one consistent snapshot.
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, this echoes only the file name, not the request's
        // other extras.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The quiet notification the cache file services show while they run, on AudioCacheService's
     * "audio_cache" channel (it creates the channel before starting them).
     */
    static Notification buildNotification(Service service) {
        // PRIORITY_LOW and setOnlyAlertOnce keep repeated starts from making a sound or popping up
        // again on older devices; on newer ones the channel's importance applies.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
