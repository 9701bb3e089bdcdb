/*
 * Keeps the cache records in a HashMap guarded by the instance's monitor. Every mutator follows
 * one pattern: inside the lock it changes records and collects the file deletions; outside it, it
 * deletes the files through FileDeleter and calls the listeners. update backs all the single-field
 * setters, merge folds another map in, and both call evictBeyondSize to cap the record count by
 * age. writeTo and readFrom move the whole map to and from JSON under a class-wide file lock. The
 * directory is static and set by initDirectory, so that must run before any path is built.
 */
package com.miritix.felakuti;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache records, one CacheItem per track URL. Downloaded files live in one directory,
 * <files dir>/audio_cache; a record keeps only its file's name. Safe to use from any thread.
 *
 * The map is stored as a JSON file in the app's files dir (see writeTo / readFrom):
 * {"version":1,"items":[{"key":URL,"fileName":NAME,"downloaded":BOOL,"state":STATE,
 * "progress":MS,"changed":TIME},...]}
 */
public class AudioCacheMap {

    /**
     * Told when a deletion of a cache file ends, with the key of the record the file belonged to
     * and whether the delete worked.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map that stays empty: every change to it is ignored. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    static final String DIRECTORY_NAME = "audio_cache";
    private static final int FORMAT_VERSION = 1;
    // Serialises reads and writes of the map files between the saver, loader and updater threads
    private static final Object FILE_LOCK = new Object();
    /**
     * Shared by every map and written from each cache service's onCreate; volatile, so all threads
     * see the latest value.
     */
    private static volatile String directory = "";

    /**
     * Called outside the map's lock with the key and its state after the change; volatile, so it
     * can be set from another thread.
     */
    public volatile AudioCacheApi.AudioCacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;

    // The most records kept; past it the record changed longest ago is dropped with its file.
    // 0 or less keeps every record.
    private final int size;
    /**
     * Guarded by this map's lock and never handed out; callers only get copies (getItem,
     * snapshot).
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /** Sets the cache directory from the app's files dir. Each cache service calls it in onCreate. */
    static void initDirectory(Context context) {
        directory = new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the record, or an empty record when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Returning a copy keeps callers from changing a record without the lock and without
        // updating its change time.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.hasFileName() ? item.fileName : "";
    }

