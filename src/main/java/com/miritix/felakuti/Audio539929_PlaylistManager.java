/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and keeping a PlaylistStatus that is written to private shared
 * preferences on every change. A load reads a file through Playlist.PlaylistLoader, rejects it if
 * it is older than a maximum age, and places the result in the static currentPlaylist. An expand
 * rebuilds that playlist with tracks taken from string-array resources through
 * Playlist.PlaylistBuilder, and can then save it. A save writes currentPlaylist to a file, and a
 * cancel request is handled on the main thread in onStartCommand by marking the loader and builder
 * cancelled so that the worker reports a CANCELLED_* status.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539929_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced after a successful load or expand
     * and outlives the service for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file and key under which the status is stored by its enum name; readStatus
     * parses it back with valueOf.
     */
    private static final String PREFS_NAME = "com.miritix.felakuti.Audio539929.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extra keys used both in request intents and in the broadcasts sent back.
     */
    private static final String P_FILENAME = "com.miritix.felakuti.PlaylistManager.extra.FILENAME";
    private static final String P_PLAYLIST_ID = "com.miritix.felakuti.PlaylistManager.extra.PLAYLIST_ID";
    private static final String P_STATUS = "com.miritix.felakuti.PlaylistManager.extra.STATUS";
    private static final String P_MAX_AGE_MILLISECS = "com.miritix.felakuti.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String P_FILES_RES_ID = "com.miritix.felakuti.PlaylistManager.extra.FILES_RES_ID";
    private static final String P_TITLES_RES_ID = "com.miritix.felakuti.PlaylistManager.extra.TITLES_RES_ID";
    private static final String P_DESCRIPTIONS_RES_ID = "com.miritix.felakuti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String P_TRACK_TYPES_RES_ID = "com.miritix.felakuti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String P_SAVE_AFTER_EXPANDING = "com.miritix.felakuti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Of the action and broadcast names, only A_LOAD, B_PLAYLIST_LOADED, B_ERROR and
     * B_PLAYLIST_NOT_LOADED are public.
     */
    public static final String A_LOAD = "com.miritix.felakuti.Audio539929.PlaylistManager.action.LOAD";
    private static final String A_EXPAND = "com.miritix.felakuti.Audio539929.PlaylistManager.action.EXPAND";
    private static final String A_SAVE = "com.miritix.felakuti.Audio539929.PlaylistManager.action.SAVE";
    private static final String A_CANCEL = "com.miritix.felakuti.Audio539929.PlaylistManager.action.CANCEL";
    public static final String B_PLAYLIST_LOADED = "com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String B_PLAYLIST_EXPANDED = "com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String B_PLAYLIST_SAVED = "com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String B_ERROR = "com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.ERROR";
    public static final String B_PLAYLIST_NOT_LOADED = "com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    /**
     * Set to true only by a cancel request and never cleared, so any later load or expand on the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     *
     * @param filename name of the playlist file to load
     * @return The intent
     */
    static Intent createLoadIntent(Context c, String filename) {
        // The max age of 0 turns off the staleness check, because loadPlaylist compares the age
        // only when maxAgeMillis is above 0. A load intent without this extra gets the one-day
        // default in onHandleIntent instead.
        Intent load = new Intent(A_LOAD, null, c, Audio539929_PlaylistManager.class);
        load.putExtra(P_FILENAME, filename);
        load.putExtra(P_MAX_AGE_MILLISECS, 0L);    // load the playlist even if it's old
        return load;
    }

    public Audio539929_PlaylistManager() {
        super("Audio539929_PlaylistManager");
        // Only the in-memory status starts at UNKNOWN. The preferences keep whatever an earlier
        // instance stored until setStatus is next called.
        status = PlaylistStatus.UNKNOWN;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {

        // Returns UNKNOWN when there is no preferences object or no stored key. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                String s =
                        sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }

        return result;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent i = new Intent();
        i.setAction(Audio539929_PlaylistManager.B_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(P_FILENAME, filename);
        broadcaster.sendBroadcast(i);

    }

    private void broadcastError(String filename, String playlistId) {

        // The extra carries the in-memory status name, so callers set the specific failure status
        // first and receivers read the reason from P_STATUS.
        Intent i = new Intent();
        i.setAction(B_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(P_STATUS, status.name());
        if (filename != null) {
            i.putExtra(P_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(P_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails before anything is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy can see it. Because the status is SAVING while the
        // write runs, onDestroy leaves this writer uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    // A file that is not a saved playlist ends the load in an error.
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // check if the playlist is strangely old
                long age = now - loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours old,
                // age is 90,000,000, which is greater, so the result is STALE. A timestamp in the
                // future gives a negative age and is also STALE. With maxAgeMillis 0 any age is
                // accepted.
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                } else {

                    // All is well and we have a playlist

                    Playlist playlist = loader.toPlaylist(this);
                    // AudioService is told about the playlist here, inside the load, before
                    // onHandleIntent checks for cancellation.
                    setStatus( PlaylistStatus.FRESH );

                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;

                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return null;

    }

    /**
     * Keeps the field and the preferences in step, so static readers and this instance see the
     * same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is reading, or writing outside a save, is cancelled; the builder is
        // cancelled only while running or pending.
        if (this.status != PlaylistStatus.SAVING &&
                loader != null && ( loader.isReading() || loader.isWriting()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder while an earlier intent is still being handled on the worker. The cancel intent
        // is still passed to super and is then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (A_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (A_LOAD.equals(action)) {

                // Stored before any checks so isBusyLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(P_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(P_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // report the result unless loading or expanding was cancelled
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(B_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            Audio539929_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(P_FILENAME, filename);
                            i.putExtra(P_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(B_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status names the reason that loadPlaylist set, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(P_STATUS, status.name());
                        i.putExtra(P_FILENAME, filename);
                        broadcaster.sendBroadcast(i);

                    }

                } else {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                }

                return;
            }

            if (A_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist left by a previous load. Without one, the branch
                // at the end reports ERROR_EXPANDING with no id.
                final Playlist playlist = Audio539929_PlaylistManager.currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(P_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(P_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(P_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(P_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(P_FILENAME);
                    // Only the empty string counts as no filename; a null filename still lets the
                    // save extra be read, and savePlaylist then answers with ERROR_SAVING.
                    boolean hasFilename = !("".equals(filename));
                    boolean save = false;

                    if (hasFilename) {
                        save = intent.getBooleanExtra(P_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    if (!cancelled) {

                        if (playlist != null) {

                            Resources res = getResources();
                            if (res != null) {

                                // The builder copies the shell's id, name and metadata and takes
                                // its tracks from four string arrays whose resource ids come from
                                // the intent.
                                expander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );

                                if (expander != null) {
                                    String[] files = res.getStringArray(
                                            filesResId);
                                    String[] titles = res.getStringArray(
                                            titlesResId);
                                    String[] descriptions = res.getStringArray(
                                            descsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);

                                    expander.description = playlist.description;

                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }

                        }

                    } else {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Checked before expandedPlaylist, so a build cancelled midway is reported as
                    // cancelled rather than as an expansion error.
                    if ( expander != null && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // The order is status, then the AudioService notice, then replacing
                        // currentPlaylist, then the broadcast.
                        setStatus( PlaylistStatus.EXPANDED );

                        AudioService.onPlaylistExpanded( expandedPlaylist );

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(B_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(P_PLAYLIST_ID, expandedPlaylist.id);
                            Audio539929_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, playlistId);
                        return;
                    }

                    // The save uses the expanded playlist, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                    return;
                }
            }

            if (A_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING when
                // the playlist or filename is missing.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( Audio539929_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(P_FILENAME));
                return;
            }

            // cancelling is handled in onStartCommand
            if (A_CANCEL.equals(action)) {
                return;
            }
        }

    }

    public static String getPrefix() {
        // Shared by this class's action and broadcast names; the extra keys use a different
        // prefix.
        return "com.miritix.felakuti.Audio539929.PlaylistManager.";
    }

    // True when the manager holds a playlist with tracks (an unexpanded shell has none).
    static boolean hasPlaylist(ContextWrapper c) {
        // Reads only the static field and ignores the context argument.
        return currentPlaylist != null && currentPlaylist.getTrackCount() > 0;
    }

    static boolean isExpanding(android.content.ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoading(android.content.ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        // EXPANDING counts as loading too. Because the status is persisted, a process that stops
        // mid-load leaves LOADING stored until the next setStatus.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING );
    }

    static boolean isBusySaving(android.content.ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        // EXPANDING also counts as saving, since an expand may end with a save of the expanded
        // playlist.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING );
    }

}
