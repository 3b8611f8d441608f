/*
 * Exercises Playlist on its own: how next and previous pick an index under each repeat and shuffle
 * mode, how build() replaces a remote .pls entry with the streams it lists, and which resource
 * sets count as expandable. Lists come from PlaylistExpander.addTracks with four parallel arrays
 * (files, titles, descriptions, track types) followed by build(). A local HttpServer on a free
 * port serves the .pls, so the expansion runs over real HTTP.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules playback and expansion rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Three asset tracks, with each file name used as its title and description too. No network is
     * needed.
     */
    private static Playlist threeTracks() {
        String[] three = {"a.ogg", "b.ogg", "c.ogg"};
        String[] types = {"ASSET", "ASSET", "ASSET"};
        return new Playlist.PlaylistExpander("id", "name").addTracks(three, three, three, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = threeTracks();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        // repeat off: the list ends after its last track, but a manual next wraps around
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        // The -1 end marker leaves the index on the last track, index 2.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        // previous from the first track wraps back to the last one, index 2.
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a track ending at index 2 continues at 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it ends, but a manual next still moves on to
        // index 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousWalksBack() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The list starts at index 0, which counts as played. The two automatic advances must then
        // cover the other two tracks.
        List<Integer> played = new ArrayList<>(Arrays.asList(0));
        played.add(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        played.add(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        // With repeat off, all three tracks have played, so a further advance returns -1.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        // previous walks back through the shuffled order, to the second track played and then the
        // first.
        assertEquals((int) played.get(1), playlist.previous());
        assertEquals((int) played.get(0), playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, shuffle keeps going past the end. Six steps make two full passes, and
        // each pick must be a valid index different from the track before it.
        for (int i = 0; i < 6; i++) {
            int before = playlist.getCurrentIndex();
            int next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            assertTrue(playlist.isValidIndex(next) && next != before);
        }
    }

    /** A .pls entry becomes the streams it lists; one that cannot be fetched fails the expansion. */
    @Test
    public void expansionReplacesRemotePlaylistsByTheirStreams() throws Exception {
        // Port 0 takes a free port, and the port actually chosen is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first entry has a title. The second has none, and a length of -1, and must come out
        // as a live stream.
        serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/one\nTitle1=One\n"
                + "File2=http://127.0.0.1:1/two\nLength2=-1\nVersion=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[]{base + "/radio.pls", "audio/chime.ogg"},
                    new String[]{"Stations", "Chime"},
                    new String[]{"listed", "bundled"},
                    new String[]{"REMOTE_PLAYLIST", "ASSET"}).build();
            // Three items: the two listed streams in place of the .pls entry, followed by the
            // chime asset.
            assertEquals(3, playlist.size());
            assertEquals("http://127.0.0.1:1/one", playlist.getItem(0).uri);
            assertEquals("One", playlist.getItem(0).title);
            // no title listed: the entry's own
            assertEquals("Stations", playlist.getItem(1).title);
            // Streams from the .pls take their description from the entry that listed them.
            assertEquals("listed", playlist.getItem(1).description);
            assertTrue(playlist.getItem(1).trackType.isLiveStream());
            assertTrue(playlist.getItem(2).isAsset());

            // Nothing serves /gone.pls, so the fetch fails and build() returns null instead of a
            // partial list.
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[]{base + "/gone.pls"}, new String[]{"t"}, new String[]{"d"}, new String[]{"REMOTE_PLAYLIST"});
            assertFalse(missing.isRunning());
            assertNull(missing.build());
        } finally {
            server.stop(0);
        }

        // Expandability is decided from the resource arrays alone: Radio226947's set is expandable
        // and Radio226948's is not.
        assertTrue(Playlist.isExpandable(app, R.array.Radio226947_track_types, R.array.Radio226947_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio226948_track_types, R.array.Radio226948_track_files));
    }

    /**
     * HttpServer contexts match by path prefix, so requests for longer paths under this context
     * get a 404 status, still with the body attached.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(path) ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