    /** True when the record says its file holds the whole download (the file may have gone since). */
    public synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded && item.hasFileName();
    }

    /** The full path of the record's file, "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.hasFileName() ? new File(directory, item.fileName).getPath() : "";
    }

    /**
     * A path in the cache directory for key's download: the record's own file name while no file
     * is there, else a name made from the URL's last segment that no record uses and no file or
     * partial download has.
     */
    public synchronized String allocatePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The record's own name is reused only when no other record claims it and neither the file
        // nor its partial download exists yet; otherwise a fresh name is built.
        if (item != null && item.hasFileName() && !isUsedByOther(item.fileName, key)
                && !isOnDisk(item.fileName)) {
            return new File(directory, item.fileName).getPath();
        }

        String name = baseNameOf(key);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Tries the plain name, then numbered variants before the extension: if "one.wav" is
        // taken, "one-1.wav" comes next, then "one-2.wav". A name without an extension gets the
        // number at its end, e.g. "track-1".
        for (int n = 1; isUsedByOther(name, null) || isOnDisk(name); n++) {
            name = stem + "-" + n + extension;
        }
        return new File(directory, name).getPath();
    }

    /**
     * Records the file for key. A different file replaces the old one: the record is no longer
     * downloaded, and the old file is deleted unless another record uses it.
     */
    public void setPath(String key, String path) {
        if (path != null) {
            // Only the name part is stored; reads resolve it again against the shared directory.
            update(key, AudioCacheService.fileNameOf(path), null, null, null);
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, null, null, state, null);
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, downloaded, null, null);
    }

    /** Sets the playback position in milliseconds. */
    public void setProgress(String key, int progress) {
        update(key, null, null, null, progress);
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        update(key, null, null, state, progress);
    }

    /**
     * Folds other's records into this map. Of two records for one key the one changed later wins,
     * but it keeps the other's file when it has none itself; a file the merge leaves unused is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        // Merging into EMPTY or into itself does nothing, which also keeps EMPTY from ever gaining
        // records.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        // Copied under the other map's lock before this one is taken, so the two locks are never
        // held together and two maps merging each other cannot deadlock.
        Map<String, CacheItem> theirs = other.snapshot();
        List<String[]> deletions = new ArrayList<>();
        List<String> changedKeys = new ArrayList<>();
        List<CacheItem.CacheState> changedStates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String key = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(key);
                CacheItem result;
                if (mine == null) {
                    result = their;
                } else {
                    // A tie goes to the other map's record: if both were changed at time 100,
                    // theirs wins.
                    CacheItem newer = their.changed >= mine.changed ? their : mine;
                    CacheItem older = newer == their ? mine : their;
                    result = newer.copy();
                    // The winner takes the loser's file and downloaded flag only when it names no
                    // file itself, so a newer record without a file does not orphan a finished
                    // download.
                    if (!result.hasFileName() && older.hasFileName()) {
                        result.fileName = older.fileName;
                        result.downloaded = older.downloaded;
                    }
                    // An unchanged outcome is skipped, so it causes no deletion and no listener
                    // call.
                    if (sameRecord(result, mine)) {
                        continue;
                    }
                }
                items.put(key, result);
                // The file this map's record used is deleted once the result names a different one
                // and no record still uses it.
                if (mine != null && mine.hasFileName() && !mine.fileName.equals(result.fileName)) {
                    addDeletion(key, mine.fileName, deletions);
                }
                // Only a new key can push the map past its size, so eviction is needed only then.
                if (mine == null) {
                    evictBeyondSize(key, deletions);
                }
                changedKeys.add(key);
                changedStates.add(result.state);
            }
        }
        // Deletions and notifications run after the lock is released, so listeners may call back
        // into the map.
        deleteFiles(deletions);
        for (int i = 0; i < changedKeys.size(); i++) {
            notifyStatus(changedKeys.get(i), changedStates.get(i));
        }
    }

    /** Writes the map as JSON, through a temporary file so a reader never sees half a file. */
    public void writeTo(File file) throws IOException {
        String text;
        try {
            text = toJson().toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        synchronized (FILE_LOCK) {
            // The temporary file sits next to the target, and FILE_LOCK stops two writers from
            // sharing it.
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // A failed rename removes the temporary file, so no stale copy is left behind for the
            // next write.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    /**
     * Reads a map written by writeTo. A download cannot outlive the process that ran it, so a
     * record read as DOWNLOADING is QUEUED again.
     */
    public static AudioCacheMap readFrom(File file, int size) throws IOException {
        String text;
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        // A map that has been read starts with no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            // Only "items" is read; the version field is not consulted. A missing "key" in any
            // entry throws JSONException and fails the whole read, while the other fields fall
            // back to defaults.
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.optString("fileName", "");
                item.downloaded = json.optBoolean("downloaded", false);
                item.progress = json.optInt("progress", 0);
                item.changed = json.optLong("changed", 0);
                // An unknown state name becomes NONE instead of failing the read.
                try {
                    item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                // If the file lists a key twice, the later entry is kept.
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable audio cache file " + file.getName() + ": " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Synchronized, so the records cannot change while they are serialised. writeTo calls this
     * before taking FILE_LOCK, so the map lock and the file lock are never nested.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("fileName", item.hasFileName() ? item.fileName : "");
            json.put("downloaded", item.downloaded);
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            json.put("changed", item.changed);
            array.put(json);
        }
        JSONObject json = new JSONObject();
        json.put("version", FORMAT_VERSION);
        json.put("items", array);
        return json;
    }

    /**
     * A deep copy taken under this map's lock; merge uses it to read another map without holding
     * both locks.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // Applies the non-null values to key's record, creating it when missing, then reports a change.
    private void update(String key, String fileName, Boolean downloaded, CacheItem.CacheState state,
            Integer progress) {
        // Updates with a null or empty key are ignored, as is any update of EMPTY.
        if (key == null || key.length() == 0 || this == EMPTY) {
            return;
        }
        List<String[]> deletions = new ArrayList<>();
        boolean changed = false;
        CacheItem.CacheState newState;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                // The new record is passed as keep, so eviction removes an older record and never
                // the one just added.
                evictBeyondSize(key, deletions);
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                String oldName = item.fileName;
                item.fileName = fileName;
                // A new file has not been downloaded yet, so the flag is reset; the same call can
                // set it again through the downloaded argument, which is applied afterwards.
                item.downloaded = false;
                if (oldName != null && oldName.length() > 0) {
                    addDeletion(key, oldName, deletions);
                }
                changed = true;
            }
            // The Boolean and Integer arguments are unboxed when compared with the primitive
            // fields, so an equal value counts as no change.
            if (downloaded != null && downloaded != item.downloaded) {
                item.downloaded = downloaded;
                changed = true;
            }
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            if (changed) {
                // This time orders records for eviction and decides which side wins in merge.
                item.changed = System.currentTimeMillis();
            }
            newState = item.state;
        }
        deleteFiles(deletions);
        if (changed) {
            notifyStatus(key, newState);
        }
    }

    // Drops the records changed longest ago, other than keep, while the map is over its size.
    private void evictBeyondSize(String keep, List<String[]> deletions) {
        // Each pass scans every record for the smallest change time. With size 3 and records
        // changed at 10, 20 and 30 plus a newly added one, the record from time 10 goes.
        while (size > 0 && items.size() > size) {
            String oldestKey = null;
            long oldest = Long.MAX_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(keep) && entry.getValue().changed < oldest) {
                    oldest = entry.getValue().changed;
                    oldestKey = entry.getKey();
                }
            }
            // Stops when no record other than keep qualifies.
            if (oldestKey == null) {
                return;
            }
            CacheItem removed = items.remove(oldestKey);
            if (removed.hasFileName()) {
                addDeletion(oldestKey, removed.fileName, deletions);
            }
        }
    }

    // Schedules deleting a file no record uses any more, when it is on disk.
    private void addDeletion(String key, String fileName, List<String[]> deletions) {
        // By the time this runs, the record has already been removed or given its new name, so any
        // remaining user of the name is another record and the file is kept for it.
        if (!isUsedByOther(fileName, null) && new File(directory, fileName).exists()) {
            deletions.add(new String[] {key, new File(directory, fileName).getPath()});
        }
    }

    /**
     * Each path gets its own FileDeleter. deleteListener is read only when the result comes back,
     * so a listener set in the meantime still hears it.
     */
    private void deleteFiles(List<String[]> deletions) {
        for (String[] deletion : deletions) {
            final String key = deletion[0];
            final String path = deletion[1];
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Read once into a local, so a concurrent change of the volatile field cannot null it
        // between the check and the call.
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    // True when a record other than exceptKey (any record when null) uses the file name
    private boolean isUsedByOther(String fileName, String exceptKey) {
        // Reads items directly, so callers must already hold this map's lock.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(exceptKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A partial download also counts as taken, so a new download never reuses the name of one that
     * is in progress or was left unfinished.
     */
    private static boolean isOnDisk(String fileName) {
        return new File(directory, fileName).exists()
                || new File(directory, fileName + FileDownloader.PARTIAL_SUFFIX).exists();
    }

    /**
     * String.valueOf makes two null names compare equal.
     */
    private static boolean sameRecord(CacheItem a, CacheItem b) {
        return a.downloaded == b.downloaded && a.state == b.state && a.progress == b.progress
                && a.changed == b.changed && String.valueOf(a.fileName).equals(String.valueOf(b.fileName));
    }

    // The URL's last path segment made safe as a file name, e.g. "http://h/audio/one.wav?x" gives "one.wav"
    private static String baseNameOf(String key) {
        String name = key != null ? key : "";
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // Keeps the last segment and turns every character other than a letter, digit, dot,
        // underscore or hyphen into "_", e.g. "my song.mp3" becomes "my_song.mp3".
        name = AudioCacheService.fileNameOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            // Keeps the last 100 characters, so the extension survives the cut.
            name = name.substring(name.length() - 100);
        }
        if (name.length() == 0 || name.startsWith(".")) {
            // A name that would start with a dot gets an "audio" prefix, e.g. ".mp3" becomes
            // "audio.mp3".
            name = "audio" + name;
        }
        return name;
    }
}
