/*
 * Runs every case twice, once on Audio539919 and once on Audio539929, by opening a track's info
 * from its row's long-press context menu. The click must first show a progress dialog; after
 * AppHost.run the info dialog is read and closed. AppHost and its LocalAudioHost serve the remote
 * file, the live stream and the 7.html figures. `listen` holds real live connections open so that
 * the figures change, and tearDown closes them before stopping the host. The AndroidManagedDialogs
 * shadow makes the activity's managed-dialog calls run the framework's code rather than
 * Robolectric's.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miritix.felakuti.host.LocalAudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Track info from a row's context menu, on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.AndroidManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The name pattern labels each run with the screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio539919.class}, {Audio539929.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Live streams opened by `listen` stay open for the rest of the test so the host keeps
     * counting them as current listeners.
     */
    private final List<InputStream> listeners = new ArrayList<>();
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run(2000);
    }

    @After
    public void tearDown() throws Exception {
        for (InputStream in : listeners) {
            in.close();
        }
        host.stop();
    }

    @Test
    public void assetAndRemoteFileShowArtistAlbumYearFromMetadata() {
        // track1.wav is matched against the row URIs as a bare name, not a URL. A track that is
        // not a stream must hide shoutcast_text.
        View info = askInfo("track1.wav");
        assertEquals("Bundled Artist|Bundled Album|2019", artistAlbumYear(info));
        assertTrue(text(info, R.id.title_text).length() > 0);
        assertTrue(text(info, R.id.description_text).length() > 0);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // This remote file is served by the local host on port 8539, as /audio/track2.wav.
        info = askInfo("http://127.0.0.1:8539/audio/track2.wav");
        assertEquals("Remote Artist|Remote Album|2021", artistAlbumYear(info));
    }

    @Test
    public void lookupPendingWhenTheScreenIsRecreatedInANewProcessShowsTheInfo() {
        clickTrackInfo("track1.wav");
        Bundle state = new Bundle();
        // The state is saved while the lookup is still pending: the track was clicked, but the
        // host has not run, so the progress dialog still shows.
        controller.pause().stop().saveInstanceState(state).destroy();
        // A new process: no manager holds a playlist, so the screen's own may still be loading.
        Audio539919_PlaylistManager.setCurrentPlaylist(null);
        Audio539929_PlaylistManager.setCurrentPlaylist(null);
        // The test passes only if the rebuilt screen resumes the saved lookup and, after host.run,
        // shows its info dialog.
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        host.run(1500);
        assertEquals("Bundled Artist|Bundled Album|2019", artistAlbumYear(shownInfo()));
    }

    @Test
    public void liveStreamShowsSongAndFiguresThatFollowTheListeners() throws Exception {
        // One listener is open before asking, so 7.html reports "1,1,1,32,1,128,Local Tone Radio".
        // These figures become Status online, Listeners 1 (1 unique), Peak 1, Maximum 32 and
        // Bitrate 128.
        listen("first");
        View info = askInfo(AppHost.LIVE);
        print("live", info);
        assertTrue(text(info, R.id.title_text).endsWith("\n\nLocal Tone Radio"));
        // "||" means artist, album and year are all hidden, since `text` reads a hidden view as
        // "".
        assertEquals("||", artistAlbumYear(info));
        assertEquals("Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                + "Maximum listeners: 32\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));

        // The song title may hold commas (the 7.html line's last field) and HTML entities.
        host.audioHost.setSongTitle("Tones, Live &amp; Loud");
        // The second connection has a different User-Agent, so the unique count becomes 2. The
        // first stream is still open, so current and peak are also 2. The expected title shows
        // "&amp;" decoded to "&".
        listen("second");
        info = askInfo(AppHost.LIVE);
        print("live again", info);
        assertTrue(text(info, R.id.title_text).endsWith("\n\nTones, Live & Loud"));
        assertTrue(text(info, R.id.shoutcast_text)
                .contains("Listeners: 2 (2 unique)\nPeak listeners: 2\n"));
    }

    @Test
    public void unusable7HtmlToastsAndIsNotAskedAgain() {
        // The broken page has no comma-separated line. The lookup must end in the toast, and the
        // progress dialog, which is the latest dialog, must be closed.
        host.audioHost.setBroken7Html(true);
        clickTrackInfo(AppHost.LIVE);
        host.run(1500);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A new lookup would find figures now; the remembered URL shows the dialog without them.
        host.audioHost.setBroken7Html(false);
        View info = askInfo(AppHost.LIVE);
        assertTrue(text(info, R.id.title_text).length() > 0);
        // No figures are shown even though the host could now serve them.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreachableServerToastsAndIsAskedAgain() throws Exception {
        // With the server socket closed the connection fails, and the same toast is expected.
        host.audioHost.stop();
        clickTrackInfo(AppHost.LIVE);
        host.run(1500);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());

        // A fresh host binds the same default port that AppHost.LIVE names. It has no listeners
        // counted, yet it still reports online, and this test requires that the failed lookup did
        // not stop the screen from asking again.
        LocalAudioHost back = new LocalAudioHost(LocalAudioHost.DEFAULT_PORT);
        back.start();
        try {
            View info = askInfo(AppHost.LIVE);
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            back.stop();
        }
    }

    /** Long-presses the row of uri and picks "Track info" in its context menu. */
    private void clickTrackInfo(String uri) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        // The last matching row wins. If no row matches, `row` stays -1, the view-holder lookup
        // returns null and the long click throws NullPointerException.
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getTrack(i).uri.equals(uri)) {
                row = i;
            }
        }
        // RecyclerView binds view holders only after measure and layout. At 480x1600 only rows
        // that fit in 1600 px get a holder, and a row below that fails like an unknown URI.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu appears as a framework AlertDialog with a ListView. Its entries are
        // compared by their string value against the localized "Track info" label.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getCount(); i++) {
            if (wanted.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                // The lookup must be asynchronous: a ProgressDialog has to be showing right after
                // the click.
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress instanceof ProgressDialog && progress.isShowing());
                return;
            }
        }
        throw new AssertionError("no track info entry for " + uri);
    }

    /** Asks for the info of uri's row and returns the content of the info dialog it shows. */
    private View askInfo(String uri) {
        clickTrackInfo(uri);
        // Gives the app 1500 ms through AppHost.run to finish the lookup before the info dialog is
        // read.
        host.run(1500);
        return shownInfo();
    }

    /** Closes the info dialog that shows and returns its content. */
    private View shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        // The content view is taken before the dialog closes. It is then read by `text` after the
        // dialog has been dismissed.
        View info = dialog.findViewById(R.id.scrollview);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idles the main looper so the dismiss posted by the button click is processed before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return info;
    }

    /** Opens a live connection that the host counts (its own User-Agent: a unique listener). */
    private void listen(String agent) throws Exception {
        URLConnection connection = new URL(AppHost.LIVE).openConnection();
        connection.setRequestProperty("User-Agent", "TrackInfoTest-" + agent);
        InputStream in = connection.getInputStream();
        listeners.add(in);
        // serveLive counts the listener after sending headers but before any audio. Receiving 16
        // body bytes therefore proves this connection is already counted.
        for (int i = 0; i < 16; i++) {
            assertTrue(in.read() >= 0);
        }
    }

    private void print(String what, View info) {
        System.out.println(screen.getSimpleName() + " " + what + ": "
                + (text(info, R.id.title_text) + " | " + text(info, R.id.shoutcast_text)).replace('\n', '/'));
    }

    private static String artistAlbumYear(View info) {
        return text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|"
                + text(info, R.id.year_text);
    }

    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        // A view that is not visible reads as "", so a hidden field and an empty one look the
        // same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Android's own managed dialogs: Robolectric's showDialog prepares a dialog only when it
     * creates it, and its removeDialog does not dismiss the dialog.
     */
    @Implements(Activity.class)
    public static class AndroidManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow is attached to, which the reflector calls below act on.
         */
        @RealObject private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own showDialog through the reflector instead of ShadowActivity's
            // version.
            return reflector(ActivityDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, real).removeDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, real).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface ActivityDialogs {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);

            @Direct void dismissDialog(int id);
        }
    }
}
