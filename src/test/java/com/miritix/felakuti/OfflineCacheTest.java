/*
 * Drives the audio cache from the user's side, once for each of the two screens the runner passes
 * in. Each test long-presses a list row and picks a context-menu entry by its visible title. It
 * then polls the AppHost in 100 ms steps until the AudioCacheService record, the cache file or the
 * AudioService player reaches the expected state. The static cache maps are cleared before every
 * host starts, so no records carry over between tests or across the simulated restart. The
 * controller field always holds the screen launched last, and the list helpers read their rows
 * from it.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Offline cache, on both screens: a row's context menu downloads, plays and deletes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OfflineCacheTest {
    private static final String TRACK2 = "http://127.0.0.1:8539/audio/track2.wav"; // row 1 on both screens
    /**
     * Not used by any row: the restart test queues it straight through the service while no screen
     * is open.
     */
    private static final String TRACK3 = "http://127.0.0.1:8539/audio/track3.wav";

    /**
     * Each test runs once per screen class, and the run is labelled with that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio539919.class}, {Audio539929.class}});
    }

    private final Class<? extends Activity> screen;
    private AppHost host;
    /**
     * Replaced on every launch; the restart test destroys the old screen by hand before launching
     * again.
     */
    private ActivityController<? extends Activity> controller;

    public OfflineCacheTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before the host exists, because the maps are static and the new service would
        // otherwise read back an earlier test's records.
        forgetCacheMaps();
        host = new AppHost();
        launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void downloadOnlyKeepsTheFileAndDeleteRemovesIt() {
        assertFalse(titles(0).contains(host.app.getString(R.string.audio_context_menu_download))); // bundled
        pick(1, R.string.audio_context_menu_download);
        // The file lands in the cache directory under the URL's last path segment, and the record
        // stores that same name.
        File file = new File(cache().getCacheDirectory(), "track2.wav");
        until(() -> cache().getCacheItem(TRACK2).state == CacheItem.CacheState.DOWNLOADED);
        CacheItem record = cache().getCacheItem(TRACK2);
        assertEquals("track2.wav", record.fileName);
        assertTrue(record.downloaded);
        // 40044 is the expected byte length of the served file, so a partial or empty download
        // fails here; the cancel test expects the same value as the progress maximum.
        assertEquals(40044, file.length());
        // Asking again downloads nothing and leaves no download notification behind.
        assertTrue(cache().downloadWithDefaults(TRACK2));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));

        pick(1, R.string.audio_context_menu_delete_download);
        // The service goes away before the background delete reports back.
        AudioCacheMap records = AudioCacheService.getCacheMap("audio_cache.dat");
        cache().onDestroy();
        until(() -> !records.getItem(TRACK2).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheFileAndTheRowMenuControlsIt() throws Exception {
        // Download-and-play hands the cached file to the player, not the URL, as the data-source
        // check below proves.
        pick(1, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        until(player::isPlaying);
        // Row 0 is not the playing row, so its menu lacks pause: the transport entries follow the
        // row that is playing.
        assertFalse(titles(0).contains(host.app.getString(R.string.audio_context_menu_pause)));
        assertEquals(DataSource.toDataSource(cache().getCachedPath(TRACK2)), dataSource(player));

        pick(1, R.string.audio_context_menu_pause);
        until(player::isPaused);
        pick(1, R.string.audio_context_menu_play);
        until(player::isPlaying);
        // A second of playback first, so the rewind has a position to fall back from.
        host.run(1000);
        pick(1, R.string.audio_context_menu_rewind);
        // Under 500 ms rather than exactly zero, because playback continues while the host runs.
        until(() -> player.getCurrentPosition() < 500);
        pick(1, R.string.audio_context_menu_stop);
        until(player::isStopped);
    }

    @Test
    public void cancelStopsASlowDownloadThatShowsItsProgress() {
        // Throttled so the transfer is still running after 1500 ms of host time, which leaves the
        // notification up to inspect and the download still there to cancel.
        host.audioHost.setThrottle(2000);
        pick(1, R.string.audio_context_menu_download);
        host.run(1500);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // Progress max is the file's full length, and a progress above zero shows that bytes had
        // already arrived.
        assertEquals("track2.wav", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(40044, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        pick(1, R.string.audio_context_menu_cancel_download);
        until(() -> cache().getCacheItem(TRACK2).state == CacheItem.CacheState.CANCELLED);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        // Cancelling must leave neither the finished name nor the .part name behind.
        assertFalse(new File(cache().getCacheDirectory(), "track2.wav").exists());
        assertFalse(new File(cache().getCacheDirectory(), "track2.wav.part").exists());
    }

    @Test
    public void recordsSurviveARestartAndSyncWithTheFilesOnStart() throws Exception {
        pick(1, R.string.audio_context_menu_download);
        until(() -> cache().getCacheItem(TRACK2).state == CacheItem.CacheState.DOWNLOADED);
        host.run(500); // the saver writes audio_cache.dat
        // The activity goes down before the host; with the static maps forgotten afterwards, any
        // record found after relaunch can only come from what was saved to disk.
        controller.pause().stop().destroy();
        host.stop();
        forgetCacheMaps(); // a new process
        host = new AppHost();
        // A download asked for before the screen has chosen the cache file joins the saved records.
        assertTrue(cache().downloadWithDefaults(TRACK3));
        // Launching lets the screen choose its cache file; the saved TRACK2 record and the queued
        // TRACK3 request must then both read as downloaded.
        launch();
        until(() -> cache().getCacheItem(TRACK2).downloaded);
        until(() -> cache().getCacheItem(TRACK3).downloaded);

        // The file is deleted behind the cache's back; relaunching checks that start-up marks a
        // record whose file is missing as not downloaded.
        assertTrue(new File(cache().getCachedPath(TRACK2)).delete());
        controller.pause().stop().destroy();
        launch();
        until(() -> !cache().getCacheItem(TRACK2).downloaded);
    }

    @Test
    public void refusedTypeAndMissingFileEndInError() {
        // One URL is refused for its content type and the other does not exist; both requests are
        // accepted at first, fail only in the background, and leave no file at the cached path.
        for (String url : new String[]{"http://127.0.0.1:8539/page.html", "http://127.0.0.1:8539/audio/gone.wav"}) {
            assertTrue(cache().downloadWithDefaults(url));
            until(() -> cache().getCacheItem(url).state == CacheItem.CacheState.ERROR);
            assertFalse(url, new File(cache().getCachedPath(url)).exists());
        }
    }

    /**
     * The screen class is set explicitly on the intent; setup takes the activity to resumed, and
     * row 1 is polled for because its view holder may not be bound straight after setup.
     */
    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(host.app, screen);
        controller = Robolectric.buildActivity(screen, intent).setup();
        until(() -> list().findViewHolderForAdapterPosition(1) != null);
    }

    /** Runs the host until the condition holds, failing after 5 s. */
    private void until(BooleanSupplier condition) {
        // i counts 100 ms steps: the check runs at i = 0 to 50, so the condition is tried at most
        // 51 times, with 50 runs (5000 ms) between tries, before the assertion fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 50);
            host.run(100);
        }
    }

    /**
     * Looked up on every call, so it follows the new host once the restart test replaces it.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    /** Long-presses a row, as a user would, and gives the titles its context menu lists. */
    private List<String> titles(int row) {
        // The long press must be handled; the menu then shows as an AlertDialog whose adapter
        // items turn into the title strings.
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    /** Picks the entry with that title from a row's context menu. */
    private void pick(int row, int title) {
        // Matched against the string resource's text, so a missing entry gives index -1 and a
        // failure message naming the title and the row.
        int i = titles(row).indexOf(host.app.getString(title));
        assertTrue(host.app.getString(title) + " in the menu of row " + row, i >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    /**
     * Reads the private player field by reflection, because the data source set on that
     * MediaPlayer is known only to its shadow.
     */
    private static Object dataSource(AudioService service) throws Exception {
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) player.get(service)).getDataSource();
    }

    /**
     * Null is stored under every name the tests use: the shared map and one map per screen.
     */
    private static void forgetCacheMaps() {
        for (String name : new String[]{"audio_cache.dat", "Audio539919_cache.dat", "Audio539929_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }
}
