/*
 * Checks a screen end to end, once on each of the two screens. It launches the screen by class
 * name, with an optional AutoPlayTrack extra, and reads its toolbar, track list and player bar. It
 * then drives the AudioService through row taps, transport buttons, the seek bar and the toolbar's
 * repeat menu. After each action the host runs for a few hundred milliseconds, and assertPlaying
 * checks the service state, the playlist index, the current item and the player bar together. The
 * tall qualifier lays out every row, so list children line up with adapter positions.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Opening, playing a row or the AutoPlayTrack extra, and transport, on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp") // every row on screen
public class ScreenPlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each run pairs the screen's class name, which is also the prefix of its resource arrays,
        // with the string id of its expected title.
        return Arrays.asList(new Object[]{"Audio539919", R.string.Audio539919_activity_title},
                new Object[]{"Audio539929", R.string.Audio539929_activity_title});
    }

    private final String screen;
    private final int title;
    private AppHost host;
    private Activity activity;

    public ScreenPlaybackTest(String screen, int title) {
        this.screen = screen;
        this.title = title;
    }

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void opensWithTitleTrackListAndIdlePlayerBar() throws Exception {
        launch(-1);
        Resources res = activity.getResources();
        // The screen's resource arrays, looked up by name, describe its entries in order.
        String[] titles = array("titles"), descs = array("descriptions"), types = array("types");
        assertEquals(res.getString(title), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        int row = 0;
        // Other entries take one row each, but a playlist entry's inner loop consumes every
        // remaining child, so a playlist is expected as the last entry.
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equals("playlist")) { // its M3U entries, described by the entry
                int first = row;
                for (; row < list.getChildCount(); row++) {
                    assertEquals(descs[i], rowText(list, row, R.id.row_description));
                }
                assertTrue("expanded entries", row > first);
            } else {
                assertEquals(titles[i], rowText(list, row, R.id.row_title));
                assertEquals(descs[i], rowText(list, row++, R.id.row_description));
            }
        }
        // The rows counted must equal the adapter's count, so no row goes unchecked.
        assertEquals(row, list.getAdapter().getItemCount());
        // Idle player bar: no track, both times at 0:00, play shown, pause gone, and an empty ad
        // container.
        assertEquals(res.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(0, ((ViewGroup) view(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tappingRowPlaysItWithTimesAndPause() throws Exception {
        launch(-1);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Row 1's track shows a total of 0:04, and one second of main-looper time must move the
        // seek bar and bring the current time to 0:01.
        list.getChildAt(1).performClick();
        host.run(500);
        assertPlaying(1);
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        int before = seekBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("progress moves", seekBar.getProgress() > before);
        assertEquals("0:01", text(R.id.time_current));

        // a row whose audio cannot be opened says so and offers play again
        AudioItem broken = track(2);
        // The shadow player throws for this row's data source, so opening fails: the service
        // stops, and the title reads Unable to play followed by the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.uri), new IOException("gone"));
        list.getChildAt(2).performClick();
        host.run(300);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("Unable to play " + broken.title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceServiceConnects() throws Exception {
        // Launched with AutoPlayTrack 2, playback starts once the service connects, with no tap
        // needed.
        launch(2);
        assertPlaying(2);
    }

    @Test
    public void transportPauseBlinksPlaySeekNextPreviousStop() throws Exception {
        launch(-1);
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        HashSet<Integer> seen = new HashSet<>();
        // Four 500 ms steps; while paused, the current time's visibility must take both values.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertEquals("time blinks", new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        click(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // After resuming, seeking to 3000 ms must show 0:03 and place the service at or past that
        // point.
        seek(3000);
        assertTrue(service().getCurrentPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        // Stop is a toolbar menu entry, not a button; stopping resets the time to 0:00 and shows
        // play again.
        menu(R.id.stop);
        host.run(300);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void endOfTrackMovesOnAsRepeatModeSays() throws Exception {
        launch(-1);
        // The last adapter position, used to run off the end under OFF and to wrap under
        // repeat-all.
        int last = ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() - 1;
        // Under OFF, a finished track moves on to the next row, and the end of the last row stops
        // playback.
        menu(R.id.repeat_mode_off);
        tap(1);
        finishTrack();
        assertPlaying(2);
        tap(last);
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Repeat-single plays row 1 again; repeat-all wraps from the last row to row 0.
        menu(R.id.repeat_mode_single);
        tap(1);
        finishTrack();
        assertPlaying(1);

        menu(R.id.repeat_mode_all);
        tap(last);
        finishTrack();
        assertPlaying(0);
    }

    private void launch(int autoPlayTrack) throws Exception {
        // Launched by class name, so both screens share one path; the host then runs 1.5 s so the
        // screen settles before any checks.
        String name = "com.miritix.felakuti." + screen;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, name);
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        host.run(1500);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioItem track(int index) {
        return ((TrackListAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getTrack(index);
    }

    /** The service plays the screen's row index; the player bar shows its title and pause. */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(index, service().getPlaylist().getCurrentTrackIndex());
        assertEquals(track(index).title, service().getCurrentItem().title);
        assertEquals(track(index).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    /**
     * Calls the activity's OnTrackClickListener with the adapter index, so no row view is needed.
     */
    private void tap(int index) {
        ((TrackListAdapter.OnTrackClickListener) activity).onTrackClick(index);
        host.run(300);
    }

    private void click(int id) {
        view(id).performClick();
        host.run(300);
    }

    private void menu(int id) {
        // Asserts that the screen handled the item.
        assertTrue(activity.onOptionsItemSelected(((Toolbar) view(R.id.toolbar)).getMenu().findItem(id)));
    }

    private void seek(int position) {
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, the path a drag takes;
        // setting the progress in code would report fromUser false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        host.run(100);
    }

    /** Seeks close to the end, then lets the clock run past it. */
    private void finishTrack() {
        // For example, a 4000 ms track is sought to 3500, and 700 ms of main-looper time then
        // passes its end by 200 ms so completion fires; the final run lets the service act on it.
        seek(service().getDuration() - 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        host.run(100);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Arrays are named by the screen, then _track_, then the kind, as in Audio539919_track_titles,
     * and are resolved by identifier at run time.
     */
    private String[] array(String kind) {
        Resources res = activity.getResources();
        return res.getStringArray(res.getIdentifier(screen + "_track_" + kind, "array",
                activity.getPackageName()));
    }
}
