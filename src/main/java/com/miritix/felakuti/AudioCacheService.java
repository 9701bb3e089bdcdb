/*
 * Keeps the audio cache index for the selected cache file and drives downloading, saving, loading
 * and deleting by starting helper services and reacting to their local broadcasts. Requests arrive
 * as intents in onStartCommand or as direct calls through the binder. Work goes out as intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results come
 * back to the four receivers registered in onCreate. State is shared through cacheMap, the static
 * cacheMaps registry keyed by cache file name, and the name fields that let each receiver ignore
 * results meant for another file. Each download started here raises activeDownloads and holds a
 * foreground notification until the count drains to zero, when pending changes are saved and the
 * notification is dropped.
 */
package com.miritix.felakuti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service for intent requests and as a bound one for direct calls, and both
 * paths act on the same cacheMap and counters.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set in onCreate. Every receiver registration and outgoing broadcast in this class goes
     * through it, so results stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * First constructor argument of every AudioCacheMap this service builds; getDefaultCacheSize
     * exposes the same value.
     */
    private static final int defaultCacheSize = 1024;
    /**
     * Name of the cache file the active cacheMap belongs to, empty until selectCache sets it.
     * Empty FILENAME extras fall back to it, and the receivers compare incoming names with it.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. It starts as null and onCreate sets it to empty.
     * saveCache refuses a second save of the same name, and the saver receiver ignores results
     * whose name doesn't match.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadCache ignores a repeat request for this name, and
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFilename;
    /**
     * When non-empty, a load that the saver receiver starts once the current save ends, whatever
     * the outcome. loadCache and the LOADED handler clear it when they reach the same name.
     */
    private String pendingFilename = "";
    // Downloads this service has started and that still hold the foreground notification
    private Set<String> pendingDownloads;
    /**
     * Attached to each map this service builds or adopts, so a file the map deletes on its own is
     * reported. Success sends DELETED with the key and path. Failure sends ERROR with a localized
     * message naming the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onFileDeleted(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction so download and query calls work before any cache file is selected.
     * selectCache and finishMergeAndDelete replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize, cacheDeleteListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Foreground slots taken by download(). Each finishing broadcast for a current or pending URI
     * gives one back, and the count is clamped at zero. For example, two downloads give 2. The
     * first DOWNLOADED leaves 1 and keeps the notification. The second gives 0, saves changes and
     * leaves the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge. hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves only when a save named in savingFilename succeeds, and then to that save's start time,
     * not the time it finished.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save is dispatched. For example, a save starts at 1000, a change lands at
     * 1200 and SAVED arrives at 1500. lastSaveTime becomes 1000, and since 1200 > 1000 the next
     * saveIfChanged writes again.
     */
    private long saveStartTime;

    /**
     * When not null, receives each status change after broadcastingListener has broadcast it.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener;

    static int getDefaultCacheSize()
    {
        return defaultCacheSize;
    }

    /**
     * Sets up the broadcast manager, cache directory and notification channel, then registers four
     * receivers. Each is registered only if its field is still null, so the same receiver is never
     * registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Called with this service as context before any map allocates a path.
        AudioCacheMap.initDirectory(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions ignore the "audio_cache"
        // channel id given to the builder. The channel is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this only replaces a null map or the
        // shared EMPTY placeholder.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize, cacheDeleteListener);

        // Routes the map's status changes through broadcastingListener, which stamps
        // lastChangeTime and broadcasts STATUS_CHANGE.
        cacheMap.statusListener = broadcastingListener;

        if(fileDownloaderReceiver == null)
        {
            // Covers all five FileDownloader outcomes; FileDownloaderReceiver tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.felakuti.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.felakuti.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.felakuti.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.felakuti.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.felakuti.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.felakuti.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared together with registration so that no save is considered in flight when
                // the receiver starts listening.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.felakuti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.felakuti.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.felakuti.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason as savingFilename, so the first loadCache of any
                // name is accepted.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            // The updater reports on downloads handed over by startSetDownloaded for cache files
            // that were not current.
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.felakuti.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.felakuti.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * FILENAME is missing or empty, DOWNLOAD and DELETE act on FROM_URI, and START and SET_ITEM do
     * nothing beyond starting the service. START_NOT_STICKY means the system won't recreate the
     * service after killing it unless intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        String action = intent.getAction();

        if (action.equals("com.miritix.felakuti.AudioCache.action.START"))
        {
        } else if (action.equals("com.miritix.felakuti.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
            // If both the extra and currentFilename are empty, filename stays empty or null, and
            // saveCache returns without doing anything.
            if ((filename == null || filename.length() == 0))
            {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.felakuti.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save happens only when a change was stamped after the
            // last successful save's start time. Without it, the save always goes out.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        } else if (action.equals("com.miritix.felakuti.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
            if ((filename == null || filename.length() == 0))
            {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            // loadCache ignores an empty name and a name that is already loading.
            loadCache(filename);
        } else if (action.equals("com.miritix.felakuti.AudioCache.action.SET_ITEM"))
        {
        } else if (action.equals("com.miritix.felakuti.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.miritix.felakuti.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miritix.felakuti.extra.AUTOPLAY", false);

            // Forwarded to FileDownloader with the request and fired by the DOWNLOADED handler
            // when AUTOPLAY is set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.felakuti.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, pendingIntent);
        }else if (action.equals("com.miritix.felakuti.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");
            // The outcome arrives later as a DELETED or ERROR broadcast, and the boolean result is
            // not used here.
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Clients get a LocalServiceBinder wrapping this instance, so they can call the public methods
     * directly in the same process.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Unregisters each receiver and clears the in-flight names first, so results arriving
     * afterwards reach no handler. Because savingFilename is now empty, a save already running for
     * the current file does not block the final save.
     */
    @Override
    public void onDestroy()
    {
        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveCache also registers the map in cacheMaps under currentFilename, so the map stays
        // reachable there after the field is cleared below.
        saveIfChanged();

        if(cacheMap != null)
        {
            // A map still held in cacheMaps keeps existing after this service is gone, so both
            // listeners are detached to stop it calling back here.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every call posts the same notification id, so there is one download notification however
     * many downloads run; only the counter grows.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Hands a download finished for another cache file over to the updater service
    private void startSetDownloaded(String filename, String fromUri, String toPath, Intent intent)
    {
        // All three values must be non-empty. Otherwise the finished download is not forwarded to
        // the updater.
        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
        {
            Intent updaterIntent = new Intent("com.miritix.felakuti.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies every extra of the downloader broadcast first, so the three puts below
            // override any extras with the same keys.
            if(intent != null)
                updaterIntent.putExtras(intent.getExtras());

            updaterIntent.putExtra("com.miritix.felakuti.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.miritix.felakuti.extra.KEY", fromUri);
            updaterIntent.putExtra("com.miritix.felakuti.extra.PATH", toPath);
            // The platform requires a service started with startForegroundService to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Process-wide registry of maps by cache file name, created on first put as a
     * ConcurrentHashMap. Being static, it outlives each service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry, and an empty or null name is ignored. These checks keep nulls
     * away from ConcurrentHashMap, which rejects null keys and values. For example, putCacheMap
     * with "a" and null drops the entry for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if(filename == null || filename.length() <= 0)
            return;

        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if(cacheMaps == null)
            return;

        if(map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty or null name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return null;

        if(cacheMaps == null)
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Private SharedPreferences file with one boolean per cache file name that a merge-and-delete
     * has consumed or found missing.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Key prefix, so the flag for cache file x is stored under notfound_x.
     */
    private static final String NOTFOUND_TAG = "notfound_";

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once, so
     * isMarkedNotFound sees the flag immediately. Nothing in this class clears the flag, so
     * startMergeAndDelete skips that name from then on.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                String tag = NOTFOUND_TAG + filename;
                prefsEditor.putBoolean(tag, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * False for empty or null names and for names never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            String tag = NOTFOUND_TAG + filename;
            return prefs.getBoolean(tag, false);
        }
        else
            return false;
    }

    /**
     * Makes filename the current cache file and adopts its registered map when one exists. With
     * saveCurrent true, the outgoing map's entries are merged into the adopted map so states
     * recorded before the switch carry over. With false, the outgoing map is dropped here, which
     * is why switchCache saves it first.
     */
    private void selectCache(String filename, boolean saveCurrent)
    {
        // With nothing registered, the current map (a new empty one unless saveCurrent) is
        // registered under the name at once and a load is started. When LOADED arrives for the
        // current file, this method runs again with saveCurrent true and merges what was
        // collected meanwhile into the registered map.
        AudioCacheMap targetCache = getCacheMap(filename);
        if(targetCache == null)
        {
            if(!saveCurrent || cacheMap == null)
                cacheMap = new AudioCacheMap(defaultCacheSize, cacheDeleteListener);
            cacheMap.statusListener = broadcastingListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else
        {
            // An adopted map may have had both listeners cleared by onDestroy, so they are
            // attached again before it becomes current.
            targetCache.deleteListener = cacheDeleteListener;
            targetCache.statusListener = broadcastingListener;

            if(saveCurrent && cacheMap != null && targetCache != cacheMap)
                targetCache.merge(cacheMap);

            cacheMap = targetCache;
        }
        // The LOADED handler treats a load as current only when its name equals this value, so the
        // reply to the loadCache above is adopted.
        currentFilename = filename;
    }

    /**
     * Same name returns at once. With no current name yet, the service's map and everything
     * recorded so far are adopted under the new name. Otherwise the current map is saved and then
     * replaced without a merge. filename must not be null. For example, with current "" and
     * nothing registered, switchCache("a") registers cacheMap as "a" and starts loading "a".
     */
    public final void switchCache(String filename)
    {
        if(filename.length() <= 0)
            return;

        if(cacheMap != null)
        {
            if (filename.equals(currentFilename))
                return;

            if (currentFilename == null || currentFilename.length() <= 0)
            {
                selectCache(filename, true);
                return;
            }

            saveCurrentCache();
        }

        selectCache(filename, false);
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set; the LOADED reply
     * folds it into the current map and deletes it. Names already flagged are skipped, and so is
     * the current file, since merging it into itself and deleting it would lose it.
     */
    public final void startMergeAndDelete(String filename)
    {
        if(filename.length() <= 0)
            return;

        if(isMarkedNotFound(this, filename))
            return;

        if(filename.equals(currentFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.miritix.felakuti.extra.FILENAME", filename);
        intent.putExtra("com.miritix.felakuti.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Runs when the loader reports the other file loaded. The map registered under that name
     * absorbs the current map, becomes current and is re-registered under currentFilename. The
     * other file is then deleted in the background, flagged and dropped from the registry. Returns
     * false and changes nothing when no map is registered under the name.
     */
    private boolean finishMergeAndDelete(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return false;
        if(filename.equals(currentFilename))
            return false;

        AudioCacheMap targetCache = getCacheMap(filename);
        if(targetCache != null)
        {
            if(targetCache != null)
            {
                targetCache.deleteListener = cacheDeleteListener;
                targetCache.statusListener = broadcastingListener;

                if(targetCache != cacheMap && cacheMap != null)
                    targetCache.merge(cacheMap);

                cacheMap = targetCache;

                // Makes later saves and lookups of the current file use the merged map.
                // putCacheMap ignores this when there is no current name.
                putCacheMap(currentFilename, cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();

            if(file.exists())
            {
                // The delete result is not used; the flag below is set whatever the outcome.
                FileDeleter.FileDeleteCallback callback = new FileDeleter.FileDeleteCallback()
                {
                    @Override
                    public void onResult(boolean result)
                    {
                    }
                };

                new FileDeleter(callback).execute(path);
            }

            // Set even when the file was absent, so startMergeAndDelete won't request this name
            // again.
            markNotFound(this, filename);

            // Removes the source map so a later getCacheMap for that name returns null.
            if(filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);

            return true;
        } else
            return false;
    }

    /**
     * Saves the current map only if a change was stamped after the last successful save's start.
     * It is used when downloads drain and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            System.currentTimeMillis();
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the active map under currentFilename whether or not it changed; switchCache calls it
     * before the map is replaced.
     */
    private void saveCurrentCache()
    {
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Strict comparison, so a change stamped in the same millisecond as a save's start counts as
     * saved. Both times start at 0, so nothing counts as changed before the first status change.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each download and progress update edits the same notification.
     * setOnlyAlertOnce keeps updates after the first silent, and setOngoing keeps the user from
     * swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Attached to every map the service makes current. Each change stamps lastChangeTime, which
     * makes hasChangedSinceSave true. It then sends STATUS_CHANGE with the state's enum name and
     * the key, and finally notifies statusListener if one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener broadcastingListener = new AudioCacheApi.AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.miritix.felakuti.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miritix.felakuti.extra.STATUS", status.name());
            intent.putExtra("com.miritix.felakuti.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A downloader broadcast is acted on when it names the current cache file or its URI is
     * already in the active map. isCurrent also lets a finished download give back a slot without
     * being pending. Finished downloads for other cache files are handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.miritix.felakuti.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without AUDIO_CACHE_FILENAME is never current.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if("com.miritix.felakuti.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A URI known to the active map is updated even when it was requested for
                    // another cache file, so its state shows here too.
                    if(isCurrent || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.miritix.felakuti.extra.TO_PATH");

                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending means a later updater SAVED, CANCELLED or
                        // ERROR for it gives back a foreground slot.
                        addPendingDownload(fromUri);

                        Intent bcastintent = new Intent();
                        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.DOWNLOADING");
                        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastintent.putExtra("com.miritix.felakuti.extra.FROM_URI", fromUri);
                        bcastintent.putExtra("com.miritix.felakuti.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(bcastintent);
                    }
                }
            }
            if("com.miritix.felakuti.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.miritix.felakuti.extra.TO_PATH");

                        // Both changes go through the map's status listener and stamp
                        // lastChangeTime, so the save when downloads drain finds a change to
                        // write.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.miritix.felakuti.extra.AUTOPLAY", false);
                        // A PendingIntent that has been cancelled is skipped; the download still
                        // counts as finished.
                        if(autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.felakuti.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Read before the URI leaves pendingDownloads, since isPending would
                        // return false afterwards.
                        boolean updateActive = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, with activeDownloads at 1, this download ends at 0, so
                        // changes are saved and stopForeground(true) removes the notification. A
                        // count already at 0 is clamped back to 0 and the same happens.
                        if (updateActive)
                        {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for other cache files whether or not the active map knows the URI;
                    // startSetDownloaded ignores the call if a name, URI or path is empty.
                    if(!isCurrent)
                    {
                        String toPath = intent.getStringExtra("com.miritix.felakuti.extra.TO_PATH");
                        startSetDownloaded(cacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if("com.miritix.felakuti.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fromUri))
                    {
                        // Missing extras read as 0.
                        long progressBytes = intent.getLongExtra("com.miritix.felakuti.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.miritix.felakuti.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.miritix.felakuti.extra.TO_PATH");
                        String name;
                        if (toPath != null)
                            name = fileNameOf(toPath);
                        else
                            name = "";

                        // The byte counts are narrowed to int for the progress bar, so values
                        // above Integer.MAX_VALUE wrap. When both are 0, setProgress hides the
                        // bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the foreground notification's id, so it replaces that
                        // notification's content and doesn't add a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if("com.miritix.felakuti.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.contains(fromUri))
                    {
                        // The item keeps CANCELLED. A slot is given back only when the download
                        // belonged to the current file or is still pending.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.miritix.felakuti.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.contains(fromUri))
                    {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // A downloader message goes out in the FILE extra. Without one,
                        // broadcastError sends FILE as an empty string.
                        String message = intent.getStringExtra("com.miritix.felakuti.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0)
                        {
                            Intent bcastintent = new Intent();
                            bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.ERROR");
                            bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastintent.putExtra("com.miritix.felakuti.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(bcastintent);
                        }
                        else
                            broadcastError();

                        // Same slot accounting as CANCELLED, applied after the item is marked
                        // ERROR.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the result of the save dispatched by saveCache. Only a result whose name equals
     * savingFilename counts. Each outcome clears savingFilename and then starts the deferred load
     * in pendingFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.felakuti.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
                // Results for another or older save are ignored, so lastSaveTime moves only for
                // the save this instance started.
                if(filename != null && filename.equals(savingFilename))
                {
                    // Changes made while the save ran count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent bcastintent = new Intent();
                    bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.SAVED");
                    bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastintent.putExtra("com.miritix.felakuti.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bcastintent);

                    // Cleared before the deferred load, so a later saveCache of the same name is
                    // no longer refused.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.felakuti.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is left alone, so the changes still count as unsaved and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.felakuti.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // As with CANCELLED, the changes stay unsaved and clients get a generic ERROR.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either finishes a merge-and-delete of another file or, for the current file, adopts
     * the loaded map through selectCache. CANCELLED, FILE_NOT_FOUND and ERROR count only for the
     * name in loadingFilename. The exception is FILE_NOT_FOUND during a merge-and-delete, which
     * flags the name so it isn't requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.felakuti.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.felakuti.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // A successful merge stamps lastChangeTime so the merged map counts as
                        // unsaved.
                        if(finishMergeAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // With saveCurrent true, anything recorded while the load ran is merged
                        // into the loaded map and not discarded.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // The merged result counts as unsaved, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only now, so a loadCache of the same name issued while this load
                        // was running was ignored.
                        loadingFilename = "";
                    }
                }
            } else if ("com.miritix.felakuti.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.miritix.felakuti.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.felakuti.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.miritix.felakuti.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.felakuti.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.felakuti.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete are dropped and the name is not flagged, so a
                // later startMergeAndDelete may request it again.
                if(!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished for another cache file and were passed on by
     * startSetDownloaded. On any outcome, a URI still pending is removed and gives back one slot.
     * SAVED also fires the autoplay intent and broadcasts DOWNLOADED whether or not the URI was
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.felakuti.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.miritix.felakuti.extra.PATH");

                    // The AUTOPLAY and AUTOPLAY_INTENT extras read here have the same names as the
                    // downloader extras that startSetDownloaded copied.
                    boolean autoplay = intent.getBooleanExtra("com.miritix.felakuti.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.felakuti.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // A URI this instance never recorded as pending still gets DOWNLOADED below,
                    // but the slot count is left alone.
                    if(isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads -= 1;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.miritix.felakuti.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // As with ERROR below, a cancelled update only gives back the slot; no
                    // broadcast is sent.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miritix.felakuti.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.miritix.felakuti.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty name, a null map or a name already being saved returns at once. Otherwise the map
     * is registered under the name, the save is recorded as in flight, its start is stamped, and
     * the saver is started with only the file name.
     */
    private void saveCache(String filename, AudioCacheMap map)
    {
        if(filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.miritix.felakuti.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, which obliges the saver to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCache(String filename)
    {
        saveCache(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader and records the name in loadingFilename. A repeat request while that
     * load is outstanding is ignored. currentFilename is not changed here, so the LOADED reply is
     * adopted only if the caller has made the name current.
     */
    final void loadCache(String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            if(filename.equals(loadingFilename))
                return;

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miritix.felakuti.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // A load that was deferred for this name is now under way, so it isn't started a
            // second time after the next save.
            if(filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when no '/' occurs; a path
     * with neither comes back whole. For example, a/b\c.mp3 gives b\c.mp3, x\y.ogg gives y.ogg,
     * dir/ gives an empty string and null gives an empty string.
     */
    static String fileNameOf(String path)
    {
        String name;
        if(path == null)
            return "";

        int pos = path.lastIndexOf('/');
        if(pos < 0)
            pos = path.lastIndexOf('\\');

        if(pos >= 0)
            name = path.substring(pos + 1);
        else
            name = path;

        return name;
    }

    /**
     * ArraySet keeps one entry per URI, so download() followed by the DOWNLOADING broadcast leaves
     * a single entry. The set is recreated on demand because the handlers set it to null whenever
     * it empties.
     */
    private void addPendingDownload(String fromUri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when the set has been released.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * This and the broadcasts below all carry CATEGORY_DEFAULT and go through
     * localBroadcastManager to receivers in this process only.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.DOWNLOADED");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.FROM_URI", fromUri);
        bcastintent.putExtra("com.miritix.felakuti.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.CANCELLED");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures that have no file or message to report.
     */
    final void broadcastError()
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.ERROR");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    /**
     * Puts the URI in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.ERROR");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.ERROR_MESSAGE", errorMessage);
        bcastintent.putExtra("com.miritix.felakuti.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.FROM_URI", fromUri);
        bcastintent.putExtra("com.miritix.felakuti.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.LOADED");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    /**
     * An already pending URI returns true. A file that is still on disk is set READY, reported
     * ALREADY_IN_CACHE and may autoplay, without using the network. Otherwise, if the network is
     * allowed, the item is queued, given a path, and FileDownloader is started. Returns false for
     * an empty URI, a null map, or a missing file when the network isn't allowed.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if(isPending(fromUri))
            return true;

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // hasFile alone is not enough: if the recorded file is gone, control falls through and
            // downloads it again.
            if(!overwrite && cacheMap.hasFile(fromUri))
            {
                String cachedPath = cacheMap.getPath(fromUri);
                File cachedFile = new File(cachedPath);

                if(cachedFile.exists())
                {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, cachedPath);

                    if(autoplay && pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                        }
                    }

                    return true;
                }
            }

            if(CachePrefs.isNetworkAllowed())
            {
                // Set to QUEUED before the request goes out, so cancelDownload already sees a
                // cancellable state.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File outDirFile = new File(cacheMap.getDirectory());
                // mkdirs creates any missing directories and does nothing when they exist; its
                // result is not checked.
                outDirFile.mkdirs();
                String path = cacheMap.allocatePath(fromUri);
                // Recording the allocated path makes TO_PATH below and later getCachedPath calls
                // agree.
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miritix.felakuti.extra.FROM_URI", fromUri);
                intent.putExtra("com.miritix.felakuti.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.miritix.felakuti.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miritix.felakuti.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file active now. If another file becomes current
                // before it finishes, the DOWNLOADED reply is not current and goes to the updater.
                intent.putExtra("com.miritix.felakuti.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.miritix.felakuti.extra.TIMESTAMP", System.currentTimeMillis());

                if(pendingIntent != null)
                    intent.putExtra("com.miritix.felakuti.extra.AUTOPLAY_INTENT", pendingIntent);

                // The downloader always gets false. The caller's overwrite flag only skips the
                // cache check above.
                intent.putExtra("com.miritix.felakuti.extra.OVERWRITE", false);

                ArrayList<String> blockedMimeTypes = new ArrayList<>();
                blockedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.miritix.felakuti.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
                startService(intent);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each download started here takes one foreground slot. Only the downloader's
                // DOWNLOADED, CANCELLED and ERROR broadcasts and the updater's results give slots
                // back.
                startForegroundNotification(notification);

                // Recorded after the slot is taken, so the finishing broadcast finds the URI
                // pending and gives the slot back.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    public final boolean downloadWithDefaults(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a CANCEL request only for items in QUEUED or DOWNLOADING, and other states or unknown
     * URIs are left alone. The slot comes back later, when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(String fromUri)
    {
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheState status = cacheMap.getState(fromUri);
        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.miritix.felakuti.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.miritix.felakuti.extra.FROM_URI", fromUri);
            intent.putExtra("com.miritix.felakuti.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.miritix.felakuti.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the network is allowed and the map records a file for the URI, even
     * when the path is empty and nothing is done. An existing file is deleted in the background.
     * When the file is already gone, the item is reset at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCache(String fromUri)
    {
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if(CachePrefs.isNetworkAllowed() && cacheMap.hasFile(fromUri))
        {
            final String path = cacheMap.getPath(fromUri);

            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if(file.exists())
                {
                    // Captured so the callback resets the map that was current when the delete
                    // started, even if the service has switched files in between.
                    final AudioCacheMap map = cacheMap;
                    FileDeleter.FileDeleteCallback callback = new FileDeleter.FileDeleteCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            // Runs after the background delete finishes, on the map that was
                            // current when the delete started.
                            if (result)
                            {
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);

                                broadcastDeleted(fromUri, path);
                            } else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    new FileDeleter(callback).execute(path);
                } else
                {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        else
            return false;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent bcastintent = new Intent();
        bcastintent.setAction("com.miritix.felakuti.AudioCache.broadcast.DELETED");
        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastintent.putExtra("com.miritix.felakuti.extra.FROM_URI", fromUri);
        bcastintent.putExtra("com.miritix.felakuti.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bcastintent);
    }

    /**
     * This and the queries below read the active map only. With no map they return
     * CacheItem.empty(), false or an empty string, never null.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean isCached(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.contains(fromUri);
        else
            return false;
    }

    public final boolean hasCachedFile(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.hasFile(fromUri);
        else
            return false;
    }

    public final String getCachedPath(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getPath(fromUri);
        else
            return "";
    }

    public final String getCachedFileName(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getFileName(fromUri);
        else
            return "";
    }

    /**
     * Goes through setState, the same path the download handlers use, so the change reaches
     * broadcastingListener when the map reports it.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status)
    {
        if(cacheMap != null)
            cacheMap.setState(fromUri, status);
    }

    public final void setItemState(String fromUri, int progress, CacheItem.CacheState status)
    {
        if(cacheMap != null)
            cacheMap.setProgressState(fromUri, progress, status);
    }

    public final void setItemProgress(String fromUri, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * Empty when there is no map, which makes getCacheFilePath return an empty string.
     */
    public final String getCacheDirectory()
    {
        if(cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /** The full path of a record's file name (CacheItem.fileName) in the cache directory, or "". */
    public final String getCacheFilePath(String fileName)
    {
        // For example, a directory /d and the name a.mp3 give /d/a.mp3. An empty directory or name
        // gives an empty string.
        String directory = getCacheDirectory();
        if(directory.length() == 0 || fileName == null || fileName.length() == 0)
            return "";
        return new File(directory, fileName).getPath();
    }
}
