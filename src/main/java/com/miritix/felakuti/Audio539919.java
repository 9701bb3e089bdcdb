/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and mirrors their state in a seek bar, time
 * labels, play/pause buttons and shuffle/repeat indicators. onStart binds both services and
 * registers the local broadcast receivers, and onStop unbinds and unregisters them, so the service
 * fields are only dependable between those two callbacks. The playlist is built straight from
 * resource arrays, or comes from Audio539919_PlaylistManager, which loads, expands and saves it in
 * the background and answers through PlaylistManagerReceiver. Shuffle and repeat modes live in
 * shared preferences and are pushed into both the local playlist and the service's playlist. Track
 * context-menu actions set system sounds after permission prompts, share text, manage cached
 * downloads and open a track-info dialog filled by background lookup tasks.
 */
package com.miritix.felakuti;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons and as the TrackListAdapter's row-click
 * and context-menu listener, so the adapter hands list indexes straight to playTrack and to the
 * context-menu code.
 */
public class Audio539919 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a lookup: onPrepareDialog reads trackInfoItem
     * and launches the matching lookup task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the values 1 to 3 that setSoundWithPermission uses as permission request codes.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * File name for getPrefs, which holds the shuffle and repeat modes; the list scroll position
     * goes to getPreferences instead, a separate per-activity file.
     */
    private static final String PREFERENCES_NAME = "com.miritix.felakuti.AudioActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must match in
     * both places or the value restores as its default.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String CURRENT_STATUS = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDEABLE = "PlaylistIsExpandable";

    private static boolean defaultEnabled = true;
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means the fallback label has not been resolved yet; onCreate fills it, and the share code
     * passes it to ResourceHelper.getDisplayName when no track text can be built.
     */
    int shareFallbackResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist currentPlaylist;
    private AudioCacheApi cacheApi;
    /**
     * Context-menu group (1 to 3) kept across the write-settings and storage-permission prompts;
     * -1 means nothing is waiting.
     */
    private int pendingType = -1;
    /**
     * List index that goes with pendingType; both are reset to -1 together whenever a request
     * finishes or the user declines.
     */
    private int pendingPosition = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for enabled controls; applyToolbarColors replaces it with a theme or toolbar
     * color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while off, derived from activeColor in
     * applyToolbarColors.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart and playTrack do not issue a second
     * bind while one is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * The four menu switches below decide which context-menu entries are added and whether a
     * chosen entry still acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Keeps the refresh menu item only for playlists with expandable tracks; saved in the Bundle
     * so a restore keeps the same menu.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Visibility the next blinker tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread where the
     * dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared in onCreate; when set, the first track starts once both the playlist and the service
     * are ready.
     */
    private boolean playFirstOnLoad;
    private int lastRotation = -1;
    /**
     * True when the resource arrays hold tracks the playlist manager must expand; it selects the
     * load, expand and save paths.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the launch intent; -1 means none, and it is reset to -1 once it has
     * been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Playlist manager support
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache manager support
    private boolean cacheBound;
    /**
     * Set only while bound; the download actions fall back to starting AudioCacheService with an
     * intent when it is null.
     */
    private AudioCacheService cacheService;

    // Audio service support
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reference obtained through the local binder; most methods check it for null since it is only
     * set after the asynchronous bind.
     */
    private AudioService audioService;

    // Ringtone support
    private SetRingtoneReceiver ringtoneReceiver;

    /*
     * Load the content ad after a delayed ad load
     */

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Fills the same content-ad container that onCreate loads into.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Model of service connection for audio
     */

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread after bindService from onStart or playTrack succeeds, and brings
        // the UI and the service's playlist in line with this screen.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get local service binder
            LocalServiceBinder serviceBinder = (LocalServiceBinder) service;

            // Get audio service
            audioService = (AudioService) serviceBinder.serviceReference.get();

            // Update flags
            serviceBound = true;

            // Update playback UI
            updatePlaybackUi();

            // A paused service playing this playlist makes the time label blink, just as a Paused
            // state broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If we have a current playlist, then set it in the audio service
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with nothing to play adopts this screen's playlist, starting from
                // position 0 and without auto-resume.
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // For the same playlist the service's own instance replaces the local one, so
                    // the current index and player state shown match what is playing; a different
                    // playlist in the service is left alone.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                }

                // An explicit launch track wins over playFirstOnLoad; both are cleared so the
                // track starts only once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Make sure correct shuffle and repeat modes are set
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
       }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Update tracking variables
            serviceBound = false;
        }
    };

    /*
     * Model of service connection for cached audio
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Switches the cache service to the shared cache file, hands it this activity's own cache
        // file name, then starts a background pass over the cache records.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio cache service, get the local service binder
            LocalServiceBinder serviceBinder = (LocalServiceBinder) service;

            // Get the audio cache service
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            // Update tracking variable
            cacheBound = true;

            // Set the audio cache files
            cacheService.switchCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio539919_cache.dat");

            // Bring the cache records in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio539919.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Update tracking variables
            cacheBound = false;
            cacheApi = null;
        }
    };

    /*
     * Model of blinker
     */

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label, and blinkVisible holds the visibility the next tick
            // applies. stopBlink forces the label back to visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Model of progress updater
     */

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time label once and re-posts itself every second while the
        // service is playing; it stops on its own when the service stops playing, when
        // audioService is null, or when onStop nulls seekBar.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means no position is known, so the label shows 0:00
            // instead of a formatted time.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setTimeCurrent(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Reads the saved mode, defaulting to SEQUENTIAL; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences savedData = getPrefs();
        return savedData != null
                ? Playlist.ShuffleMode.valueOf(savedData.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The saved preference wins: because getString supplies SEQUENTIAL when nothing is stored, the
     * playlist, service and SEQUENTIAL fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Reads the saved repeat mode with OFF as default; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences savedData = getPrefs();
        return savedData != null
                ? Playlist.RepeatMode.valueOf(savedData.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same order as getShuffleMode: the preference, defaulting to OFF, is returned whenever
     * getPrefs is non-null, and the playlist, service and OFF fallbacks cover only a null
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Back from the system write-settings screen; resultCode is ignored and the permission is
     * checked again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With the permission granted, the remembered choice continues to the
                // storage-permission step; without it the pending choice is dropped.
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code (BUTTON_POSITIVE
     * or otherwise); dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String info,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(info).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only while playing this screen's playlist; otherwise play is shown, even if the
     * service is playing another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = false;

        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                showingPause = true;
            }
        }

        // Lazy lookups cover calls made before onCreate has wired the buttons or after the views
        // were replaced.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // The list scroll position is written on every pause so onCreate and refreshAdapter can
        // restore it.
        super.onPause();

        // Save list position
        saveListPosition();

        // Reset custom non configuration instance retention flag
        retainingInstance = false;
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist matches them;
     * the transport buttons, seek bar and service broadcasts all act on the service only in that
     * case.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;

        if (audioService != null && currentPlaylist != null) {
            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                playingCurrentPlaylist = true;
            }
        }

        return playingCurrentPlaylist;
    }

    /**
     * True for a non-null URL that differs from the last one whose stream lookup failed; null
     * gives false. For example, with lastBadHtml holding "u1", isNewHtml("u1") is false, so the
     * info dialog shows with empty stats instead of asking again.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retention is in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        // Tears down everything onStart set up, so the services and receivers never outlive the
        // visible activity.
        super.onStop();

        // Save the playlist if we need to and it hasn't been saved recently
        if (playlistExpandable && !Audio539919_PlaylistManager.wasSavedRecently(this)) {
            savePlaylist();
        }

        // Make sure cache sync is shut down
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the worker; onPostExecute then returns early for a
            // cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, also while the binding is still pending
        if (serviceBound || serviceBinding) {
            // Unbinding while the bind is still pending also withdraws that request, so both flags
            // are reset.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Disconnect from broadcasts from the audio service
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect from broadcasts from the set ringtone service
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release player parts
        trackTitleView = null;
        seekBar = null;

        // Stop animating refresh item
        stopRefreshProgress();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if we are not bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.felakuti.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.miritix.felakuti.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop; its connection then
        // reruns the cache sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Connect to broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.felakuti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.felakuti.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.felakuti.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.felakuti.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Connect to broadcasts from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.felakuti.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's results so that loads and expansions started from
        // onCreate, onRestart or the refresh item update this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this shows the idle state;
        // onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    /*
     * Clean up when the activity is destroyed
     */

    @Override
    public void onDestroy() {
        // Kill track info loading thread
        if (infoLoadTask != null) {
            // Stops any pending track-info lookup and forgets the item it was for before the
            // activity goes away.
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;

        // Clear fields
        audioService = null;

        // Be nice and call super
        super.onDestroy();
    }

    /*
     * Create the activity
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call super first
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539919_activity_title);

        // The stub is replaced by the music controls; NO_ID as inflated id leaves the inflated
        // root with the id from its own layout, which onToolbarSwatchReady looks up.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Set up play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Set up next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Set up repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet resolved.
        if (shareFallbackResId == -1) {
            // Resolved once; the value is used only when a share text cannot be built from track
            // data.
            shareFallbackResId = ResourceHelper.getLabelResId(this);
        }

        // Pull out our saved state, if any
        boolean showTrackInfo = false;
        // Restores the track-info and refresh state; the text fields stay null on a fresh start
        // and onPrepareDialog treats null like empty.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A saved lookup item means a lookup was in flight at save time, which counts as
            // showing track info for the load decision below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // 0 when the dialog was not showing at save time, since only that branch of
            // onSaveInstanceState writes the key.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(CURRENT_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDEABLE);
        }

        // See if we've been launched with a track to play
        Intent intent = getIntent();
        if (intent != null) {
            // See if we've been told to auto play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Read whether we were started from a notification
            intent.getBooleanExtra("fromNotification", false);
        }

        // Assume we don't want to start playing a track when our audio service connects
        playFirstOnLoad = false;

        // Initialize playlist
        if (!Audio539919_PlaylistManager.hasPlaylist(this)) {
            // Playlist has no tracks yet
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio539919_track_types,
                    R.array.Audio539919_track_files);
            if (playlistExpandable) {
                // There are internal tracks
                needRefreshAction = true;
                // Chooses the maximum age for the load request: a plain launch passes
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms), while any restore involving the info
                // dialog passes 0.
                startLoadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // No internal tracks, just use the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as expandPlaylist uses, so both builds name the same playlist.
                builder.id = "Audio539919/playlist_0";

                builder = builder.fromResources(this, R.array.Audio539919_track_files,
                        R.array.Audio539919_track_titles,
                        R.array.Audio539919_track_descriptions,
                        R.array.Audio539919_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // The modes come from preferences, so a freshly built playlist keeps the user's
                // last shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();

                // Refresh adapter
                refreshAdapter();
            }
        } else {
            // On a restore the expandable flag and refresh action come from the Bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio539919_track_types,
                        R.array.Audio539919_track_files);
                if (playlistExpandable) {
                    // There are internal tracks
                    needRefreshAction = true;
                }
            }
            // Takes the manager's in-memory playlist, which may still be null while a load or
            // expansion runs.
            currentPlaylist = Audio539919_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();

            // The spinner shows until the manager's broadcast arrives and PlaylistManagerReceiver
            // handles it.
            if (Audio539919_PlaylistManager.isLoadingOrExpanding(this)) {
                // No playlist has been loaded, but we are loading one
                startRefreshProgress();
            }
        }

        // We need to receive the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // See if we need to set up ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize last rotation variable
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is stored only while a lookup is pending; onCreate reads its presence as
        // a request to show track info.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // not written and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDEABLE, playlistExpandable);
        outState.putString(CURRENT_STATUS, statusText);
    }

    /*
     * Handle a click on one of our static controls
     */

    @Override
    public void onClick(View v) {
        // Dispatches on view id; prev and next move the service only when it plays this playlist,
        // otherwise they just move the local selection.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Hands the service this screen's playlist and asks it to play the playlist's current
            // index, or 0 without a playlist; an index of -1 from the playlist is sent as it is.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentTrackIndex();
                    }
                    playIntent.putExtra("com.miritix.felakuti.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.miritix.felakuti.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // With the service on another playlist nothing plays; only the local current track
            // moves and the list is redrawn.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getActionPrevious(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getActionNext(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                button.setColorFilter(color);
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is already set; SEQUENTIAL and any
     * other mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, invalidates
     * the menu so onPrepareOptionsMenu rechecks the radio items, and stores the mode with a
     * synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        invalidateOptionsMenu();

        // Save playlist repeat mode
        SharedPreferences savedData = getPrefs();
        if (savedData != null) {
            SharedPreferences.Editor savedDataEditor = savedData.edit();
            if (savedDataEditor != null) {
                savedDataEditor.putString("REPEAT_MODE", repeatMode.name());
                savedDataEditor.commit();
            }
        }

        // Show message, if supplied
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists; SHUFFLE reorders the local playlist and reorders the
     * service's playlist only when hasSameOrder says it differs from the local one. Going back to
     * SEQUENTIAL changes only the mode and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        invalidateOptionsMenu();

        // Save playlist shuffle mode
        SharedPreferences savedData = getPrefs();
        if (savedData != null) {
            SharedPreferences.Editor savedDataEditor = savedData.edit();
            if (savedDataEditor != null) {
                savedDataEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                savedDataEditor.commit();
            }
        }

        // Show message, if supplied
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace its text instead of queuing several
     * messages; null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }

        toast.setText(message);
        toast.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The repeat entries count as handled only when a playlist exists; without one they go
            // on to super.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The shuffle entries never set handled, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Builds the share text from the service's now-playing title plus a shareable track
            // URI, else from the local current track, else from the fallback label. For example, a
            // prepared service showing the no_track text with an unshareable URI leaves nowPlaying
            // empty, so the fallback label is used.
            case R.id.share:
                handled = true;
                String nowPlaying = "";
                AudioItem track;
                String trackFile;
                // A prepared service takes priority whichever playlist it is playing.
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    track = audioService.getCurrentItem();
                    if (track != null && track.isUriShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        trackFile = track.uri;
                        nowPlaying += trackFile;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentTrackIndex() != -1) {
                    track = currentPlaylist.getCurrentTrack();
                    nowPlaying = nowPlayingText(track);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getDisplayName(this, shareFallbackResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item for the active modes; any shuffle mode other than SEQUENTIAL checks
     * the on item, and any repeat mode outside the three handled ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = null;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        subItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subItem = null;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Be sure to call the superclass implementation
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a PendingIntent that starts AudioService playing one track, with a second
     * PendingIntent inside it that asks the playlist manager to load this screen's playlist file.
     */
    private PendingIntent getPlayTrackIntent(int trackNumber, Playlist playlist, String title) {
        // Each PendingIntent takes its own request code from RequestIds, because PendingIntents
        // with equal intents and codes are merged and extras alone do not tell them apart.
        int id = RequestIds.next();
        Intent playIntent = new Intent("com.miritix.felakuti.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.miritix.felakuti.extra.TRACK_INDEX", trackNumber);
        playIntent.putExtra("com.miritix.felakuti.extra.PLAYER_TYPE", 0);

        if (playlist != null) {
            playIntent.putExtra("com.miritix.felakuti.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.miritix.felakuti.extra.PLAYLIST_MANAGER_PREFIX",
                Audio539919_PlaylistManager.getPrefsName());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.miritix.felakuti.extra.TITLE", title);
        }

        Intent intent = Audio539919_PlaylistManager.createLoadIntent(this, "Audio539919_playlist.json");
        playIntent.putExtra("com.miritix.felakuti.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestIds.next(), intent, 0));
        return PendingIntent.getService(this, id, playIntent, 0);
    }

    /**
     * The local index is set first so the playlist handed to the service already points at the
     * chosen track; nothing else happens without an adapter item or a connected service.
     */
    private void playTrack(int trackNumber) {
        Intent playIntent = null;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentTrackIndex(trackNumber);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getTrack(trackNumber) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                playIntent = new Intent(audioService.getActionPlay(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.miritix.felakuti.extra.TRACK_INDEX", trackNumber);
                startService(playIntent);
                // Clearing the view reference makes updatePlaybackUi treat the title as stale and
                // write the service's now-playing text.
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind; the connection
                // callback then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Support methods

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and, if the service is ready, starts any pending launch track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio539919));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        // A pending track starts only when the service is stopped, or is paused on a different
        // playlist. For example, a service paused on this same playlist is not restarted, yet
        // autoPlayTrack is still reset to -1.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && (!isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && (!isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching playFirstOnLoad.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Every caller of getPrefs uses the one named file, so the modes are shared by every instance
     * of this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Reads from the activity's own preferences file, not getPrefs; 0 scrolls to the top when
        // nothing has been saved.
        SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
        if (savedData != null) {
            int listIndex = savedData.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as on an empty list, is stored
            // as 0.
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listTop == RecyclerView.NO_POSITION) {
                listTop = 0;
            }

            // Save scroll position
            SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
            if (savedData != null) {
                SharedPreferences.Editor savedDataEditor = savedData.edit();
                if (savedDataEditor != null) {
                    savedDataEditor.putInt("listIndex", listTop);
                    if (currentPlaylist != null) {
                        // The local playlist's player state and current index are stored alongside
                        // the scroll position in the same commit.
                        savedDataEditor.putString("playerState", currentPlaylist.playerState.name());
                        savedDataEditor.putInt("currentTrack", currentPlaylist.getCurrentTrackIndex());
                    }
                    savedDataEditor.commit();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are non-empty, then appends a
     * shareable URI; without a title only the URI is used. For example, title "Song", empty album,
     * artist "Ann" and year "1999" give "Song (Ann, 1999)". The result is always passed through
     * the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackName = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean includeAlbum = (album != null && album.length() > 0);
                boolean includeArtist = (artist != null && artist.length() > 0);
                boolean includeYear = (year != null && year.length() > 0);

                if (includeAlbum || includeArtist || includeYear) {
                    trackName += " (";
                    if (includeAlbum) {
                        trackName += album;
                        if (includeArtist) {
                            trackName += ", " + artist;
                        }
                        if (includeYear) {
                            trackName += ", " + year;
                        }
                    } else if (includeArtist) {
                        trackName += artist;
                        if (includeYear) {
                            trackName += ", " + year;
                        }
                    } else if (includeYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }

                if (item.isUriShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String trackFilename = item.uri;
                if (trackFilename != null && trackFilename.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Looks the seek bar up afresh on every call, because onStop nulls it; without the control
     * layout nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null
                && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // The seek bar's range is the track duration, so progress values are in the same
                // units as getCurrentPosition.
                seekBar.setMax(duration);
                // The title is replaced only when the view reference was reset, no title is
                // recorded, or it still shows the no_track text, so a newer broadcast title is not
                // overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTime = "0:00";
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setTimeCurrent(currentTime);

                String totalTime = "0:00";
                duration = audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormat.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTimeTotal(totalTime);

                // The progress loop restarts only while playing; progressUpdater ends the loop
                // once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed on each call; a user drag seeks the service only while it
            // plays this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlink() {
        // Forces the label visible after stopping, since the blinker may have left it hidden;
        // nothing happens before the label has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is what onSaveInstanceState stores and what the no_track comparisons check.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /*
     * Sets the selected track as ringtone, notification or alarm sound
     */

    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem = null;
            if (currentPlaylist.isValidIndex(position)) {
                audioItem = currentPlaylist.getTrack(position);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    // This is reached only when hasPhoneService() is true or the sound is not a
                    // ringtone.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.miritix.felakuti.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.miritix.felakuti.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.audioFolder);
                    setRingtoneIntent.putExtra("com.miritix.felakuti.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no menu item yet, only startProgressWhenReady is set, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            // Replaces the refresh item's icon with the progress layout until stopRefreshProgress
            // clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also clears the pending flag, so a menu built later does not restart the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A baseColor of -1 takes the active color from the toolbar theme, and if no theme is set
     * activeColor keeps its previous value; the inactive color is then derived from it.
     */
    private void applyToolbarColors(int baseColor) {
        if (baseColor == -1) {
            int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                baseColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, theme));
                activeColor = baseColor;
            }
        } else {
            activeColor = baseColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), activeColor);
        }

        // Transport buttons and time labels get the active color; the shuffle and repeat
        // indicators start inactive until updateShuffleIcon or updateRepeatIcon recolors them.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; a missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which checks it against the
     * adapter.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the list index;
     * onContextItemSelected reads both back. The ringtone entry appears only when hasPhoneService()
     * is true. Groups 1 to 3 also serve as permission request codes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int listIndex) {
        if (currentPlaylist == null || (!currentPlaylist.isValidIndex(listIndex))) {
            return;
        }

        AudioItem audioItem = currentPlaylist.getTrack(listIndex);

        // The track-info entry is offered only when the row resolves to an item.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6,
                    listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }

        // Download entries appear only for downloadable tracks that are not live streams;
        // onContextItemSelected matches them by the same group ids.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            contextMenu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            contextMenu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
        }

        // The row the service is on: play (14) while paused, pause (16) while playing, stop, rewind
        if (isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(listIndex) && !audioService.isStopped()) {
            boolean paused = audioService.isPaused();
            contextMenu.add(paused ? 14 : 16, listIndex, 0, paused ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause);
            contextMenu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * The item id holds the list index and the group id holds the action chosen in
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        int listIndex = item.getItemId();
        // Items without an index, which do not come from the track menu, go straight to super.
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings permission; setSoundWithPermission then
            // checks storage permission before setting the sound.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, listIndex);
                    } else {
                        requestWriteSettings(1, listIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, listIndex);
                    }  else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                break;
            // Shares the text built by nowPlayingText, falling back to the label text when that
            // comes out empty.
            case 4:
                if (shareMenuEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getTrack(listIndex);
                        if (audioItem != null) {
                            String shareText = nowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceHelper.getDisplayName(this, shareFallbackResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getTrack(listIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Queues a download with a PendingIntent that starts playback when it finishes,
            // through the bound cache service if there is one, otherwise by starting the service
            // with the same data.
            case 11: {
                /* Download and play */
                if (currentPlaylist == null) {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getTrack(listIndex);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        PendingIntent playPendingIntent = getPlayTrackIntent(listIndex,
                                currentPlaylist, audioItem.title);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadTrackIntent = new Intent("com.miritix.felakuti.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadTrackIntent.putExtra("com.miritix.felakuti.extra.FROM_URI",
                                        audioItem.uri);
                                downloadTrackIntent.putExtra("com.miritix.felakuti.extra.AUTOPLAY", true);
                                downloadTrackIntent.putExtra("com.miritix.felakuti.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadTrackIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                /* Download only */
                if (currentPlaylist == null) {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getTrack(listIndex);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithDefaults(audioItem.uri);
                        } else {
                            Intent downloadTrackIntent = new Intent("com.miritix.felakuti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadTrackIntent.putExtra("com.miritix.felakuti.extra.FROM_URI", audioItem.uri);
                            downloadTrackIntent.putExtra("com.miritix.felakuti.extra.AUTOPLAY", false);
                            startService(downloadTrackIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only through a bound cache service; without one nothing is sent.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getTrack(listIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both group ids play the row's track.
            case 14:
            case 15:
                playTrack(listIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the service's current track on this playlist.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentTrack = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(listIndex)) {
                            isCurrentTrack = true;
                        }
                    }

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getActionPause(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentTrack = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(listIndex)) {
                            isCurrentTrack = true;
                        }
                    }

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getActionStop(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the service's current track it rewinds playback and resets the cached progress;
            // for any other row only the cached progress is reset, which needs a bound cache
            // service.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean needsRefresh = false;

                    boolean isCurrentTrack = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(listIndex)) {
                            isCurrentTrack = true;
                        }
                    }

                    if (isCurrentTrack) {
                        needsRefresh = true;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String audioFile = currentPlaylist.getUri(listIndex);
                            cacheService.setItemProgress(audioFile, 0);
                        }
                    } else if (cacheService != null) {
                        String audioFile = currentPlaylist.getUri(listIndex);
                        cacheService.setItemProgress(audioFile, 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by starting AudioCacheService
            // with a DELETE intent.
            case 19: {
                if (currentPlaylist == null) {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getTrack(listIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent deleteTrackIntent = new Intent("com.miritix.felakuti.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteTrackIntent.putExtra("com.miritix.felakuti.extra.FROM_URI", audioItem.uri);
                        startService(deleteTrackIntent);
                    }
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        // Every listed group counts as handled even when its checks stopped it from acting; only
        // unknown groups reach super.
        return handled || super.onContextItemSelected(item);
    }

    /* Track info */

    AudioItem trackInfoItem;
    /**
     * Saved in the Bundle and cleared by the OK and cancel handlers of the info dialog.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup; null when none is pending, which the progress dialog's cancel handler
     * checks.
     */
    TrackInfoTask infoLoadTask;
    /**
     * volatile so a value written by a lookup callback on another thread is seen by the next
     * isNewHtml check.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and kept for onPrepareDialog and the scroll capture in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset restored into the description ScrollView after layout.
     */
    int trackInfoScrollY;

    /**
     * Builds each managed dialog once; onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one that starts its own lookup.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Clears the lookup state at once on the calling thread, then posts the dialog work to the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoLoadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Only null or the very instance returned by StreamStats.empty() counts as no
                    // stats; the comparison is by identity.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // A non-empty song title is added below the item title after a blank line,
                        // for example "Radio" and "Tune" become "Radio", an empty line, then
                        // "Tune".
                        String title = stats.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines are built from the stats: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    // A stream lookup carries no artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose lookup gave no figures is remembered and not asked again.
                    if ((stats == null || stats == StreamStats.empty()) && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, heading, divider line and text, is shown only when its text is
                // non-empty and hidden as a whole otherwise; an empty title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // before that the ScrollView has no height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // No pending item, as when nothing is left to look up: the removal is posted
                // rather than done while the dialog is being prepared.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                final AudioItem item = trackInfoItem;

                // Live streams query the stream URL unless it is the last one that failed; a known
                // failure shows only the title and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        UrlTrackInfoTask.DataCallback callback = new UrlTrackInfoTask.DataCallback() {
                            @Override
                            public void onStreamStats(StreamStats result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // Only a bad 7.html (wrong field count or unparsable) keeps the URL in
                                // lastBadHtml.
                                if (code == UrlTrackInfoTask.ERROR_FIELD_COUNT
                                        || code == UrlTrackInfoTask.ERROR_UNPARSABLE) {
                                    lastBadHtml = streamUrl;
                                }
                                infoLoadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio539919.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        UrlTrackInfoTask trackInfoTask = new UrlTrackInfoTask(callback);
                        infoLoadTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // Other tracks read artist, album and year from the file itself: assets
                    // through a file descriptor, everything else through the URI.
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // An absent result leaves artist, album and year empty, which hides
                            // their sections in the dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            infoLoadTask = null;
                            trackInfoTitle = item.title;
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths get the playlist's audio folder as a prefix, for example folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3", while an empty folder leaves
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(callback);
                        infoLoadTask = trackInfoTask;
                        try {
                            String itemFilename = item.uri;
                            // A playlist still loading (after a restore) takes the default folder,
                            // as the audio service does.
                            String itemFolderName = currentPlaylist != null ? currentPlaylist.audioFolder : Playlist.AUDIO_FOLDER;
                            String trackFilename = itemFilename;
                            if (itemFolderName != null &&
                                    !"".equals(itemFolderName)) {
                                trackFilename = itemFolderName + '/' + itemFilename;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, which falls through to the catch below.
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Without a lookup result only title and description
                                        // come from the item.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        infoLoadTask = null;
                                        trackInfoItem = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are looked up by URI in the background.
                        StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(callback);
                        infoLoadTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks the label up lazily, so calls that arrive before the controls exist are ignored.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static navigation helper with the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; otherwise the music controls take the toolbar color, and
        // the foreground color becomes the active tint.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * An empty body, so the superclass handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Once the storage permission is held, sets the sound right away; otherwise asks for it,
     * possibly after a rationale dialog, with the menu group as request code so
     * onRequestPermissionsResult can tell the three sounds apart.
     */
    private void setSoundWithPermission(int type, int position) {
        // Recorded before asking, since onRequestPermissionsResult reads pendingPosition when the
        // answer arrives.
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio539919.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        /* no */
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                /* no */
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. The pending values are cleared once
            // the sound has been requested.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 match the menu groups; an empty grantResults array, as from an
     * interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared for every request code, including ones passed to super.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Explains the need in a dialog and, on OK, opens the system write-settings page for this
     * package; the result returns through onActivityResult.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                permissionIntent.setData(Uri.parse("package:com.miritix.felakuti"));
                                startActivityForResult(permissionIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                /* no */
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        /* no */
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    private static boolean isExternalStorageMounted() {
        boolean isExternalStorageAvailable = false;

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only or absent volume gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageAvailable = true;
        }

        return isExternalStorageAvailable;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts.
     */
    private String typeLabel(int ringtoneType) {
        int descriptionId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            default:
                // Any value other than the three RingtoneManager types throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(descriptionId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists react: an EXPANDED status expands again and SAVED loads with a
     * one-day maximum age; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio539919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Playlist Manager methods

    private void startLoadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.miritix.felakuti.Audio539919.PlaylistManager.action.LOAD", null,
                Audio539919.this, Audio539919_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.FILENAME",
                "Audio539919_playlist.json");
        loadIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.miritix.felakuti.Audio539919.PlaylistManager.action.SAVE", null,
                Audio539919.this, Audio539919_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.FILENAME",
                "Audio539919_playlist.json");
        // The manager's current playlist is set before the save starts, so the service writes this
        // screen's playlist.
        Audio539919_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Publishes an empty playlist with this screen's id and modes to the manager, which fills it
     * from the resource arrays, saves it and broadcasts PLAYLIST_EXPANDED; the spinner runs until
     * that or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.miritix.felakuti.Audio539919.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539919_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio539919/playlist_0";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio539919_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539919_track_files);
        expandIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539919_track_titles);
        expandIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539919_track_descriptions);
        expandIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539919_track_types);
        expandIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.FILENAME",
                "Audio539919_playlist.json");
        expandIntent.putExtra("com.miritix.felakuti.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /*
     * Hand a newly loaded playlist to the audio service, keeping the track it is playing selected
     */

    private void updateServicePlaylist(Playlist playlist) {
        // Without a service or a new playlist nothing changes; a service holding no playlist just
        // receives the new one.
        if (audioService != null && playlist != null) {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                // Called before matches, which compares the service's playlist with the current
                // local one.
                Playlist.prepareComparison();
                if (!serviceCurrentPlaylist.matches(currentPlaylist)) {
                    // A service playing some other playlist is left alone; only a new version of
                    // its own playlist replaces it.
                    if (!serviceCurrentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only if its track still equals the item
                    // playing; otherwise the item is searched in the new playlist, first by
                    // identity and then by URI. For example, if index 3 no longer holds the
                    // playing item and the new list has it at 5, the new playlist's current index
                    // becomes 5.
                    int serviceCurrentTrack = serviceCurrentPlaylist.getCurrentTrackIndex();
                    if (serviceCurrentTrack == -1
                            || !AudioItem.areSameTrack(serviceCurrentPlaylist.getTrack(serviceCurrentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceCurrentTrack = playlist.indexOf(serviceItem);
                            if (serviceCurrentTrack == -1) {
                                serviceCurrentTrack = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceCurrentTrack = -1;
                        }
                    }

                    if (playlist.isValidIndex(serviceCurrentTrack)) {
                        playlist.setCurrentTrackIndex(serviceCurrentTrack);
                    }
                }

                // Keep the service's player state in the new playlist
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks every cache record of the current playlist against the files on disk and, when the
     * service is known, against its live state; it returns whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio539919 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dataSynced = false;

            // Without a playlist or a bound cache service there is nothing to compare, so false is
            // returned.
            if (activity.currentPlaylist == null
                    || activity.cacheService == null) {
                return dataSynced;
            }

            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean queueEnabled = CachePrefs.isQueueEnabled();

            if (activity.audioService != null) {
                boolean isPlayingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                // When the service is on another playlist, the empty item is compared instead of
                // the service's track.
                AudioItem currentTrack = isPlayingCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int nTracks = activity.currentPlaylist.getTrackCount();
                for (int position = 0; position < nTracks; position++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.currentPlaylist.getTrack(position);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentTrack);

                        CacheItem.CacheState state;
                        // Only tracks with a cache record are checked; tracks never cached keep no
                        // record.
                        if (activity.cacheService.isCached(url)) {
                            CacheItem cachedItem = activity.cacheService.getCacheItem(url);
                            if (cachedItem.downloaded) {
                                // A record marked downloaded is kept only when cacheEnabled is
                                // set and its cache file exists. Every other case clears the
                                // downloaded flag. For example, with cacheEnabled false every
                                // downloaded record is reset.
                                boolean fileMissing = true;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null) {
                                        if (cachedItem.fileName != null
                                                && (cachedItem.fileName).length() > 0) {
                                            if (new File(activity.cacheService.getCacheFilePath(
                                                    cachedItem.fileName)).exists()) {
                                                fileMissing = false;
                                            }
                                        }
                                    }
                                }

                                if (fileMissing) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    dataSynced = true;
                                }
                            } else {
                                // A record in the DOWNLOADED state but without the downloaded flag
                                // gets the flag when its file exists, and is reset to NONE when
                                // the file is missing or caching is off.
                                state = cachedItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileMissing = true;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cachedItem.fileName != null
                                                    && (cachedItem.fileName).length() > 0) {
                                                if (new File(activity.cacheService.getCacheFilePath(
                                                        cachedItem.fileName)).exists()) {
                                                    fileMissing = false;
                                                }
                                            }
                                        }
                                    }
                                    if (fileMissing) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    dataSynced = true;
                                }
                            }

                            state = cachedItem.state;
                            // Queued downloads start only when queueEnabled is set and the
                            // track is downloadable and not a live stream.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadWithDefaults(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingCurrentPlaylist
                                        || !isCurrentTrack) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataSynced = true;
                                }
                            }
                        }

                        // The live state is written after the stale cleanup above, so the
                        // service's current row ends up PLAYING, STREAMING or PAUSED as the
                        // service reports.
                        if (isPlayingCurrentPlaylist) {
                            if (isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(url, state);
                                    dataSynced = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataSynced = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without the service only the file checks run; queued downloads are not started
                // and play states are left as they are.
                int nTracks = activity.currentPlaylist.getTrackCount();
                for (int position = 0; position < nTracks; position++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.currentPlaylist.getTrack(position);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.isCached(url)) {
                            CacheItem cachedItem = activity.cacheService.getCacheItem(url);
                            if (cachedItem.downloaded) {
                                boolean fileMissing = true;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null) {
                                        if (cachedItem.fileName != null
                                                && (cachedItem.fileName).length() > 0) {
                                            if (new File(activity.cacheService.getCacheFilePath(
                                                    cachedItem.fileName)).exists()) {
                                                fileMissing = false;
                                            }
                                        }
                                    }
                                }

                                if (fileMissing) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    dataSynced = true;
                                }
                            } else {
                                CacheItem.CacheState state = cachedItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileMissing = true;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cachedItem.fileName != null
                                                    && (cachedItem.fileName).length() > 0) {
                                                if (new File(activity.cacheService.getCacheFilePath(
                                                        cachedItem.fileName)).exists()) {
                                                    fileMissing = false;
                                                }
                                            }
                                        }
                                    }
                                    if (fileMissing) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    dataSynced = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataSynced;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled in onStop does not touch the list.
            if (isCancelled()) {
                return;
            }

            // doInBackground always returns a Boolean, so this cast holds.
            boolean dataSynced = (Boolean) result;
            if (dataSynced) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's results; each one that delivers a playlist replaces the
     * local one, hands it to the service and redraws the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceIsPlayingCurrentPlaylist = false;

            String action = intent.getAction();
            // A service without a playlist counts as playing this one, so it will be handed the
            // loaded playlist below.
            if ("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist serviceCurrentPlaylist = audioService
                            .getPlaylist();
                    if (serviceCurrentPlaylist != null) {
                        if (serviceCurrentPlaylist.isSamePlaylist(currentPlaylist)) {
                            serviceIsPlayingCurrentPlaylist = true;
                        } else {
                            serviceIsPlayingCurrentPlaylist = false;
                        }
                    } else {
                        serviceIsPlayingCurrentPlaylist = true;
                    }
                } else {
                    serviceIsPlayingCurrentPlaylist = false;
                }

                // The modes are read before the swap, so the saved preferences override whatever
                // modes the loaded playlist holds.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio539919_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();
                    if (serviceIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist serviceCurrentPlaylist = audioService
                            .getPlaylist();
                    if (serviceCurrentPlaylist != null) {
                        if (serviceCurrentPlaylist.isSamePlaylist(currentPlaylist)) {
                            isCurrentPlaylist = true;
                        } else {
                            isCurrentPlaylist = false;
                        }
                    } else {
                        isCurrentPlaylist = true;
                    }
                } else {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio539919_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws IllegalArgumentException
                // for a status name it does not know.
                String statusName = intent
                        .getStringExtra("com.miritix.felakuti.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls; every broadcast is ignored while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if we're playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Handle broadcasts from the service
            if ("com.miritix.felakuti.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.felakuti.extra.STATE");
                intent.getIntExtra("com.miritix.felakuti.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Each state sets the play/pause buttons, the blinking and the time label its
                    // own way; Stopped also blanks the title unless it already shows the no_track
                    // text.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }

                // Update track state indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.felakuti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.miritix.felakuti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormat.format(progress));
                }
            } else if ("com.miritix.felakuti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped the title is blanked
                // instead, unless it already shows no_track.
                String text = intent.getStringExtra("com.miritix.felakuti.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.miritix.felakuti.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.felakuti.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.miritix.felakuti.extra.ERROR_MESSAGE");
                // The error text replaces the title until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.felakuti.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.felakuti.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
