/*
 * Plays one playlist's tracks through a single reused MediaPlayer on the main thread and reports
 * every change as local broadcasts. Start intents drive handlePlay, pause, stop, previous and
 * next; handlePlay either plays at once or, when it names a playlist the service lacks, stores a
 * pending request and fires the supplied PendingIntent so a manager loads the playlist and hands
 * it back through the static instance. startTrack resets the player, chooses the data source and
 * calls prepareAsync; onPrepared then seeks and starts or pauses, and onCompletion advances the
 * playlist. The preparing, prepared and playWhenPrepared flags and the state are shared by these
 * paths and the audio focus listener, and each state is copied into playlist.playerState.
 */
package com.miritix.felakuti;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the actions below and bound
 * (action START) through a LocalServiceBinder. State changes go out as local broadcasts.
 *
 * A track plays from, in this order: the bundled asset (assets/audioFolder/uri) for asset tracks,
 * the downloaded file when the audio cache has one for the track's uri, else the uri itself
 * (streaming).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";

    private static final String ACTION_ROOT = "com.miritix.felakuti.audio.action.";
    /**
     * onStartCommand takes no action for START; it names the bind intent only.
     */
    static final String ACTION_START = ACTION_ROOT + "START";
    static final String ACTION_PLAY = ACTION_ROOT + "PLAY";
    static final String ACTION_PAUSE = ACTION_ROOT + "PAUSE";
    static final String ACTION_STOP = ACTION_ROOT + "STOP";
    static final String ACTION_PREVIOUS = ACTION_ROOT + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_ROOT + "NEXT";

    private static final String EXTRA_ROOT = "com.miritix.felakuti.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_ROOT + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_ROOT + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_ROOT + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_ROOT + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_ROOT + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_ROOT + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_ROOT + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_ROOT + "ERROR_MESSAGE";

    private static final String BROADCAST_ROOT = "com.miritix.felakuti.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_ROOT + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_ROOT + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_ROOT + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_ROOT + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

    /**
     * Volume for both channels while another app may sound over this one; full volume 1f returns
     * on focus gain or resume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    // The running instance, for the playlist managers' static calls. Main thread only.
    private static AudioService instance;

    /** Position in ms at which the next prepared track starts; used once, then back to 0. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * preparing means prepareAsync is running for the current track; prepared means position,
     * duration, start and pause are allowed; playWhenPrepared decides whether onPrepared starts
     * the track or leaves it paused.
     */
    private boolean preparing;
    private boolean prepared;
    private boolean playWhenPrepared;
    /**
     * Set only by setDataSource when neither an asset nor a cached file supplies the track.
     */
    private boolean streaming;
    private boolean hasAudioFocus;
    // Resume when audio focus comes back after a transient loss. User actions clear it.
    private boolean autoResume;
    /**
     * Ordinal of a PlayerType, taken from start or bind intents and sent with every state
     * broadcast.
     */
    private int playerType = PlayerType.STREAM.ordinal();

    // A play request for a playlist the service does not hold yet, kept until a manager loads it
    private String pendingPlaylistId;
    /**
     * -1 means the request named no track index.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    // The audio cache, asked for the file of a downloaded track
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Only a LocalServiceBinder holding an AudioCacheService is accepted; until it connects, or
     * after it disconnects, non-asset tracks stream instead of playing their downloads.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocalServiceBinder) {
                Object service = ((LocalServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            hasAudioFocus = true;
                            // The volume is only touched on a prepared player; after a duck this
                            // brings it back to full.
                            if (player != null && prepared) {
                                player.setVolume(1f, 1f);
                            }
                            // Only a pause made by a transient loss is undone; any user action in
                            // between has cleared autoResume.
                            if (autoResume && state == PlayerState.Paused) {
                                autoResume = false;
                                resume();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Only a playing track is paused and marked for resumption; a track
                            // still preparing keeps going.
                            if (state == PlayerState.Playing) {
                                pause();
                                autoResume = true;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (player != null && prepared) {
                                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // A permanent loss also pauses a track that is still preparing, so it
                            // stays paused once prepared, and nothing resumes it automatically.
                            hasAudioFocus = false;
                            autoResume = false;
                            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                                pause();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    // Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static deliverPlaylist; onDestroy clears it only if it still points at
        // this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // cacheBound records whether the bind succeeded, so onDestroy unbinds only in that case.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // A bind intent may set the player type; without the extra the current value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START, unknown actions and null intents fall through; START_NOT_STICKY keeps the system
        // from recreating the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Each user action clears autoResume so a later focus gain cannot restart playback the
            // user changed.
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            autoResume = false;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            autoResume = false;
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            autoResume = false;
            next();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        preparing = false;
        prepared = false;
        // Focus is given up only if held, and the cache is unbound only if binding succeeded.
        abandonAudioFocus();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    // Playlist managers

    /** Called by a playlist manager (on its worker thread) after it has read a saved playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called by a playlist manager (on its worker thread) after it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Both entry points funnel here because service state is touched only on the main thread; a
     * playlist that arrives while no service instance exists is dropped.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.onPlaylistArrived(playlist);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    /** Plays the pending request once the playlist it names has arrived. */
    private void onPlaylistArrived(Playlist arrived) {
        // The id must match the pending request, so a playlist loaded for a request that a newer
        // one replaced is ignored.
        if (arrived == null || pendingPlaylistId == null || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        // The request is copied out and cleared before playing, so a second arrival of the same
        // playlist cannot start it again.
        int trackIndex = pendingTrackIndex;
        String title = pendingTitle;
        clearPendingRequest();
        playlist = arrived;
        play(trackIndex, title);
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    // Accessors used by the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; a track that is playing goes on until the next play request. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state at once, as setState gives it on every later
            // change.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    /** Position in ms; 0 for a track that is not prepared (e.g. stopped), -1 with no track. */
    public int getCurrentPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return currentItem != null ? 0 : -1;
    }

    /** Duration in ms of the prepared track, else -1. */
    public int getDuration() {
        if (player != null && prepared) {
            return player.getDuration();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track plays from the network rather than an asset or a file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** True when a track is prepared, i.e. it has a duration and a position. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track's title, or "" when there is no track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track last started, or null when none has been. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Seeks the prepared track; before it is prepared the position is kept for its start. */
    public void seekTo(int position) {
        // Example: seekTo(30000) before onPrepared stores 30000, which onPrepared applies once and
        // then resets to 0.
        if (player != null && prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            startPosition = position;
        }
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    // Actions

    private void handlePlay(Intent intent) {
        // The player type extra is optional; a missing track index gives -1, which resolveIndex
        // turns into 0 unless the title finds a track.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A request naming a playlist the service does not hold waits for the manager to load it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Without a load intent the request is dropped, since nothing could ever deliver its
            // playlist.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                Log.w(TAG, "No playlist " + playlistId + " and no way to load it");
                return;
            }
            // The pending fields are filled before send so the delivery finds them; a cancelled
            // intent clears them again.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingTitle = title;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Playlist load intent cancelled", e);
                clearPendingRequest();
            }
            return;
        }

        // A newer request replaces one still waiting for its playlist.
        clearPendingRequest();
        play(trackIndex, title);
    }

    /**
     * Plays track trackIndex of the playlist (the track titled title if the index no longer points
     * at it). The current track is resumed if paused, and left alone if playing or preparing.
     */
    private void play(int trackIndex, String title) {
        // A missing or empty playlist makes the request do nothing.
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }

        int index = resolveIndex(trackIndex, title);
        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentTrackIndex(index);

        // For the same uri and title while not stopped, a prepared track is only resumed or its
        // state re-sent, and a preparing one is set to play; in every other case the track starts
        // over.
        if (currentItem != null && state != PlayerState.Stopped && item.isSameTrack(currentItem)) {
            if (prepared) {
                if (state == PlayerState.Paused) {
                    resume();
                } else {
                    broadcastState();
                }
                return;
            }
            if (preparing) {
                // A pause during preparation cleared playWhenPrepared; setting it back makes
                // onPrepared start playback.
                playWhenPrepared = true;
                setState(PlayerState.Preparing);
                return;
            }
        }

        startTrack(item, index);
    }

    private int resolveIndex(int trackIndex, String title) {
        // The title wins over a stale index. Example: index 2 with title "B", where track 2 is "C"
        // and track 0 is "B", gives 0; with no title match a valid index is kept, else 0.
        if (title != null && title.length() > 0) {
            AudioItem atIndex = playlist.isValidIndex(trackIndex) ? playlist.getTrack(trackIndex) : null;
            if (atIndex == null || !title.equals(atIndex.title)) {
                int count = playlist.getTrackCount();
                for (int i = 0; i < count; i++) {
                    AudioItem track = playlist.getTrack(i);
                    if (track != null && title.equals(track.title)) {
                        return i;
                    }
                }
            }
        }
        return playlist.isValidIndex(trackIndex) ? trackIndex : 0;
    }

    private void startTrack(AudioItem item, int index) {
        MediaPlayer mediaPlayer = getPlayer();
        // reset returns a reused player to its idle state so a new data source can be set.
        mediaPlayer.reset();
        preparing = false;
        prepared = false;
        playWhenPrepared = true;
        currentItem = item;
        nowPlayingText = textOf(item);
        streaming = false;

        requestAudioFocus();
        // The state is set without sending, so receivers get the track and text broadcasts before
        // the single state broadcast.
        setState(PlayerState.Preparing, false);

        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        if (playlist != null && playlist.id != null) {
            trackChanged.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textChanged);
        broadcastState();

        try {
            setDataSource(mediaPlayer, item);
            // preparing is set only after the source is accepted, so if setting it throws, the
            // flag stays false.
            preparing = true;
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + item.uri, e);
            fail();
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // A null or empty audioFolder falls back to Playlist.AUDIO_FOLDER; the asset path is
            // folder + "/" + uri.
            String folder = playlist != null && playlist.audioFolder != null && playlist.audioFolder.length() > 0
                    ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
            AssetFileDescriptor afd = getAssets().openFd(folder + "/" + item.uri);
            try {
                // The AssetFileDescriptor overload exists from Android N; earlier versions take
                // the descriptor with offset and length, since an asset lies inside the package
                // file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaPlayer.setDataSource(afd);
                } else {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                // The descriptor is closed whether or not setDataSource succeeded.
                afd.close();
            }
            return;
        }

        String cachedPath = getCachedPath(item);
        if (cachedPath != null) {
            mediaPlayer.setDataSource(cachedPath);
            return;
        }

        // With no asset and no cached file the uri itself is streamed, and isStreaming then
        // reports true.
        streaming = true;
        mediaPlayer.setDataSource(item.uri);
    }

    /** The file of a downloaded track, or null when the cache has none on disk. */
    private String getCachedPath(AudioItem item) {
        AudioCacheService cache = cacheService;
        // Live streams are never read from the cache; the uri must be known to the cache, marked
        // downloaded and present as a regular file, and any other case returns null so the track
        // streams.
        if (cache == null || item.uri == null || (item.type != null && item.type.isLiveStream())) {
            return null;
        }
        if (!cache.isCached(item.uri)) {
            return null;
        }
        CacheItem cacheItem = cache.getCacheItem(item.uri);
        if (cacheItem == null || !cacheItem.downloaded) {
            return null;
        }
        String path = cache.getCachedPath(item.uri);
        if (path == null || path.length() == 0 || !new File(path).isFile()) {
            return null;
        }
        return path;
    }

    private void resume() {
        // Only a prepared, paused track resumes; the volume goes back to full in case it was
        // ducked.
        if (player == null || !prepared || state != PlayerState.Paused) {
            return;
        }
        requestAudioFocus();
        player.setVolume(1f, 1f);
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        // Pausing while preparing only records the wish, and onPrepared then leaves the track
        // Paused; a stopped or paused track is left alone.
        if (state == PlayerState.Playing && player != null && prepared) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // The track stays paused once it is prepared.
            playWhenPrepared = false;
            setState(PlayerState.Paused);
        }
    }

    /** Stops the track; a new play starts it again from the beginning. */
    private void stop() {
        // stopSelf ends the started service; Android keeps it alive while a client is still bound.
        stopPlayback();
        stopSelf();
    }

    private void stopPlayback() {
        if (player != null) {
            // The player is reset, not released, so it can be reused; currentItem stays set, so
            // getCurrentPosition then returns 0 rather than -1.
            player.reset();
        }
        preparing = false;
        prepared = false;
        playWhenPrepared = false;
        startPosition = 0;
        abandonAudioFocus();
        setState(PlayerState.Stopped);
        // Receivers get position 0 so their progress returns to the start.
        broadcastPosition(0);
    }

    private void next() {
        if (playlist == null) {
            return;
        }
        // Playlist.next moves the current index; the service only reads it back in
        // playCurrentIndex.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playCurrentIndex();
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        playlist.previous();
        playCurrentIndex();
    }

    /** Starts the playlist's current track; stops when the playlist has run off its end. */
    private void playCurrentIndex() {
        // An invalid index, such as one past the end, stops the service instead of playing.
        int index = playlist.getCurrentTrackIndex();
        AudioItem item = playlist.isValidIndex(index) ? playlist.getTrack(index) : null;
        if (item == null) {
            stop();
            return;
        }
        startTrack(item, index);
    }

    // MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (!preparing) {
            // A track stopped or replaced while it was preparing
            return;
        }
        // preparing is cleared before any seek or start so the player counts as prepared from here
        // on.
        preparing = false;
        prepared = true;
        // A stored position is applied once to this track and reset so the next track begins at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        // playWhenPrepared is false only when a pause or focus loss arrived during preparation.
        if (playWhenPrepared) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Repeat and shuffle rules live in Playlist.next; an index off the end means stop.
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        playCurrentIndex();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Handled here, so no completion follows.
        return true;
    }

    /** Stops after a track could not be played and reports it. */
    private void fail() {
        // The title is read before stopPlayback; an empty title gives the generic message.
        String title = nowPlayingText;
        stopPlayback();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, title.length() > 0
                ? "Unable to play " + title : "Unable to play the track");
        broadcast(error);
    }

    // Support

    private MediaPlayer getPlayer() {
        // The player is created once, on first use, and reused for every track; only onDestroy
        // releases it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // The partial wake lock keeps the CPU awake during playback and is asked for only when
            // the app holds WAKE_LOCK, which setWakeMode needs.
            if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED) {
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            }
        }
        return player;
    }

    private static String textOf(AudioItem item) {
        // An untitled track shows its uri instead.
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        // Focus is requested only when not already held, and the grant is stored so
        // abandonAudioFocus gives it up only if granted; a denied request does not stop playback
        // from starting.
        if (hasAudioFocus || audioManager == null) {
            return;
        }
        hasAudioFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (hasAudioFocus && audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        // Cleared even without an AudioManager so the next request asks again.
        hasAudioFocus = false;
    }

    private void setState(PlayerState newState) {
        setState(newState, true);
    }

    private void setState(PlayerState newState, boolean send) {
        // Every state change is copied into the playlist, and sent as a broadcast unless send is
        // false.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (send) {
            broadcastState();
        }
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
