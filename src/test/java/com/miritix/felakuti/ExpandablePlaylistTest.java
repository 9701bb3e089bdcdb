/*
 * Drives the Audio539929 screen through its playlist manager's load, expand and save cycle on the
 * test host, checking which rows appear, what is written to the app's files and when the refresh
 * spinner shows. Audio539919 is the screen whose list needs no expansion. Helpers start a screen
 * and run the host until rows appear and the manager is idle, close it so its save can finish, and
 * read the rows back through the adapter as title plus type key.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved playlist, its expansion through the playlist manager and the refresh action. */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    /**
     * Name of the saved copy in the app's files directory; it holds a JSON object with a timestamp
     * and a playlist with its tracks.
     */
    private static final String FILE = "Audio539929_playlist.json";
    /**
     * The six rows a fresh expansion and a saved copy of it must both show, in order.
     */
    private static final List<String> EXPANDED = Arrays.asList("Welcome Tone asset",
            "Meadow url", "Night Radio Live live", "Tone E330 url", "Tone G392 url", "Tone D294 url");
    /**
     * One day in milliseconds, the age the stale-copy test goes past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The managers' playlists are statics and would outlive the test's process otherwise.
        Audio539929_PlaylistManager.setCurrentPlaylist(null);
        // The other screen's manager is cleared too, since it is static in the same way.
        Audio539919_PlaylistManager.setCurrentPlaylist(null);
        // Each test gets its own host, so the local server and the services start fresh.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void expandsOnFirstStartThenShowsTheSavedCopyForADay() throws Exception {
        ActivityController<Audio539929> screen = start(Audio539929.class);
        assertEquals(EXPANDED, rows(screen.get()));
        // The first start also wrote the expansion to the file.
        assertEquals(6, saved().getJSONObject("playlist").getJSONArray("tracks").length());
        close(screen);

        // A new process within the day, with the playlist server gone: only the file can
        // give the six rows (an expansion would fail and show none).
        Audio539929_PlaylistManager.setCurrentPlaylist(null);
        host.audioHost.stop();
        screen = start(Audio539929.class);
        assertEquals(EXPANDED, rows(screen.get()));
        // No action view means no refresh spinner was left running by the load from the file.
        assertNull(refreshItem(screen.get()).getActionView());
        close(screen);
    }

    @Test
    public void savedPlaylistOlderThanADayIsExpandedAgainAndSaved() throws Exception {
        Playlist old = new Playlist.PlaylistBuilder("Audio539929/playlist_1", "old")
                .addTracks(new String[]{"track1.wav"}, new String[]{"Old Tone"},
                        new String[]{""}, new String[]{"asset"}).build();
        // A one-track playlist lets the result tell a new expansion (six rows) apart from the
        // stale file (one row).
        new Playlist.PlaylistLoader(old).write(host.app, FILE);
        // One hour past the day, so the copy is plainly older than the limit.
        long dayAndHourAgo = System.currentTimeMillis() - DAY - 60 * 60 * 1000;
        // Rewrites the file with only its timestamp changed to the old value.
        write(saved().put("timestamp", dayAndHourAgo));

        ActivityController<Audio539929> screen = start(Audio539929.class);
        assertEquals(EXPANDED, rows(screen.get()));
        JSONObject again = saved();
        // A newer timestamp shows the expansion was saved again.
        assertTrue(again.getLong("timestamp") > dayAndHourAgo);
        assertEquals(6, again.getJSONObject("playlist").getJSONArray("tracks").length());
        close(screen);
    }

    @Test
    public void unreadableSavedPlaylistEndsTheLoadInAnError() throws Exception {
        // Both managers get a file that is not JSON, so each must end its load with ERROR_LOADING.
        for (String name : new String[]{FILE, "Audio539919_playlist.json"}) {
            Files.write(new File(host.app.getFilesDir(), name).toPath(),
                    "not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Load intents are started directly, without any screen, and delivered by host.run.
        host.app.startService(Audio539929_PlaylistManager.createLoadIntent(host.app, FILE));
        host.app.startService(Audio539919_PlaylistManager.createLoadIntent(host.app,
                "Audio539919_playlist.json"));
        host.run(500);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio539929_PlaylistManager.readStatus(host.app));
        // The failed load must also clear the busy flags, which start waits on.
        assertFalse(busy());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio539919_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheManagerAnswersAndSurvivesAServerOutage()
            throws Exception {
        ActivityController<Audio539929> screen = start(Audio539929.class);
        Audio539929 activity = screen.get();
        MenuItem refresh = refreshItem(activity);

        // First with the playlist server up, then with it stopped: each refresh must end its
        // spinner and leave the six rows in place.
        for (boolean serverUp : new boolean[]{true, false}) {
            if (!serverUp) {
                host.audioHost.stop();
            }
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertNotNull("spinner while expanding", refresh.getActionView());
            // Polls while the host runs, since the spinner clears only when the manager's answer
            // reaches the screen.
            runUntil(() -> refresh.getActionView() == null, 5000);
            assertNull("spinner stopped, server up: " + serverUp, refresh.getActionView());
            assertEquals(EXPANDED, rows(activity));
        }

        // Still usable: a row plays, and stopping the screen saves what it shows.
        activity.onTrackClick(3);
        host.run(300);
        // Row 3 is Tone E330, a url track served by the local host, and AudioService must be
        // playing it.
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getState());
        close(screen);
        JSONObject playlist = saved().getJSONObject("playlist");
        assertEquals(6, playlist.getJSONArray("tracks").length());
        // The saved index equals the clicked row, so stopping the screen saved the current track
        // as well as the list.
        assertEquals(3, playlist.getInt("currentTrackIndex"));
    }

    @Test
    public void screenWithoutExpandableEntriesBuildsItsListDirectly() {
        ActivityController<Audio539919> screen = start(Audio539919.class);
        assertEquals(Arrays.asList("Evening Chime asset", "Sunrise url", "Harbour Lights url",
                "Felakuti Radio Live live"), rows(screen.get()));
        Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
        // No refresh action is offered when nothing can be expanded.
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
        close(screen);
        assertFalse(new File(host.app.getFilesDir(), "Audio539919_playlist.json").exists());
        // No file is written and the manager's status stays UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio539919_PlaylistManager.readStatus(host.app));
    }

    private <T extends Activity> ActivityController<T> start(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(host.app, cls);
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        // Waits up to five seconds of wall time for rows to appear and for the manager to be idle.
        runUntil(() -> !rows(screen.get()).isEmpty() && !busy(), 5000);
        return screen;
    }

    private void close(ActivityController<?> screen) {
        // Pause and stop come first, then the host runs so the save that stopping starts can
        // finish before destroy.
        screen.pause().stop();
        host.run(300);
        screen.destroy();
    }

    private boolean busy() {
        return Audio539929_PlaylistManager.isBusyLoading(host.app)
                || Audio539929_PlaylistManager.isBusySaving(host.app);
    }

    private void runUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        do {
            host.run(50);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // A final 200 ms run lets work started around the moment the condition became true finish.
        host.run(200);
    }

    private static MenuItem refreshItem(Activity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.refresh);
        assertNotNull("refresh action", item);
        return item;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        // A missing adapter counts as no rows instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem track = adapter.getTrack(i);
            // The type key gives asset, url or live, as in EXPANDED.
            rows.add(track.title + " " + track.type.key);
        }
        return rows;
    }

    private JSONObject saved() throws Exception {
        File file = new File(host.app.getFilesDir(), FILE);
        assertTrue("saved playlist file", file.exists());
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private void write(JSONObject json) throws Exception {
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(),
                json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
