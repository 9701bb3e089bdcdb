/*
 * Keeps an ordered track list, a current index and an optional shuffled permutation of the
 * indexes. next(), previous() and shuffle() move the index through the track order or through that
 * permutation. matches() compares whole playlists by a text signature cached per comparison pass.
 * PlaylistBuilder gathers tracks from parallel resource arrays, expanding M3U entries over HTTP on
 * a worker thread; build() turns it into a Playlist with the first track selected. PlaylistLoader
 * writes a playlist as JSON and reads it back, rebuilding it through a builder before it restores
 * modes, index and order.
 */
package com.miritix.felakuti;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the selected (current) track and the shuffle and repeat modes that
 * decide how next() and previous() move through them. The activity and the audio service may hold
 * the same instance.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum CreationMode {
        AUTOMATIC
    }

    /** Why next() is called: a button press, or the end of the track that was playing. */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    private static final String TAG = "Playlist";

    /** Bundled tracks live under assets/audio/. */
    static final String AUDIO_FOLDER = "audio";

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String audioFolder = AUDIO_FOLDER;
    public String author;
    public String artwork;
    public String category;
    public String source;
    public String description;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public String ownerClassName;

    /**
     * Only PlaylistBuilder.build() adds tracks; no method here removes or reorders them.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Holds -1 or a valid index into tracks.
     */
    private int currentTrackIndex = -1;
    /** Track indexes in shuffled play order; null until the first shuffle. */
    private int[] order;

    /** matches() caches each playlist's signature for one comparison pass. */
    private static int comparisonPass;
    /**
     * Starts at -1 while comparisonPass starts at 0, so the first signature() call always builds
     * the text.
     */
    private int signaturePass = -1;
    private String signature;

    Playlist() {
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /** The track at the index, or null when the index is out of range. */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** -1 when no track is selected, e.g. after next() ran off the end with repeat off. */
    public int getCurrentTrackIndex() {
        return currentTrackIndex;
    }

    /** Takes -1 or a valid index; anything else is ignored. */
    public void setCurrentTrackIndex(int index) {
        // Example with 3 tracks: 2 is accepted, while 3 and -5 leave the current index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentTrackIndex = index;
        }
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentTrackIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means index -1 never counts as current, even when nothing is selected.
        return index != -1 && index == currentTrackIndex;
    }

    public String getUri(int index) {
        AudioItem track = getTrack(index);
        return track != null ? track.uri : null;
    }

    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // Equality is whatever AudioItem.isSameTrack decides; when tracks repeat, the
                // first match wins.
                if (tracks.get(i).isSameTrack(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // The URI must match exactly; when tracks repeat, the first match wins.
                if (uri.equals(tracks.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** Two instances are the same playlist when their ids are equal. */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists without an id are never the same, not even one instance compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when both play their tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares shuffledOrder() even in SEQUENTIAL mode, so the last shuffle still counts; two
        // playlists that were never shuffled and have equal track counts compare equal.
        return other != null && Arrays.equals(shuffledOrder(), other.shuffledOrder());
    }

    /** Starts a new comparison pass: signatures cached by matches() are worked out again. */
    public static void prepareComparison() {
        // Bumping the static counter makes every cached signature stale at once, because each
        // playlist compares its stored pass with this value.
        comparisonPass++;
    }

    /**
     * True when the other playlist has the same id, the same tracks in the same play order and
     * the same current track, so a player on one can go on with the other unchanged. Call
     * prepareComparison() first.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        // Each side uses the signature cached for the current pass, so a playlist changed after
        // its signature was built still compares by the older text until prepareComparison() is
        // called again.
        return signature().equals(((Playlist) other).signature());
    }

    private String signature() {
        if (signature == null || signaturePass != comparisonPass) {
            StringBuilder sb = new StringBuilder();
            // A null id is appended as "null", so two playlists without an id can still match
            // here.
            sb.append(id).append('\n').append(currentTrackIndex).append('\n');
            // In SEQUENTIAL mode the order written is 0 to n-1 whatever was shuffled before, so a
            // leftover shuffle does not affect matching.
            int[] followed = shuffleMode == ShuffleMode.SHUFFLE
                    ? shuffledOrder() : sequence(tracks.size());
            sb.append(Arrays.toString(followed)).append('\n');
            for (AudioItem track : tracks) {
                sb.append(track.uri).append('\t').append(track.title).append('\n');
            }
            signature = sb.toString();
            signaturePass = comparisonPass;
        }
        return signature;
    }

    /**
     * Moves the current track on. Repeat OFF: the next track, and past the last one the index
     * becomes -1 (stop). ONE_TRACK: a completed track stays current (it plays again), a manual
     * next moves on and wraps. ALL_TRACKS: moves on and wraps. With nothing selected it selects
     * the first track in play order.
     */
    public void next(AdvanceReason reason) {
        int count = tracks.size();
        if (count == 0) {
            currentTrackIndex = -1;
            return;
        }
        // Repeat-one on completion returns before the play order is consulted, so the same track
        // plays again; a MANUAL press falls through to the normal move.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentTrackIndex)) {
            return;
        }
        // In SHUFFLE mode this may shuffle first, which puts the current track at the front of the
        // new order.
        int[] playOrder = playOrder();
        // Example: order [2,0,1] with current track 0 gives position 2, so track 1 comes next;
        // from track 1 the position becomes 3, past the end. With nothing selected, positionOf
        // gives -1, so position 0 selects the first track in play order.
        int position = positionOf(playOrder, currentTrackIndex) + 1;
        if (position >= count) {
            // The selection is cleared instead of wrapping; the following call then starts again
            // from the first track in play order.
            if (repeatMode == RepeatMode.OFF) {
                currentTrackIndex = -1;
                return;
            }
            position = 0;
        }
        currentTrackIndex = playOrder[position];
    }

    /**
     * Moves the current track back. At the first track it wraps to the last unless repeat is OFF,
     * where it stays on the first. With nothing selected it selects the last track in play order.
     */
    public void previous() {
        int count = tracks.size();
        if (count == 0) {
            currentTrackIndex = -1;
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentTrackIndex);
        // No selection, or an index missing from the order, selects the last track in play order.
        if (position == -1) {
            position = count - 1;
        } else if (position > 0) {
            position--;
        } else if (repeatMode != RepeatMode.OFF) {
            position = count - 1;
        }
        currentTrackIndex = playOrder[position];
    }

    /** Makes a new random play order; the current track comes first and the others follow it. */
    public void shuffle() {
        int[] newOrder = sequence(tracks.size());
        // Fisher-Yates: working back from the end, each position i swaps with a uniformly chosen j
        // from 0 to i, so every permutation is equally likely.
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Example: tracks 0 to 3 shuffled to [3,1,2,0] with current track 2. Track 2 sits at
        // position 2, so the 3 from position 0 moves there and 2 goes first, giving [2,1,3,0].
        int current = positionOf(newOrder, currentTrackIndex);
        // Position 0 needs no swap; -1 (no selection) keeps the random order as it is.
        if (current > 0) {
            newOrder[current] = newOrder[0];
            newOrder[0] = currentTrackIndex;
        }
        order = newOrder;
    }

    /**
     * The order next() and previous() follow: in SHUFFLE mode the shuffled one (shuffling first
     * if the playlist never was), else the track order.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A length that differs from the track count means the stored permutation no longer
            // fits the tracks, so a fresh shuffle replaces it.
            if (order == null || order.length != tracks.size()) {
                shuffle();
            }
            return order;
        }
        // A new array on every call, so callers can never change a stored order through it.
        return sequence(tracks.size());
    }

    /** The last shuffled order, kept while in SEQUENTIAL mode; the track order if none. */
    private int[] shuffledOrder() {
        if (order == null || order.length != tracks.size()) {
            return sequence(tracks.size());
        }
        return order;
    }

    private static int[] sequence(int count) {
        int[] sequential = new int[count];
        for (int i = 0; i < count; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** True when a track type is "playlist" (an M3U file to expand) and its file entry is set. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The arrays are read in parallel; entries past the end of the shorter array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            AudioItem.Type type = AudioItem.Type.fromKey(types[i]);
            // A type key that fromKey does not know gives null and is skipped.
            if (type != null && type.isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the parallel track arrays. Each "playlist" entry is fetched over HTTP
     * and replaced by its M3U entries; addTracks blocks, so the managers run it on their worker
     * thread. build() returns null when the builder was cancelled or a fetch failed.
     */
    public static class PlaylistBuilder {

        /**
         * Used as both the connect timeout and the read timeout of each M3U fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        private enum BuildState {
            PENDING, RUNNING, DONE
        }

        public String id;
        public String name;
        public String author;
        public String artwork;
        public String category;
        public String source;
        public String description;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These fields are volatile because cancel() and the state queries run on a different
         * thread from addTracks(); connection is the fetch that cancel() can disconnect.
         */
        private volatile BuildState buildState = BuildState.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // The context's class name becomes the id and owner, and its simple name the playlist
            // name, so each screen class gets its own id.
            this(context.getClass().getName(), context.getClass().getSimpleName());
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descsResId, int typesResId) {
            Resources resources = context.getResources();
            // Expandable entries stay as they are here; the playlist manager expands them.
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId), resources.getStringArray(descsResId),
                    resources.getStringArray(typesResId), false);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs,
                String[] types) {
            return addTracks(files, titles, descs, types, true);
        }

        private PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs,
                String[] types, boolean expand) {
            // A builder cancelled before it starts adds nothing and stays PENDING.
            if (cancelled) {
                return this;
            }
            buildState = BuildState.RUNNING;
            try {
                // The loop stops at the first cancel or failed expansion; no later entries are
                // added, and a failure makes build() return null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String file = files[i];
                    // Empty file entries are skipped, while titles, descriptions and types are
                    // still read by the same index i, so the parallel arrays stay aligned.
                    if (TextUtils.isEmpty(file)) {
                        continue;
                    }
                    String title = entry(titles, i);
                    String desc = entry(descs, i);
                    AudioItem.Type type = AudioItem.Type.fromKey(entry(types, i));
                    if (type == null) {
                        // With no type or an unknown one, an entry containing "://" becomes a URL
                        // track and anything else an asset track.
                        type = file.contains("://") ? AudioItem.Type.URL : AudioItem.Type.ASSET;
                    }
                    if (expand && type.isExpandable()) {
                        try {
                            tracks.addAll(fetchEntries(file, title, desc));
                        } catch (IOException e) {
                            // An IOException caused by cancel() disconnecting is not logged as a
                            // failure; build() returns null anyway because cancelled is set.
                            if (!cancelled) {
                                Log.w(TAG, "Could not expand " + file, e);
                                failed = true;
                            }
                        }
                    } else {
                        tracks.add(new AudioItem(title, desc, file, type));
                    }
                }
            } finally {
                // DONE is set even when an exception escapes, so isRunning() is false once
                // addTracks() has returned or thrown.
                buildState = BuildState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Callers must handle null.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.source = source;
            playlist.description = description;
            playlist.creationMode = creationMode != null ? creationMode : CreationMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.ownerClassName = ownerClassName;
            playlist.tracks.addAll(tracks);
            // The first track is selected, or -1 when the list is empty.
            playlist.currentTrackIndex = tracks.isEmpty() ? -1 : 0;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // In SHUFFLE mode the order is made now, and shuffle() keeps track 0 first because
                // it is current.
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops addTracks at the next entry, aborting a fetch in progress. */
        public void cancel() {
            cancelled = true;
            // The field is read once into a local, so fetchEntries clearing it between the check
            // and the call cannot cause a NullPointerException.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }

        /** Created, and addTracks has not started yet. */
        public boolean isPending() {
            return buildState == BuildState.PENDING;
        }

        /**
         * GETs an extended M3U file. Each entry becomes a "url" track titled by its #EXTINF line
         * (else the parent's title) and described by the parent entry.
         */
        private List<AudioItem> fetchEntries(String location, String parentTitle,
                String parentDescription) throws IOException {
            URL url = new URL(location);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Published so that cancel() on another thread can disconnect it, which makes the
            // blocked read throw.
            connection = conn;
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Only 200 is accepted; any other code, other 2xx codes included, fails the
                    // whole build.
                    throw new IOException("HTTP " + code + " for " + location);
                }
                List<AudioItem> entries = new ArrayList<>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String title = null;
                    String line;
                    // Checked before each line, so a cancel stops parsing; addTracks then stops
                    // and build() returns null.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        // Strips a Unicode byte order mark, which may start the first line.
                        line = line.replace("\uFEFF", "").trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // Example: "#EXTINF:123,Song" gives the title "Song"; a tag line with
                            // no comma clears the title.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (!line.startsWith("#")) {
                            // Relative entries resolve against the M3U file's own URL; for
                            // example, "b.mp3" in a file under ".../list/" becomes
                            // ".../list/b.mp3".
                            String entryUri = new URL(url, line).toString();
                            entries.add(new AudioItem(
                                    TextUtils.isEmpty(title) ? parentTitle : title,
                                    parentDescription, entryUri, AudioItem.Type.URL));
                            // An #EXTINF title applies only to the next entry.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
                return entries;
            } finally {
                conn.disconnect();
                // Cleared after the disconnect, so a later cancel() finds no connection to close.
                connection = null;
            }
        }

        private static String entry(String[] array, int index) {
            // A short or null array, or a null element, gives "" instead of throwing, so titles,
            // descriptions and types may be shorter than files.
            return array != null && index < array.length && array[index] != null
                    ? array[index] : "";
        }
    }

    /**
     * Saves a playlist with its timestamp as JSON in the app's private files, and reads it back:
     * {"timestamp": ms, "playlist": {"id", "name", ..., "currentTrackIndex", "order": [..],
     * "tracks": [{"title", "description", "uri", "type", "album", "artist", "year"}, ..]}}.
     * The managers may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE, READING, WRITING, DONE, CANCELLED, ERROR
        }

        /**
         * Volatile because the managers may set CANCELLED from another thread while a read or
         * write runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written (ms since the epoch). */
        public long timestamp;

        /**
         * Used only by write(); a loader made without a playlist can only read.
         */
        private final Playlist playlist;
        /**
         * The parsed "playlist" object, set only after a read whose JSON has a timestamp and a
         * tracks array.
         */
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * A missing file throws FileNotFoundException, a failed read IOException; a file that is
         * not a saved playlist leaves hasError() true.
         */
        public void read(Context context, String fileName) throws IOException {
            // A cancelled loader returns here without touching the file.
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                FileInputStream in = context.openFileInput(fileName);
                Reader reader = new InputStreamReader(in, "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int n;
                    // The cancel is checked between chunks of up to 4096 chars; a cancelled read
                    // stops early and returns below without parsing.
                    while (!isCancelled() && (n = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // The state becomes ERROR before the rethrow, unless the loader is cancelled, in
                // which case it stays CANCELLED.
                moveTo(LoaderState.ERROR);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(text.toString());
                JSONObject saved = root.getJSONObject("playlist");
                // Called only so that a file without a tracks array throws here and never sets
                // data.
                saved.getJSONArray("tracks");
                timestamp = root.getLong("timestamp");
                data = saved;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                Log.w(TAG, "Not a saved playlist: " + fileName, e);
                moveTo(LoaderState.ERROR);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            if (!moveTo(LoaderState.WRITING)) {
                return;
            }
            String text;
            try {
                // Set before encoding, so timestamp changes even when the write fails later.
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("timestamp", timestamp);
                root.put("playlist", toJson(playlist));
                text = root.toString();
            } catch (JSONException e) {
                moveTo(LoaderState.ERROR);
                throw new IOException("Could not encode the playlist", e);
            }
            // A cancel that came during encoding means no file is written and the state stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Without MODE_APPEND, any existing file with this name is replaced.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.ERROR);
                throw e;
            }
            // Reaches DONE only if no cancel arrived meanwhile.
            moveTo(LoaderState.DONE);
        }

        /** The playlist read last, or null when nothing usable was read. */
        public Playlist toPlaylist(Context context) {
            if (data == null) {
                return null;
            }
            try {
                // A builder made from the context supplies the defaults, so a saved file without
                // id or name takes the context's class names.
                PlaylistBuilder builder = new PlaylistBuilder(context);
                builder.id = data.optString("id", builder.id);
                builder.name = data.optString("name", builder.name);
                builder.ownerClassName = data.optString("ownerClassName", null);
                builder.author = data.optString("author", null);
                builder.artwork = data.optString("artwork", null);
                builder.category = data.optString("category", null);
                builder.source = data.optString("source", null);
                builder.description = data.optString("description", null);
                builder.creationMode = enumValue(CreationMode.class, data.optString("creationMode"),
                        CreationMode.AUTOMATIC);
                // Tracks go straight into the builder's list, not through addTracks, so no M3U is
                // fetched and every saved entry is kept as it is.
                JSONArray tracks = data.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem.Type type = AudioItem.Type.fromKey(t.optString("type"));
                    AudioItem item = new AudioItem(t.optString("title"), t.optString("description"),
                            t.optString("uri"), type);
                    item.album = t.optString("album");
                    item.artist = t.optString("artist");
                    item.year = t.optString("year");
                    builder.tracks.add(item);
                }

                // build() cannot return null here, since this builder was never cancelled and
                // never ran addTracks.
                Playlist result = builder.build();
                // The modes are set after build(), whose builder stayed SEQUENTIAL, so build() did
                // not shuffle; the saved order below becomes the shuffled order, and without one
                // playOrder() shuffles on first use in SHUFFLE mode.
                result.audioFolder = data.optString("audioFolder", AUDIO_FOLDER);
                result.shuffleMode = enumValue(ShuffleMode.class, data.optString("shuffleMode"),
                        ShuffleMode.SEQUENTIAL);
                result.repeatMode = enumValue(RepeatMode.class, data.optString("repeatMode"),
                        RepeatMode.OFF);
                result.playerState = enumValue(AudioService.PlayerState.class,
                        data.optString("playerState"), AudioService.PlayerState.Stopped);
                // An out-of-range saved index is ignored by setCurrentTrackIndex, which leaves the
                // 0 or -1 chosen by build().
                result.setCurrentTrackIndex(data.optInt("currentTrackIndex", -1));
                JSONArray order = data.optJSONArray("order");
                // An order whose length differs from the track count is dropped.
                if (order != null && order.length() == result.getTrackCount()) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException e) {
                Log.w(TAG, "Could not rebuild the saved playlist", e);
                moveTo(LoaderState.ERROR);
                return null;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value leaves the key out, so null fields are absent from
            // the file and reading falls back to their defaults.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("audioFolder", playlist.audioFolder);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("category", playlist.category);
            json.put("source", playlist.source);
            json.put("description", playlist.description);
            json.put("shuffleMode", name(playlist.shuffleMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("playerState", name(playlist.playerState));
            json.put("creationMode", name(playlist.creationMode));
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("currentTrackIndex", playlist.currentTrackIndex);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject t = new JSONObject();
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("uri", item.uri);
                t.put("type", item.type != null ? item.type.key : null);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("year", item.year);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            try {
                // Enum.valueOf throws IllegalArgumentException for an unknown name, including the
                // "" that optString gives for a missing key, and NullPointerException for null;
                // both give the fallback.
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException | NullPointerException e) {
                return fallback;
            }
        }

        /** Moves to the new state unless cancelled; false when cancelled. */
        private boolean moveTo(LoaderState newState) {
            // CANCELLED is final: once it is set, no later state change takes effect.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }
}
