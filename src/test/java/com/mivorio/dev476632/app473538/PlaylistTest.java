/*
 * Exercises Playlist and AudioItem on their own. The cases cover moving between tracks under each
 * repeat and shuffle mode, identity of playlists by id and of items by URI, the predicates each
 * item type decides, and an item's round trip through a Parcel. Playlists come from
 * AudioServiceTest.playlist with a repeat mode and the track URIs. One case builds an empty
 * playlist from a Builder whose items are null.
 */
package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3", C = "http://127.0.0.1/c.mp3";

    @Test
    public void navigationHonoursRepeatAndShuffle() {
        // Starting at index 0 of A, B, C with repeat off, a manual and a completed advance reach
        // index 2. A further manual advance returns false and stays there.
        Playlist playlist = AudioServiceTest.playlist(Playlist.RepeatMode.OFF, A, B, C);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only a completed track, returning true with index 2 unchanged. A
        // manual advance at the end still fails as with repeat off, and previous from index 0
        // fails too.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from index 0 goes to 2 (C), and a completed advance
        // from 2 returns to 0.
        assertTrue(playlist.previous());
        assertEquals(C, playlist.getCurrentItem().uri);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode each of twenty manual advances must succeed and land on a valid index
        // other than the current one.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }

        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // With items set to null the built playlist is empty, so next returns false and there is
        // no current item.
        builder.items = null;
        Playlist empty = builder.build();
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void playlistsAndItemsAreTheSameByIdAndUri() {
        Playlist playlist = AudioServiceTest.playlist(Playlist.RepeatMode.OFF, A, B, A);
        // indexOf returns the first match, so A at indices 0 and 2 gives 0, and a URI not present
        // gives -1. An index past the end gives a null item.
        assertEquals(1, playlist.indexOf(B));
        assertEquals(0, playlist.indexOf(A));
        assertEquals(-1, playlist.indexOf(C));
        assertNull(playlist.getItem(3));
        assertEquals("Podcast12302", playlist.activityTag);
        // Playlists compare by id, so these two are the same although they differ in URIs and
        // repeat mode, and null is not the same.
        assertTrue(playlist.isSame(AudioServiceTest.playlist(Playlist.RepeatMode.ALL_TRACKS, C)));
        assertFalse(playlist.isSame(null));

        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = A;
        // Items compare by URI: a new item with URI A matches index 2 but not B at index 1, and
        // the empty item does not match it.
        assertTrue(builder.build().isSame(playlist.getItem(2)));
        assertFalse(builder.build().isSame(playlist.getItem(1)));
        assertFalse(AudioItem.empty().isSame(builder.build()));
    }

    @Test
    public void aTypeDecidesThePredicates() {
        // remote, local file, asset, local, embedded, unsupported, live stream
        String[][] expected = {
                {"ASSET", "0011000"}, {"LOCAL_FILE", "0101000"}, {"EMBEDDED", "0000100"},
                {"REMOTE_FILE", "1000000"}, {"LIVE_STREAM", "1000001"}, {"PODCAST_FEED", "1000000"},
                {"UNSUPPORTED", "0000010"}};
        for (String[] row : expected) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.type = AudioItem.Type.valueOf(row[0]);
            AudioItem item = builder.build();
            // Each predicate adds one digit in the order of the comment above. LIVE_STREAM's
            // "1000001" thus means remote and live stream only, and ASSET's "0011000" means asset
            // and local.
            String actual = "" + bit(item.isRemote()) + bit(item.isLocalFile()) + bit(item.isAsset()) + bit(item.isLocal())
                    + bit(item.isEmbedded()) + bit(item.isUnsupported()) + bit(item.type.isLiveStream());
            assertEquals(row[0], row[1], actual);
        }
    }

    private static int bit(boolean value) {
        return value ? 1 : 0;
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = A;
        builder.title = "Episode a";
        builder.description = "About a";
        builder.album = "Podcast";
        builder.artist = "Host";
        builder.date = "Mon, 01 Jan 2024 10:00:00 GMT";
        builder.duration = 1800;
        builder.type = AudioItem.Type.REMOTE_FILE;
        Parcel parcel = Parcel.obtain();
        builder.build().writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so rewinding to 0 lets CREATOR read the
        // fields back from the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertEquals(A, copy.uri);
        assertEquals("Episode a", copy.title);
        assertEquals("About a", copy.description);
        assertEquals("Podcast", copy.album);
        assertEquals("Host", copy.artist);
        assertEquals("Mon, 01 Jan 2024 10:00:00 GMT", copy.date);
        assertEquals(1800, copy.duration);
        assertEquals(AudioItem.Type.REMOTE_FILE, copy.type);
    }
}
