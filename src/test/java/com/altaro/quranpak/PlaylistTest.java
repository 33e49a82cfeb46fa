/*
 * Robolectric tests for Playlist and AudioItem alone, with no screen or service. Each test builds
 * small playlists through the playlist helper and checks navigation under the repeat and shuffle
 * modes, lookup by instance and by URI, the three kinds of playlist equality, expandability from
 * resource arrays, and an AudioItem's round trip through a Parcel.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist with one track per URI, each track titled "t" and typed REMOTE; the same
     * titles array fills both text parameters of withTracks.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(titles, "t");
        java.util.Arrays.fill(types, "REMOTE");
        return new Playlist.PlaylistBuilder(id, "title").withTracks(uris, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("P/1", "a", "b", "c");
        // A fresh playlist's first manual advance lands on index 0, the first track.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With the default repeat mode, an automatic advance from the last of three tracks fails
        // and leaves the index at 2.
        assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: from 2 an advance goes to 0, and from 0 previous goes back
        // to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps an automatic advance on track 2 yet still reports success, while a
        // manual advance from 0 moves on to 1.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.setRepeatMode(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(0);
        // With repeat OFF, previous from the first track fails and the index stays 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist p = playlist("P/1", "a", "b", "c", "d");
        p.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Each successful advance must give an index not yet seen; the loop ends when moveToNext
        // returns false, and the count of 4 shows that every track came up once.
        while (p.moveToNext(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void findsItemsByInstanceAndByUri() {
        Playlist p = playlist("P/1", "a", "b");
        Playlist copy = playlist("P/1", "a", "b");
        // indexOf goes by instance, so the copy's matching item at 1 gives -1, while indexOfUri
        // finds "b" at 1 by its URI; index 2 of a two-track list gives null.
        assertEquals(1, p.indexOf(p.getItem(1)));
        assertEquals(-1, p.indexOf(copy.getItem(1)));
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri("z"));
        assertNull(p.getItem(2));
        // areSame matches items from two separately built playlists, but not when one side is
        // null.
        assertTrue(AudioItem.areSame(p.getItem(0), copy.getItem(0)));
        assertFalse(AudioItem.areSame(null, copy.getItem(0)));
        assertFalse(p.getItem(0).isSameItem(AudioItem.empty()));
    }

    @Test
    public void samePlaylistMatchingCopyAndSameInstanceDiffer() {
        Playlist p = playlist("P/1", "a", "b");
        Playlist copy = playlist("P/1", "a", "b");
        Playlist refreshed = playlist("P/1", "c", "a", "b");
        // isSamePlaylist goes by the id alone, so the refreshed list with an extra track counts
        // and P/2 does not; matches also needs the same tracks, and isEqualTo holds only for the
        // instance itself; the owner name "P" comes from the id "P/1".
        assertTrue(p.isSamePlaylist(refreshed));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isSamePlaylist(playlist("P/2", "a", "b")));
        assertTrue(p.matches(copy));
        assertFalse(p.matches(refreshed));
        assertFalse(p.isEqualTo(copy));
        assertTrue(p.isEqualTo(p));
        assertEquals("P", p.getOwnerName());
    }

    @Test
    public void onlyFeedTracksAreExpandable() {
        // Podcast11543's track arrays are expected to be expandable; Podcast11548's are not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Podcast11543_track_types, R.array.Podcast11543_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Podcast11548_track_types, R.array.Podcast11548_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.Type.LIVE_STREAM, "http://h/s", "T", "D", "date", 65, "A", "S");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must go back to 0 first, or createFromParcel would start reading at
        // the end of what was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy must keep its identity, the live-stream type, its title, the duration 65 and
        // the album; a live stream also counts as stream-only.
        assertTrue(copy.isSameItem(item));
        assertTrue(copy.isLiveStream());
        assertTrue(copy.isStreamOnly());
        assertEquals("T", copy.getTitle());
        assertEquals(65, copy.getDuration());
        assertEquals("S", copy.getAlbum());
    }
}
