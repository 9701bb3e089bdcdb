/*
 * Runs one audio playlist screen: a track list with play, pause, previous, next, shuffle and
 * repeat controls, plus a track info dialog and share, ringtone and download actions. It binds to
 * AudioService and AudioCacheService in onStart and unbinds in onStop, and registers three local
 * broadcast receivers over the same span, so service events reach the screen only while it is
 * started. The activity keeps its own Playlist and tries to keep it matched with the service's
 * copy: it adopts the service's instance on connect and hands its own over before playing.
 * Expandable playlists are built, loaded and saved through Audio539929_PlaylistManager, which
 * answers with broadcasts. Shuffle and repeat modes live in shared preferences, and track info
 * flows from dialog 3 (progress and lookup) to dialog 2 (results).
 */
package com.miritix.felakuti;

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
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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

import com.miritix.felakuti.AudioService.PlayerState;
import com.miritix.felakuti.Playlist.AdvanceReason;
import com.miritix.felakuti.Playlist.CreationMode;
import com.miritix.felakuti.Playlist.PlaylistBuilder;
import com.miritix.felakuti.Playlist.RepeatMode;
import com.miritix.felakuti.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and dispatches on the view id in
 * onClick. It also receives row clicks and context menu requests from TrackListAdapter, which
 * hands it a row position.
 */
