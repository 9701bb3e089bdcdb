/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, choosing the
 * work by the intent action. Each step's status is kept in a field and mirrored into private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. Outcomes go out as
 * local broadcasts that carry file name, playlist id or status extras. The static currentPlaylist
 * is shared with callers and is set by the setter and by the loaded and expanded broadcast
 * helpers. A CANCEL intent is handled in onStartCommand on the main thread, where it sets flags
 * and cancels the loader and builder that the running work checks.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539919_PlaylistManager extends IntentService {

	public Audio539919_PlaylistManager() {
		super("Audio539919_PlaylistManager");
	}

	// a max age of zero means the saved playlist never goes stale
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
				context, Audio539919_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getPrefsName() {
		return PLAYLIST_MANAGER_ACTION_ROOT + ".";
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
			final String statusStr = prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** True when the manager holds a playlist with tracks (an unexpanded shell has none). */
	static boolean hasPlaylist(final ContextWrapper context) {
		return null != currentPlaylist && currentPlaylist.getTrackCount() > 0;
	}

	/** True when a save finished less than RECENT_SAVE_MILLIS ago. */
	static boolean wasSavedRecently(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		// SAVED_AT is written only when the status becomes SAVED, and a missing key reads as 0,
		// which makes the age huge. A negative age, from a clock set back, counts as not recent.
		// Example: saved 3000 ms ago is recent, 6000 ms ago is not.
		final long age = System.currentTimeMillis()
				- prefs.getLong(PREFS_KEY_SAVED_AT, 0L);
		return age >= 0 && age < RECENT_SAVE_MILLIS;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is marked cancelled only when the status is not SAVING, so a save under way
		// is not flagged here. The builder is cancelled whenever it is running or pending.
		if ((status != PlaylistStatus.SAVING)
				&& (null != loader)
				&& (loader.isReading() || loader
						.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (null != intent) {

			String action = intent.getAction();

			// For LOAD, a null or empty name fails at once with ERROR_LOADING. After a load, any
			// cancellation flag wins over the result, and a null playlist is reported as not
			// loaded.
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent
						.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						PLAYLIST_MANAGER_EXTRA_MAX_AGE, MILLISECONDS_IN_DAY);
				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					if (cancelled || (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (null != playlist) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				// For EXPAND, a new playlist is built from the current playlist's metadata plus
				// four string-array resources named by extras. With no current playlist, the
				// result is ERROR_EXPANDING with a null id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null, playlist = currentPlaylist;
				String playlistId = null;
				if (null != playlist) {
					playlistId = playlist.id;
					// All four extras must name string-array resources. A missing extra reads as
					// id 0, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistName = intent
							.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					boolean save = false;
					// A null name passes this check, because "".equals(null) is false.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(savePlaylistName)) {
						save = intent.getBooleanExtra(
								PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (null != expander) {
								String files[] = resources
										.getStringArray(filesResId);
								String titles[] = resources
										.getStringArray(titlesResId);
								String descriptions[] = resources
										.getStringArray(descsResId);
								String trackTypes[] = resources
										.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expander.source = playlist.source;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder takes precedence over whatever build returned.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != expandedPlaylist) {
							// The status is set to EXPANDED before AudioService and the broadcast
							// receivers are told, so anything that reads the status in response
							// already sees EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist; broadcast receivers
							// get it through currentPlaylist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist) {
								broadcastPlaylistExpanded(expandedPlaylist);
							}

							// The optional save then moves the status on to SAVING and then SAVED
							// or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist,
										savePlaylistName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at that moment. A null playlist ends
				// in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String saveAsName = intent
						.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, saveAsName);
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (null != intent) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while another intent is still being handled. The queued CANCEL later does
			// nothing in onHandleIntent. The cancelled flag stays true for the life of this
			// instance.
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {

		// A null playlist, or a null or empty name, skips the write and falls through to
		// ERROR_SAVING, as an IOException also does.
		if ((null != playlist) && (null != fileName) && (!"".equals(fileName))) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (null != loader) {
				try {
					loader.write(this, fileName);
					// Reaching SAVED also stamps SAVED_AT through putStatus, which is what
					// wasSavedRecently reads.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

		Playlist playlist = null;

		// Each call replaces the loader field, so a cancel reaches the read in progress.
		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// The current time is taken before the read, and the file's age is measured from
				// it.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				// A cancelled read returns null and leaves the status at LOADING; a file that is
				// not a saved playlist sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					long diff = now - loader.timestamp;
					// A zero maxAgeMillis disables the check, and a future timestamp counts as stale.
					// Example: with one day (86,400,000 ms), a file saved 25 hours ago has diff
					// 90,000,000 and is STALE.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * commit writes synchronously, so a static reader elsewhere sees the new status once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				if (value == PlaylistStatus.SAVED)
					editor.putLong(PREFS_KEY_SAVED_AT, System.currentTimeMillis());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which step failed. File name and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (null != fileName) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String fileName) {

		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String fileName,
			final Playlist playlist) {

		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is assigned before sending, so receivers can fetch the playlist with
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {

		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here can be STALE, NOT_FOUND or ERROR_LOADING, among others, so receivers can
		// tell why nothing was loaded.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private static final String PLAYLIST_MANAGER_ACTION_ROOT = "com.miritix.felakuti.Audio539919.PlaylistManager";

	static final String PLAYLIST_MANAGER_EXTRA_ROOT = "com.miritix.felakuti.PlaylistManager.extra.";
	static final String PLAYLIST_MANAGER_BROADCAST_ROOT = "com.miritix.felakuti.Audio539919.PlaylistManager.broadcast.";

	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_ROOT
			+ ".action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_ROOT
			+ ".action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_ROOT
			+ ".action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_ROOT
			+ ".action.CANCEL";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_ROOT
			+ "PLAYLIST_LOADED";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_ROOT
			+ "PLAYLIST_EXPANDED";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_ROOT
			+ "PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_ROOT
			+ "PLAYLIST_SAVED";

	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_ROOT
			+ "ERROR";

	static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "SAVE_AFTER_EXPANDING";

	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "PLAYLIST_ID";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_ROOT
			+ "STATUS";

	/**
	 * The default maximum age for LOAD when no MAX_AGE extra is given.
	 */
	private static final long MILLISECONDS_IN_DAY = 1000L * 60L * 60L * 24L;

	private static final String PLAYLIST_MANAGER_PREFS = PLAYLIST_MANAGER_ACTION_ROOT;
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String PREFS_KEY_SAVED_AT = "SAVED_AT";
	/**
	 * The window that wasSavedRecently treats as recent.
	 */
	private static final long RECENT_SAVE_MILLIS = 5000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of this service and by the static helpers.
	 */
	private static Playlist currentPlaylist;

}
