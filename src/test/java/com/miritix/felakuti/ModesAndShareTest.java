/*
 * Runs each test once per screen, Audio539919 and Audio539929, each paired with its array of track
 * titles. Each test launches the screen over a fresh AppHost and acts through the indicators,
 * toolbar menu items, row clicks and row context menus. It then checks toasts, the AudioService
 * modes, checked menu items and the text of the share intent. The controller field holds the
 * screen launched last, which tearDown closes.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.miritix.felakuti.Playlist.RepeatMode;
import com.miritix.felakuti.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Shuffle and repeat modes and sharing from the menus, on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesAndShareTest {
    /**
     * The remote track served by the local audio host; shared text for that track ends with this
     * URL.
     */
    private static final String TRACK2 = "http://127.0.0.1:8539/audio/track2.wav";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The {0} name puts each screen class into the test's name.
        return Arrays.asList(new Object[][]{
                {Audio539919.class, R.array.Audio539919_track_titles},
                {Audio539929.class, R.array.Audio539929_track_titles}});
    }

    @Parameter(0)
    public Class<? extends AndromoActivity> screen;
    @Parameter(1)
    public int titlesRes;
    private AppHost host;
    /**
     * Set by launch and closed by tearDown, so every test must launch at least once.
     */
    private ActivityController<? extends AndromoActivity> controller;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeatWithAToastEach() {
        AndromoActivity activity = launch();
        // Modes are read from the service object the host created, the same one the screen binds
        // to.
        AudioService service = host.service(AudioService.class);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffle switches between only two states.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Starting from OFF, each click moves repeat one step, ONE_TRACK, ALL_TRACKS, OFF, with
        // one toast per step.
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void subMenusSetTheModesShowThemCheckedAndANewInstanceReadsThemBack() {
        AndromoActivity activity = launch();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.repeat_mode_single));
        // Lets the mode changes reach the service and come back to the menu before the checks.
        host.run(200);
        assertChecked(activity, R.id.shuffle_mode_on, R.id.repeat_mode_single);

        // Closing and launching again shows the modes are kept outside the activity instance.
        controller.pause().stop().destroy();
        activity = launch();
        assertChecked(activity, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        // From ONE_TRACK the next step is ALL_TRACKS, so the new screen's indicator also picked up
        // the kept mode.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsNowPlayingElseSelectedTrackElseAppName() {
        AndromoActivity activity = launch();
        String[] titles = activity.getResources().getStringArray(titlesRes);
        TrackListAdapter.OnTrackClickListener rows =
                (TrackListAdapter.OnTrackClickListener) activity;
        MenuItem share = menu(activity).findItem(R.id.share);
        // Sequential order without repeat, so next past the last track stops instead of wrapping
        // round.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_off));
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.repeat_mode_off));

        // A remote track playing: its title and URL.
        rows.onTrackClick(1);
        // Row 1 is the remote track, so its URL follows the title.
        host.run(500);
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to " + titles[1] + " " + TRACK2, sharedText(activity));

        // Stopped (options menu): the selected track, here the bundled one, so no URL.
        rows.onTrackClick(0);
        // Row 0 is the bundled track, which has no URL to share.
        host.run(500);
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.stop));
        host.run(500);
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to " + titles[0], sharedText(activity));

        // Next past the last track stops with nothing selected: the app's name.
        rows.onTrackClick(list(activity).getAdapter().getItemCount() - 1);
        host.run(500);
        // After the last row, next stops playback and leaves nothing selected.
        activity.findViewById(R.id.next).performClick();
        host.run(500);
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Felakuti Radio", sharedText(activity));
    }

    @Test
    public void shareFromARowsContextMenuSendsThatTrack() {
        AndromoActivity activity = launch();
        String[] titles = activity.getResources().getStringArray(titlesRes);

        // Each context item carries its row position as its item id, which is how the activity
        // picks the track.
        activity.onContextItemSelected(contextShareItem(activity, 1));
        assertEquals("Listening to " + titles[1] + " " + TRACK2, sharedText(activity));
        activity.onContextItemSelected(contextShareItem(activity, 0));
        assertEquals("Listening to " + titles[0], sharedText(activity));
    }

    private AndromoActivity launch() {
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup();
        host.run(1500);
        return controller.get();
    }

    private static Menu menu(AndromoActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static RecyclerView list(AndromoActivity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static void assertChecked(AndromoActivity activity, int... ids) {
        for (int id : ids) {
            assertTrue(activity.getResources().getResourceEntryName(id) + " checked",
                    menu(activity).findItem(id).isChecked());
        }
    }

    /** The share entry (group 4) of the row's long-press menu, built as Android does. */
    private static MenuItem contextShareItem(AndromoActivity activity, int row) {
        // ContextMenuBuilder is the framework's own menu class; the row's context-menu listener
        // fills it just as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Group 4 marks the share entry, whose item id must equal the row position.
            if (menu.getItem(i).getGroupId() == 4) {
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no share entry for row " + row);
    }

    /** The text of the ACTION_SEND text/plain intent just started, inside a chooser or not. */
    private static String sharedText(AndromoActivity activity) {
        // getNextStartedActivity takes the intent off the queue, so each share is read once and in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser wraps the actual send intent in EXTRA_INTENT.
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