public class Audio539929 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
	TrackListAdapter.OnTrackMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
		}

	}

	/**
	 * Handles the audio service's local broadcasts, registered in onStart. Every action, errors
	 * included, is dropped unless the service is playing the same playlist this screen shows, so
	 * events about another playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.miritix.felakuti.broadcast.STATE_CHANGED".equals(action)) {
				// The state travels as the enum constant's name. PlayerState.valueOf throws for a
				// name it does not know, and throws NullPointerException if the extra is missing.
				String stateName = intent.getStringExtra("com.miritix.felakuti.extra.STATE");
				intent.getIntExtra("com.miritix.felakuti.extra.PLAYER_TYPE",
					0);
				AudioService.PlayerState state = AudioService.PlayerState
					.valueOf(stateName);
				switch (state) {
				// Preparing: shows the service's now-playing text and the pause button, and resets
				// the bar and the time label to zero for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					// onStop sets seekBar to null, so the view is looked up again here before it
					// is reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// If stopping, reset progress to 0.
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Clear the title unless it shows "no track".
					if (statusText != null && !statusText.equals(
						getString(R.string.no_track))) {
						// Only a real track title is blanked. "No track" stays, so a stop never
						// leaves the title empty when there was nothing loaded.
						setTrackTitle("");
					}
					break;

				case Playing:
					// updatePlaybackUi reads the duration and position again and starts the
					// one-second progress updates.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// While paused the current time flashes. Every other state calls stopBlinking,
					// which makes the label visible again.
					if (blinker != null)
					{
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Rows draw play state icons, so the whole list is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.miritix.felakuti.broadcast.POSITION_CHANGED"
				.equals(action)) {
				if (seekBar != null) {
					// The same value sets the bar and the time label. The bar's maximum comes from
					// getDuration in updatePlaybackUi, so both must use the same units.
					int progress = intent.getIntExtra(
							"com.miritix.felakuti.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
				return;
			}

			if ("com.miritix.felakuti.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
				String text = intent
					.getStringExtra("com.miritix.felakuti.extra.NOW_PLAYING_TEXT");

				// Non-empty text is blanked while the service is stopped and the title shows
				// something other than "no track". Missing or empty text shows "no track". For
				// example, stopped with the title "Song A" gives "".
				if (text != null && text.length() != 0) {
					if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			if ("com.miritix.felakuti.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.miritix.felakuti.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
					"com.miritix.felakuti.extra.ERROR_MESSAGE");
				// An error message takes the title's place. setTrackTitle also stores it in
				// statusText, so it is kept in the saved instance state.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Brings the cache records for every playlist track in line with the files on disk and with
	 * what the audio service is doing, off the main thread. The activity field must be set before
	 * execute, which cacheServiceConnection does. The result is a Boolean that tells onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio539929 activity;

		@Override
		protected final Object doInBackground(Object[] objs) {
			boolean refresh = false;

			// Needs both the playlist and the cache service. Otherwise it returns false and
			// nothing is redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once for the whole pass rather than once per track.
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean queueEnabled = CachePrefs.isQueueEnabled();
				// The first loop runs when the audio service is bound and also sets playing
				// states. The loop in the else branch only checks files.
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist
						.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current track, so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.getTrackCount();
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getTrack(i);
						if (item != null) {
							String uri = item.uri;
							final boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService
									.getCacheItem(uri);
								// An item marked downloaded whose file is missing loses the mark.
								// exists also stays false while the cache is disabled or the file
								// name is empty, so such items are unmarked as well.
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService
											.getCacheFilePath(cacheItem.fileName));
										exists = file.exists();
									}
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(uri,
											false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheEnabled
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService
											.getCacheFilePath(cacheItem.fileName));
										exists = file.exists();
									}
									if (exists) {
										activity.audioCacheService.setItemDownloaded(uri,
											true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are started when queueing is on, but only if they
								// can be downloaded and are not live streams.
								if (queueEnabled
									&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
										&& !item.type.isLiveStream()) {
										activity.audioCacheService
											.downloadWithDefaults(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist
										|| !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The service's current track then gets its live status: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the status as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and no playing status is
					// changed.
					final int trackCount = activity.playlist.getTrackCount();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getTrack(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService
									.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService
											.getCacheFilePath(cacheItem.fileName));
										exists = file.exists();
									}
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(uri,
											false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									refresh = true;
									boolean exists = false;
									if (cacheEnabled
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService
											.getCacheFilePath(cacheItem.fileName));
										exists = file.exists();
									}
									if (exists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so onPostExecute can unpack it from the untyped AsyncTask result.
			return Boolean.valueOf(refresh);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns only Boolean values, so the cast holds. A cancelled task
			// skips the redraw.
			Boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh.booleanValue()) {
				// Update icons.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the answers from Audio539929_PlaylistManager to LOAD, EXPAND and SAVE requests, and
	 * its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out against the playlist that is about to be replaced. It is also true
				// when the service has no playlist yet, so the service then takes the loaded one
				// below.
				boolean isCurrentPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, so the restored playlist gets the modes in
				// use now rather than any it was stored with.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Audio539929_PlaylistManager.getCurrentPlaylist();

				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Runs before the list is redrawn, so the restored playlist already points at
					// the track the service is on.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Hands the restored playlist to the manager and asks it to save to the
					// playlist file.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// Starts the paused-time blinking in the same way onServiceConnected does,
					// since the state broadcast is the other place that starts it.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy was loaded, so the manager is asked to build the playlist
				// from the track resources. The answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED, but without saving here, because
				// expandPlaylist asks the manager to save after expanding.
				boolean isCurrentPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(
							playlist));
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist restoredPlaylist = Audio539929_PlaylistManager.getCurrentPlaylist();

				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager has no playlist to hand back.
				hideRefreshAction();
			} else if ("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra(
						"com.miritix.felakuti.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status travels as a PlaylistStatus name, and valueOf throws for an
					// unknown one. Only an expansion error changes the screen, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.felakuti.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.miritix.felakuti.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}

	}

	/**
	 * Builds the share text for one track. With a title, the artist, album and year that are
	 * present go in brackets, in that order. For example, title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)". The URI is added after a space when it can be shared.
	 * Without a title the URI alone is used. The result is always passed through the listening_to
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text += trackName + " (";

					if (hasArtist) {
						text += artist;

						// Album.
						if (hasAlbum) {
							text += ", " + album;
						}

						// Year.
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						// Album.
						text += album;

						// Year.
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						// Year.
						text += year;
					}

					text += ")";
				} else {
					text = trackName;
				}

				if (item.isUriShareable()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// This runs for a null item too, so the format gets an empty string.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * permissionType 1, 2 and 3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm). The
	 * pending fields are stored first so that onRequestPermissionsResult and the dialog listeners
	 * can resume or clear the request.
	 */
	private void requestSoundPermission(final int permissionType, final int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		// Setting a sound here also needs storage write access, on top of the settings check done
		// by the callers.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			// The system wants an explanation shown first. The request is sent only after the user
			// confirms the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the permission type, so
								// onRequestPermissionsResult can map 1, 2 or 3 back to the sound
								// type.
								ActivityCompat.requestPermissions(
										Audio539929.this,
										new String[] {
											"android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the pending request so a
								// later result cannot act on it.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// The system shows its own prompt, and onRequestPermissionsResult does the work
				// once the user answers.
				ActivityCompat.requestPermissions(Audio539929.this,
					new String[] {"android.permission.WRITE_EXTERNAL_STORAGE" },
					permissionType);
			}
		} else {
			// Storage access is already granted, so the sound is set at once. Any other
			// permissionType value does nothing.
			switch (permissionType) {
			case 1:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * -1 means not yet looked up. onCreate fills it from ResourceHelper.getLabelResId, and the
	 * share actions use it as their fallback text.
	 */
	int shareFallbackResId = -1;

	private static boolean enabled = true;

	/**
	 * Static, so it is shared by every instance of this screen, and isParentReachable asks it.
	 */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	/**
	 * -1 means no request is waiting. Both request methods set these two, and the dialog listeners
	 * and result callbacks clear them.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on the first showToast and reused after that, so a new message changes the text of
	 * the same toast.
	 */
	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The playlist shown in the list. It stays null until it is built in onCreate or arrives from
	 * the manager, and it may be replaced by the service's own instance on connect.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Almost every use checks it for null,
	 * because binding finishes after onCreate and onStart.
	 */
	private AudioService audioService;

	/**
	 * Set when the cache service connects. Menu actions start the cache service with an intent
	 * instead when this is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * One pass is started each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheApi pendingCacheRequest;

	private View trackInfoView;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Reset to null in onStop. Every handler either looks it up again or skips it when null.
	 */
	private SeekBar seekBar;

	// Whether the next blink step shows the current time.
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so Runnables posted here from task callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * A non-null receiver is registered. onStart creates and registers each one, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// Blinks the current time while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time label and flips blinkVisible, so the label
			// alternates. stopBlinking makes it visible again.
			if (currentTimeView != null) {
				currentTimeView
					.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Text last shown in the track title.
	private String statusText;

	/**
	 * Tints for the controls. applyToolbarColors replaces both values from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is issued and serviceBound once it connects. onStart
	 * checks both so it does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Asks the manager service to read the saved playlist file. The maximum age is handed to the
	 * manager as is. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maximumAgeMillis) {
		Intent intent = new Intent(
				"com.miritix.felakuti.Audio539929.PlaylistManager.action.LOAD",
				null, this, Audio539929_PlaylistManager.class);
		intent.putExtra(
				"com.miritix.felakuti.PlaylistManager.extra.FILENAME",
				"Audio539929_playlist.json");
		intent.putExtra(
				"com.miritix.felakuti.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maximumAgeMillis);
		startService(intent);
	}

	/**
	 * Moves the bar and the time label to the service's position once a second. It only
	 * reschedules itself while the service is playing, so the chain ends by itself on pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}

	};

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Contents of the track info dialog. Callbacks fill them, onPrepareDialog(2) shows them, and
	 * they are saved and restored through the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * URI of a stream whose status lookup failed. isNewHtml compares against it so that stream is
	 * not queried again, and it survives restarts under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched. onPrepareDialog(3) reads it, and it is saved as a
	 * parcelable so the lookup can start again after a restart.
	 */
	AudioItem pendingTrackItem;

	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. Either refreshPlaylistView
	 * or onServiceConnected uses it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFromStart;

	private int displayRotation = -1;

	/**
	 * playlistExpandable marks a playlist built by the manager. needRefreshAction keeps the
	 * refresh menu item. startProgressWhenReady asks for the spinner once that item exists.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private LinearLayoutManager layoutManager;
	private int toolbarColor;

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id holds the row position.
	 * onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info, 11 to 13 and 19 download actions, and 14, 16, 17 and 18 transport.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getTrack(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone radio, as hasPhoneService
			// judges it.
			if (canSetRingtone && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The download entries need a downloadable track that is not a live stream, the same
			// test the handlers apply again.
			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			// The row the service is on: play (14) while paused, pause (16) while playing, stop, rewind
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
				// isPlayingCurrentPlaylist already ensures audioService is non-null here.
				boolean paused = audioService.isPaused();
				menu.add(paused ? 14 : 16, position, 0, paused ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio539929_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static helper with the "material" key.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Request code 50 comes back from the system write-settings screen opened by
			// requestWriteSettingsPermission. If access was granted there, the stored request
			// moves on to the storage permission step.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingPermissionType,
							pendingTrackIndex);
				}
			} else {
				// Settings access not granted. Reset the pending request.
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// The service gets this playlist first, so the track index in the intent refers to it.
			// The index is the playlist's current track, or 0 with no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getActionPlay(), null, this,
						audioService.getClass());
				intent.putExtra(
						"com.miritix.felakuti.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentTrackIndex() : 0);
				intent.putExtra(
						"com.miritix.felakuti.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause and stop do nothing until the service is bound.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getActionPause(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getActionStop(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves the track itself. Otherwise only the
			// local current index moves and the list is redrawn to show it.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getActionPrevious(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getActionNext(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes. setShuffleMode reshuffles, saves the mode and shows
			// the message.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(
					R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(
					R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			// Each click moves one step through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(
					R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(
					R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(
					R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id the action, as set in
		// onCreateTrackContextMenu. Handled groups return true, and any other group goes to the
		// superclass.
		int position = item.getItemId();
		if (position != -1) {
			int contextGroup = item.getGroupId();
			switch (contextGroup) {
			case 1:
				// If system settings cannot be written yet, the settings screen comes first, and
				// onActivityResult resumes with the stored type and index.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestSoundPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestSoundPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestSoundPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						// getTrack's answer for an index outside the list is not checked here. A
						// null track only shows an error toast.
						AudioItem selectedTrack = playlist.getTrack(position);
						if (selectedTrack != null) {
							String text = buildNowPlayingText(selectedTrack);

							// Make sure that at least the
							// 'listening to' text gets sent.
							if (text.length() == 0) {
								// Falls back to the app label from shareFallbackResId inside the
								// same listening_to format.
								text = getString(
									R.string.listening_to,
									ResourceHelper.getDisplayName(this, shareFallbackResId));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
								"android.intent.extra.TEXT",
								text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getTrack(position);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
						// Two separate request codes from RequestIds keep the play and load
						// PendingIntents apart, since PendingIntents with the same request code
						// and equal intents are the same one.
						int requestId = RequestIds.next();
						Playlist currentPlaylist = playlist;
						String title = selectedTrack.title;
						// The play intent names the track, playlist id, manager prefix and title.
						// The cache service fires it once the download is done, so the service can
						// play the track even if this screen is gone.
						Intent playTrackIntent = new Intent(
								"com.miritix.felakuti.audio.action.PLAY",
								null, this, AudioService.class);
						playTrackIntent.putExtra("com.miritix.felakuti.extra.TRACK_INDEX", position);
						playTrackIntent.putExtra("com.miritix.felakuti.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playTrackIntent.putExtra("com.miritix.felakuti.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playTrackIntent.putExtra(
										"com.miritix.felakuti.extra.PLAYLIST_MANAGER_PREFIX",
										Audio539929_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playTrackIntent.putExtra("com.miritix.felakuti.extra.TITLE", title);
						}

						// Lets the service have the playlist file loaded by the manager, since the
						// service may need the playlist when it starts from the pending intent.
						Intent playlistLoadIntent =
							Audio539929_PlaylistManager.createLoadIntent(this, "Audio539929_playlist.json");
						PendingIntent loadPlaylistPendingIntent;
						loadPlaylistPendingIntent = PendingIntent.getService(this,
										RequestIds.next(),
										playlistLoadIntent, 0);
						playTrackIntent.putExtra(
								"com.miritix.felakuti.extra.PLAYLIST_LOAD_INTENT",
								loadPlaylistPendingIntent);
						PendingIntent playPendingIntent;
						playPendingIntent = PendingIntent.getService(this, requestId,
								playTrackIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly. Otherwise it is started
							// with a DOWNLOAD intent that carries the same URI and autoplay
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedTrack.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.miritix.felakuti.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.miritix.felakuti.extra.FROM_URI", selectedTrack.uri);
								cacheIntent.putExtra("com.miritix.felakuti.extra.AUTOPLAY", true);
								cacheIntent.putExtra(
										"com.miritix.felakuti.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getTrack(position);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
						// Plain download with the cache defaults. The unbound path sends AUTOPLAY
						// false instead.
						if (audioCacheService != null) {
							audioCacheService.downloadWithDefaults(selectedTrack.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.miritix.felakuti.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.miritix.felakuti.extra.FROM_URI", selectedTrack.uri);
							cacheIntent.putExtra("com.miritix.felakuti.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service. Without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedTrack = playlist.getTrack(position);
					if (selectedTrack != null) {
						audioCacheService.cancelDownload(selectedTrack.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause, stop and rewind act only when the row is the service's current track on
				// this same playlist. Auto resume is turned off first.
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService
							.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getActionPause(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService
							.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getActionStop(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					boolean positionUpdated = false;
					// The current track is sought to 0 in the service and its stored progress is
					// reset. Any other row only has its stored progress reset, and only when the
					// cache service is bound. The list is redrawn only if something changed.
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService
							.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						positionUpdated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							positionUpdated = true;
						}
					}
					if (positionUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getTrack(position);
					if (selectedTrack != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedTrack.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.miritix.felakuti.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.miritix.felakuti.extra.FROM_URI", selectedTrack.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getTrack(position);
					if (selectedTrack != null) {
						// The lookup starts in onPrepareDialog(3), which reads this field.
						pendingTrackItem = selectedTrack;

						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the controls, wires the buttons, restores saved state, picks or
	 * builds the playlist and records the display rotation. Service binding and receiver
	 * registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio539929_activity_title);

		// Insert the music control header.
		ViewStub musicControlStub = (ViewStub) findViewById(
				R.id.music_controls);
		// NO_ID keeps the inflated layout's own id rather than giving it the stub's. A null result
		// hides the stub.
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControl = musicControlStub.inflate();
			if (musicControl == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Wire up the control buttons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view, since it is used without a null check here
		// and in many handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareFallbackResId == -1) {
			// Looked up only once per instance.
			shareFallbackResId = ResourceHelper.getLabelResId(this);
		}

		boolean restartTrackInfoTask = false;
		// Restores the dialog, refresh and title state written by onSaveInstanceState, under the
		// same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A lookup was running when the state was saved. The flag only chooses the maximum age
			// passed to loadPlaylist below.
			if (pendingTrackItem != null) {
				restartTrackInfoTask = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Check the intent for a track to play.
		Intent intent = getIntent();
		// -1 when the extra is absent, which means nothing plays on its own.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayFromStart = false;

		// The manager holds no playlist, so this is a fresh start of the list.
		if (!Audio539929_PlaylistManager.hasPlaylist(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audio539929_track_types, R.array.Audio539929_track_files);

			// There is no active playlist to restore, so try to load
			// one from storage, or just build it now.
			if (playlistExpandable) {
				// An expandable playlist comes from the saved file, or from expanding if the
				// manager answers PLAYLIST_NOT_LOADED. Until then playlist stays null.
				needRefreshAction = true;

				// Use a one-day maximum age unless track info is
				// showing or pending.
				loadPlaylist((showingTrackInfo
						|| restartTrackInfoTask) ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist without expandable tracks is built directly from the resource arrays,
				// with the same id that expandPlaylist uses.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Audio539929/playlist_1";
				builder = builder.fromResources(this, R.array.Audio539929_track_files, R.array.Audio539929_track_titles,
						R.array.Audio539929_track_descriptions, R.array.Audio539929_track_types);
				builder.creationMode = CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager already holds a playlist, for example after the activity was recreated,
			// so it is reused instead of built.
			if (savedInstanceState == null) {
				// Only on a fresh start; otherwise keep the
				// restored value.
				playlistExpandable = Playlist.hasExpandableTracks(this,
						R.array.Audio539929_track_types, R.array.Audio539929_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio539929_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();

			// An expansion still running shows the spinner. If the menu does not exist yet, it is
			// shown once the menu is created.
			if (Audio539929_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream.
		setVolumeControlStream(
			AudioManager.STREAM_MUSIC);

		// Set up the banner ad.
		AdHelper.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Recorded for later use. No other shown code reads it.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// WHITE tells applyToolbarColors to take the active colour from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Managed dialogs: 2 shows the gathered track info and 3 is the progress dialog shown while
	 * the info is fetched. removeDialog(3) is used so that the next showDialog(3) builds and
	 * prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog preparedDialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			preparedDialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Both closing paths clear the flag, so a later save does not record
							// the dialog as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			preparedDialog = progressDialog;
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and forgets the item. The
					// dialog is removed only when a task exists.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			preparedDialog = super.onCreateDialog(id);
			break;
		}
		return preparedDialog;
	}

	/**
	 * The share item becomes an always-visible action, or is removed when share is off. The
	 * refresh item stays only for expandable playlists, and a spinner asked for before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
			menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so showRefreshAction and hideRefreshAction can swap its action
		// view later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up the banner ad.
		AdHelper.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Only the lookup task and the service reference are dropped here. Unbinding already
		// happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			// The repeat items need a playlist and count as handled. The shuffle items never set
			// handled, so the superclass result is returned after the mode changes.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.share:
			String text = "";
			// A prepared service supplies its now-playing text, unless that text is "no track",
			// plus the shareable URI. Otherwise the local current track is formatted.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(
					getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUriShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentTrack();
				text = buildNowPlayingText(currentItem);
			}
			// Make sure that at least the 'listening to'
			// text gets sent.
			if (text.length() == 0) {
				// Whatever source was used, an empty text falls back to the app label.
				text = getString(
					R.string.listening_to,
					ResourceHelper.getDisplayName(this, shareFallbackResId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
			break;

		case R.id.goto_current_track:
			// Only shows a toast. The list does not scroll.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before the playlist is rebuilt, so restoreListIndex can
			// return to it afterwards.
			saveListState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position, player state and current index each time the screen leaves
		// the foreground.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog preparedDialog) {
		super.onPrepareDialog(id, preparedDialog);

		switch (id) {
		case 2:
			// Fills dialog 2 from the track info fields. Each of artist, album, year, stream stats
			// and description hides its heading, line and text when empty, so no empty sections
			// show.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = null;
				View viewHeaderRow = null;
				View headerRow = null;
				TextView infoText = null;
				titleText = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleText != null) {
					// Both a null and an empty title show the "no title" text.
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText.setText(getString(
								R.string.track_has_no_title));
					}
				}
				// Artist.
				headerRow
						= trackInfoView.findViewById(R.id.artist_heading);
				viewHeaderRow
						= trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headerRow != null) {
						headerRow.setVisibility(View.VISIBLE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerRow != null) {
						headerRow.setVisibility(View.GONE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Album.
				headerRow
						= trackInfoView.findViewById(R.id.album_heading);
				viewHeaderRow
						= trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headerRow != null) {
						headerRow.setVisibility(View.VISIBLE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerRow != null) {
						headerRow.setVisibility(View.GONE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Year.
				headerRow
						= trackInfoView.findViewById(R.id.year_heading);
				viewHeaderRow
						= trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headerRow != null) {
						headerRow.setVisibility(View.VISIBLE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerRow != null) {
						headerRow.setVisibility(View.GONE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Shoutcast metadata block.
				headerRow
						= trackInfoView.findViewById(R.id.shoutcast_heading);
				viewHeaderRow
						= trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headerRow != null) {
						headerRow.setVisibility(View.VISIBLE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerRow != null) {
						headerRow.setVisibility(View.GONE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Description.
				headerRow = trackInfoView.findViewById(
						R.id.description_heading);
				viewHeaderRow
						= trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headerRow != null) {
						headerRow.setVisibility(View.VISIBLE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackDescription);
						infoText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						// The scroll is posted so it runs after the text is laid out, and restores
						// the position saved in onSaveInstanceState.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerRow != null) {
						headerRow.setVisibility(View.GONE);
					}
					if (viewHeaderRow != null) {
						viewHeaderRow.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Starts the lookup for the pending item. Live streams query a status page through
			// UrlTrackInfoTask. Assets and other files are read by the asset or stream task. Every
			// path ends by removing dialog 3 and usually showing dialog 2.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last lookup failed is not asked again and is shown with empty
					// stats.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;

						UrlTrackInfoTask.DataCallback callback
								= new UrlTrackInfoTask.DataCallback() {
							@Override
							public void onStreamStats(StreamStats stats) {
								showTrackInfo(item, stats);
							}

							@Override
							public void onError(String streamUrl, int code) {
								// Only a bad 7.html (wrong field count or unparsable) keeps the URL in
								// lastBadHtml.
								if (code == UrlTrackInfoTask.ERROR_FIELD_COUNT
										|| code == UrlTrackInfoTask.ERROR_UNPARSABLE) {
									lastBadHtml = streamUrl;
								}
								// On failure the item is forgotten, and the dialog removal and
								// toast are posted to the main thread.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio539929.this,
													R.string.unable_to_get_track_info,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamStats.empty());
					}
				} else {
					pendingTrackItem = item;

					TrackInfoCallback callback
							= new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							trackInfoTask = null;
							trackTitle = item.title;
							// A null result still shows the dialog, with title and description but
							// blank artist, album and year.
							if (info != null) {
								trackArtist = info.artist;
								trackAlbum = info.album;
								trackYear = info.year;
							} else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrackItem = null;
							showDialog(2);
						}
					};

					// Asset paths are resolved under the playlist's audio folder, or the default
					// folder, as in the audio service, while the playlist is still loading.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							// openFd throws IOException for an asset that cannot be opened. The
							// catch still shows the dialog with the item's own title and
							// description.
							assetTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										// Without a lookup result only title and description
										// come from the item.
										removeDialog(3);
										trackInfoTask = null;
										pendingTrackItem = null;
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Any other item is read from its URI by StreamTrackInfoTask.
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			} else {
				// No pending item, for example after a restore without a lookup, so the progress
				// dialog is just removed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleModeItem
				= menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(resId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem
				= menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = subMenu.findItem(resId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from requestSoundPermission. A denial does nothing apart from
		// clearing the pending request, which happens for every request code, including the
		// superclass ones.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists check the manager's saved status. EXPANDED expands again and
		// SAVED reloads the file with a one-day maximum age. Other statuses change nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio539929_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current track info dialog state.
		if (pendingTrackItem != null) {
			// Stored only while a lookup is pending. onCreate treats its presence as a lookup to
			// restart.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows. Otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// Save the refresh action start flag.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// Save the refresh action presence flag.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save the member-playlist expandability flag.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the current status text.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service unless binding is already done or under way,
	 * binds the cache service, registers the three receivers and refreshes the controls. Service
	 * answers arrive later in the ServiceConnection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceIntent = new Intent(
					"com.miritix.felakuti.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(
					"com.miritix.felakuti.extra.PLAYER_TYPE",
					0);

			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start. onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.miritix.felakuti.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.felakuti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.felakuti.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.felakuti.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.felakuti.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Local broadcasts only reach receivers in this process. The same filters are used
				// for as long as the screen is started.
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.miritix.felakuti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.felakuti.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.felakuti.Audio539929.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so it first shows the "no track" state.
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already busy saving.
		if (playlistExpandable && !Audio539929_PlaylistManager.isBusySaving(
				this)) {
			savePlaylist();
		}

		// Cancelled before unbinding, so the pass stops checking tracks early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These cached views are looked up again on next use, which setTrackTitle and the state
		// handlers do.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// -1 means no swatch colour. Only then is the controls background left as it is.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The manager takes the playlist through setCurrentPlaylist, which must be set before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.miritix.felakuti.Audio539929.PlaylistManager.action.SAVE",
				null, this, Audio539929_PlaylistManager.class);
		saveIntent.putExtra(
				"com.miritix.felakuti.PlaylistManager.extra.FILENAME",
				"Audio539929_playlist.json");
		// The manager takes the playlist from this static holder, so it is set before the SAVE
		// intent is sent.
		Audio539929_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the given playlist to the audio service, keeping the
	// service's current track where the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new one is simply handed over. matches compares
		// against the playlist field, which the callers have already set to newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					// A playlist with another identity is never handed to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the service's current
					// item. Otherwise the item is looked up in the new playlist, first by equality
					// and then by URI. For example, the service is on X at index 4 and the new
					// playlist holds X at 2, so the current index becomes 2.
					int targetIndex = servicePlaylist.getCurrentTrackIndex();
					if (targetIndex == -1 || !AudioItem.areSameTrack(
						servicePlaylist.getTrack(targetIndex),
						audioService.getCurrentItem())) {
						AudioItem targetItem = audioService.getCurrentItem();
						if (targetItem != null) {
							targetIndex = newPlaylist.indexOf(targetItem);
							if (targetIndex == -1) {
								targetIndex = newPlaylist.indexOfUri(targetItem.uri);
							}
						} else {
							targetIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(targetIndex)) {
						newPlaylist.setCurrentTrackIndex(targetIndex);
					}
				}
				// The new playlist takes over the service's player state whenever the service had
				// a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * WHITE means use the toolbar theme's active colour, and any other value is used as is. The
	 * inactive colour comes from the theme, or equals the active one without a theme. The
	 * transport buttons and texts get the active colour, and shuffle and repeat start inactive.
	 */
	private void applyToolbarColors(int color) {
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveThemeResId(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeResId(this,
			R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}

		// Change the color filter for the buttons to match text color.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		String label = "Audio".toLowerCase() + "_event";
		return label;
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int typeResId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException(
				"Invalid type: " + String.valueOf(type));
		}
		return getString(typeResId);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a valid track, a track that is not a live
	 * stream and, for ringtones, a phone radio. Each failure shows a toast. Otherwise
	 * SetRingtoneService gets the item, its audio folder and the type, and reports back with
	 * broadcasts.
	 */
	private void setRingtoneOrSound(int selectedIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			AudioItem selectedItem = null;
			String audioFolder = currentPlaylist.audioFolder;
			if (currentPlaylist.isValidIndex(selectedIndex)) {
				selectedItem = currentPlaylist
						.getTrack(selectedIndex);
			}

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent startIntent = new Intent(this,
							SetRingtoneService.class);
					startIntent.putExtra(
							"com.miritix.felakuti.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					startIntent.putExtra(
							"com.miritix.felakuti.SetRingtoneService.AUDIO_FOLDER",
							audioFolder);
					startIntent.putExtra(
							"com.miritix.felakuti.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(startIntent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			// The local playlist is reshuffled every time SHUFFLE is chosen, even if it already
			// was.
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the local
				// one. When both hold the same order, for example after onServiceConnected adopted
				// the service's instance, it is not shuffled a second time.
				boolean needsShuffle = true;
				if (playlist != null) {
					needsShuffle = !servicePlaylist.hasSameOrder(
						playlist);
				}
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		invalidateOptionsMenu();

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"PLAYLIST_MODE",
						mode.name());
				// commit writes at once, so getSavedShuffleMode sees the new value straight away.
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// The service gets the mode even when it plays another playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		invalidateOptionsMenu();

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"REPEAT_MODE",
						mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the text can be shown again after
		// a restore.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// Stops only once the time view has been found. Otherwise the blinker keeps running.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Makes index current in the local playlist, then, if the adapter has that track and the
	 * service is known, hands the playlist to the service and sends PLAY with the index. Without
	 * the service only the local index moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentTrackIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getTrack(index) : null;
		if (trackItem != null && audioService != null) {
			// Start playing the selected track.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(
					audioService.getActionPlay(), null, this, audioService.getClass());
			playIntent.putExtra(
					"com.miritix.felakuti.extra.TRACK_INDEX",
					index);
			startService(playIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// Not yet connected: the same play intent is used to bind, and onServiceConnected then
			// refreshes the screen.
			if (!serviceBound) {
				serviceBinding = true;

				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// One file holds the shuffle and repeat modes, under PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences(
		"com.miritix.felakuti.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns null only when there are no preferences, because it defaults
		// to OFF. So the playlist and service fallbacks apply only then. Nothing saved yet gives
		// OFF.
		RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode. With no saved value the answer is SEQUENTIAL.
		ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String stringValue = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant.
			result = RepeatMode.valueOf(stringValue);
		}

		return result;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String stringValue = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(stringValue);
		}

		return result;
	}

	/**
	 * Syncs the slider, times, title and play/pause buttons with the service when it plays this
	 * playlist. Otherwise the controls are disabled, reset to zero and the title shows "no track".
	 * Nothing happens when the layout has no seek bar.
	 */
	private void updatePlaybackUi() {
		// Slider, message, and playButton.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				boolean prepared = audioService.isPrepared();
				if (prepared) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The service text replaces the title only when none is shown yet or it reads
					// "no track", so an error or other message stays.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeString;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormat.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// Starts the once-a-second progressUpdater chain while playing.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only touches made by the user seek. Progress set by code does not
							// loop back into the service.
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormat
										.format(progress));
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

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// With no service, or another playlist playing, the seek bar cannot be dragged.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// No current player, so there's no state to reflect.
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean inIsPlaying) {
		// The pause button shows only when playing and the service is on this playlist. Otherwise
		// the play button shows.
		final boolean isPlaying = inIsPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Compares playlist identity with isSamePlaylist. The service's playlist may be null.
		return audioService !=null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		// The final setColorFilter replaces any filter set inside a case, so ALL_TRACKS ends up
		// tinted with activeColor. ONE_TRACK and ALL_TRACKS are tinted active and OFF inactive.
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int adjustedColor;
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				adjustedColor = inactiveColor;
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				adjustedColor = activeColor;
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(
					ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				adjustedColor = activeColor;
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				adjustedColor = inactiveColor;
				break;
			}
			repeatIcon.setColorFilter(adjustedColor, Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleIcon
				= (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int adjustedColor;
			switch (mode) {
			// SHUFFLE only changes the tint and keeps whatever drawable the button has.
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				adjustedColor = inactiveColor;
				break;

			case SHUFFLE:
				adjustedColor = activeColor;
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(adjustedColor, Mode.SRC_IN);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when none is, in this activity's own
			// preferences, along with the player state and current track index.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentTrackIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the saved row, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);

			// Try to restore the position.
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void refreshPlaylistView() {
		// If there's no recycler view yet, just do nothing.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call. Later calls pass the new playlist to the same
		// adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(
				this,
				this, this,
				playlist,
				R.layout.audio_list_row_audio539929));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
				trackListAdapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		// Autoplay needs both the playlist and the service, so onServiceConnected handles the case
		// where the service connects later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always autoplays, while a paused
				// one does so only when it is on another playlist. For example, if the service is
				// paused on this same playlist, nothing plays.
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !isCurrentPlaylist) {
					// Play the track requested by the intent.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFromStart) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !isCurrentPlaylist) {
					// Play from the first track.
					playTrack(0);
				}
			} else {
				// No autoplay was asked for, so autoPlayFromStart is left untouched.
				return;
			}

			autoPlayFromStart = false;
		}
	}

	/**
	 * The manager gets a playlist with the screen's id and modes, built without fromResources, as
	 * its current one. The EXPAND intent names the resource arrays to expand and asks for a save
	 * afterwards. The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent(
				"com.miritix.felakuti.Audio539929.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio539929_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio539929/playlist_1";
		builder.creationMode = CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio539929_PlaylistManager.setCurrentPlaylist(
			playlist);
	startIntent.putExtra(
		"com.miritix.felakuti.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio539929_track_files);
	startIntent.putExtra(
		"com.miritix.felakuti.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio539929_track_titles);
	startIntent.putExtra(
		"com.miritix.felakuti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio539929_track_descriptions);
	startIntent.putExtra(
		"com.miritix.felakuti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio539929_track_types);
		startIntent.putExtra(
			"com.miritix.felakuti.PlaylistManager.extra.FILENAME",
			"Audio539929_playlist.json");
		startIntent.putExtra(
			"com.miritix.felakuti.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(startIntent);
		showRefreshAction();
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// A null action view returns the refresh item to its normal icon.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void showRefreshAction() {
		// Before the menu exists the request is stored, and onCreateOptionsMenu shows the spinner
		// once the item is found.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Show the progress once the menu item exists.
			startProgressWhenReady = true;
		}
	}

	private static boolean isExternalStorageMounted() {
		// True only in the fully mounted state. Read-only media counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private boolean hasPhoneService() {
		boolean result = false;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device with no telephony service object is treated as having a phone. Only
		// PHONE_TYPE_NONE counts as none.
		if (telephonyManager == null) {
			result = true;
		} else if (telephonyManager.getPhoneType() != TelephonyManager
				.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
		// The request is stored first, so onActivityResult(50) can pick it up when the system
		// settings screen returns.
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent goToSettings = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							// Opens the write-settings page for this package. The result arrives
							// in onActivityResult with code 50.
							goToSettings.setData(Uri.parse(
									"package:com.miritix.felakuti"));
							startActivityForResult(
								goToSettings, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Cancelling
		// the dialog goes to the separate cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private boolean isNewHtml(String html) {
		// A null URI counts as not new, so no status lookup is made for it.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state and then, on the main thread, swaps the progress dialog for the info
	 * dialog. With stats, the stream's song title goes after a blank line under the track title,
	 * and a status block lists online state, listeners, peak, maximum and bitrate. Without stats,
	 * only the title and description show.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog.
					removeDialog(3);

					String metadata = "";
					if (stats != null && stats != StreamStats.empty())
					{
						String lineBreak = System.getProperty(
								"line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackTitle = item.title +
								lineBreak + lineBreak +
								stats.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// Show the stream information.
						metadata = getString(
							stats.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineBreak +
							getString(
								R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners)
							+ lineBreak +
							getString(
								R.string.metadata_peak_listeners,
								stats.peakListeners) + lineBreak +
							getString(
								R.string.metadata_max_listeners,
								stats.maxListeners) + lineBreak +
							getString(
								R.string.metadata_bitrate,
								stats.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = metadata;

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// A stream whose lookup gave no figures is remembered and not asked again.
					if ((stats == null || stats == StreamStats.empty()) && isNewHtml(item.uri)) {
						// Recorded after the dialog is shown, so only the next lookup of this
						// stream is skipped.
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service object, which works because the service
			// runs in this process.
			LocalServiceBinder typedBinder
					= (LocalServiceBinder) binder;
			audioService = (AudioService) typedBinder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlists are synced, so it reflects whatever the service holds
			// right now.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == PlayerState.Paused) {
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				// Try to sync the local playlist with the audio
				// service's copy.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
					// If the service already holds this playlist with tracks, the activity adopts
					// the service's instance, so index and order changes are shared. A service
					// with an empty or missing playlist gets the activity's instead.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// If the servicePlaylist is the same, just use it.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService
							.setAutoResume(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService
						.setAutoResume(false);
				}

				// Play the requested track, if any.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFromStart = false;
				} else if (autoPlayFromStart) {
					playTrack(0);
					autoPlayFromStart = false;
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIcon(getShuffleMode());
			// getShuffleMode and getRepeatMode may fall back to the service's modes, so the icons
			// are redrawn once it is known.
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder gives a direct reference to the cache service in the same process.
			LocalServiceBinder cacheBinder = (LocalServiceBinder) binder;
			audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before the old file named for this screen is
			// merged into it, and only then does the sync pass run.
			audioCacheService.switchCache("audio_cache.dat");

			audioCacheService.startMergeAndDelete("Audio539929_cache.dat");

			// A new pass runs on every cache connection and reads the activity's playlist and both
			// services.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio539929.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

}
