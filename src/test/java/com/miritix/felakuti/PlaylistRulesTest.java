/*
 * Checks Playlist's movement rules with no screen or service involved. A helper builds a playlist
 * of N URL tracks, and each test steps it with next and previous under the repeat and shuffle
 * modes. Results are read through getCurrentTrackIndex, where -1 means playback has run off the
 * end.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miritix.felakuti.Playlist.AdvanceReason;
import com.miritix.felakuti.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules the audio service follows through Playlist.next and previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * The file array is passed twice and the third array holds only nulls; only the number and
     * order of the tracks matter here.
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1:8539/audio/track" + i + ".wav";
            types[i] = "url";
        }
        return new Playlist.PlaylistBuilder("rules", "Rules")
                .addTracks(files, files, new String[count], types).build();
    }

    @Test
    public void repeatModesDecideNextAndPrevious() {
        Playlist p = playlist(3);
        assertEquals(0, p.getCurrentTrackIndex());
        // OFF: on to the last, then off the end (stop); previous stays at the first
        p.previous();
        assertEquals(0, p.getCurrentTrackIndex());
        // Both TRACK_COMPLETED and MANUAL advance under OFF; from index 2, a completion then gives
        // -1.
        p.next(AdvanceReason.TRACK_COMPLETED);
        p.next(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentTrackIndex());
        p.next(AdvanceReason.TRACK_COMPLETED);
        assertEquals(-1, p.getCurrentTrackIndex());

        // ONE_TRACK: a finished track plays again, a manual next moves on and wraps
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Set back to 2, because the OFF run left the index at -1.
        p.setCurrentTrackIndex(2);
        p.next(AdvanceReason.TRACK_COMPLETED);
        assertEquals(2, p.getCurrentTrackIndex());
        // From the last track, a manual next wraps to 0 even though a completion would have
        // repeated.
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentTrackIndex());

        // ALL_TRACKS: wraps both ways
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From 0, previous wraps to the last index, 2, and a completion there wraps to 0.
        p.previous();
        assertEquals(2, p.getCurrentTrackIndex());
        p.next(AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, p.getCurrentTrackIndex());
    }

    @Test
    public void shuffledOrderVisitsEachTrackOnce() {
        Playlist p = playlist(12);
        Playlist plain = playlist(12);
        // Two fresh playlists of the same size share an order, so the mismatch after shuffle shows
        // the order really changed.
        assertTrue(p.hasSameOrder(plain));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 5 is set before shuffle and comes out as the first track visited, so shuffling
        // keeps the current track first.
        p.setCurrentTrackIndex(5);
        p.shuffle();
        assertFalse(p.hasSameOrder(plain));

        List<Integer> visited = new ArrayList<>();
        // Walks under the default OFF mode until next gives -1; 12 entries that are all distinct
        // mean every track was visited exactly once.
        for (int i = p.getCurrentTrackIndex(); i != -1; i = p.getCurrentTrackIndex()) {
            visited.add(i);
            p.next(AdvanceReason.TRACK_COMPLETED);
        }
        assertEquals(12, visited.size());
        assertEquals(12, new HashSet<>(visited).size());
        assertEquals(5, (int) visited.get(0));
        // previous walks the same order back
        p.previous();
        // From the -1 end, previous goes back to the last shuffled track, then to the one before
        // it.
        assertEquals(visited.get(11), Integer.valueOf(p.getCurrentTrackIndex()));
        p.previous();
        assertEquals(visited.get(10), Integer.valueOf(p.getCurrentTrackIndex()));

        // ALL_TRACKS wraps to the start of the shuffled order
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From the last track of the shuffled order, a completion wraps to that order's first
        // track, 5, and not to index 0.
        p.setCurrentTrackIndex(visited.get(11));
        p.next(AdvanceReason.TRACK_COMPLETED);
        assertEquals(5, p.getCurrentTrackIndex());
    }
}
