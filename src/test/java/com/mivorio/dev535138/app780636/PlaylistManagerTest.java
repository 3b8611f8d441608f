/*
 * Drives the two playlist manager services directly through onHandleIntent, with intents built the
 * way the radio screens build them. Each test then checks the stored status, the broadcasts sent
 * and the playlist file written to app storage. A Broadcasts receiver is registered before each
 * test and stopped after it, and it records the names of the listed broadcasts in order. deliver()
 * idles the main looper so queued broadcasts and posted work arrive before the assertions run. The
 * current playlist is static on each manager class, so tests set and clear it explicitly. One test
 * runs an expansion on a worker thread so that a CANCEL can arrive while the expansion is blocked
 * on a slow HTTP server.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.StreamServer;

/** The playlist managers driven by the intents the radio screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix plus "action.X" and broadcast names are this prefix plus
     * "broadcast.X", one prefix per manager. The extras prefix on the line below is shared by both
     * managers.
     */
    private static final String P47 = "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.";
    private static final String P48 = "com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev535138.app780636.PlaylistManager.extra.";
    /**
     * The id the Radio226947 playlist carries. OWNER47 is the owner class name the expanded and
     * reloaded lists must keep.
     */
    private static final String ID47 = "Radio226947/radio_playlist_780636_535138_226947";
    private static final String OWNER47 = "com.mivorio.dev535138.app780636.Radio226947";
    /**
     * The names of the files the managers save to and load from, resolved with getFileStreamPath
     * in the app's files directory.
     */
    private static final String FILE47 = "Radio226947_playlist.json";
    private static final String FILE48 = "Radio226948_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void listen() {
        // Only the names listed here are recorded, so names() holds just these, in delivery order.
        // Radio226947's ERROR broadcast is included because a cancelled expansion reports through
        // it.
        broadcasts = Broadcasts.listen(app, P47 + "broadcast.PLAYLIST_LOADED", P47 + "broadcast.PLAYLIST_NOT_LOADED",
                P47 + "broadcast.PLAYLIST_EXPANDED", P47 + "broadcast.PLAYLIST_SAVED", P47 + "broadcast.ERROR",
                P48 + "broadcast.PLAYLIST_LOADED", P48 + "broadcast.PLAYLIST_NOT_LOADED", P48 + "broadcast.PLAYLIST_SAVED");
    }

    @After
    public void stopListening() {
        broadcasts.stop(app);
    }

    /** Radio226947.loadPlaylist's intent. */
    private Intent load47(long maxAge) {
        return new Intent(P47 + "action.LOAD", null, app, Radio226947_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE47).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Radio226947.expandPlaylist: the skeleton handed to the manager, then its intent. */
    private Intent expand47() {
        // A skeleton with the id, AUTOMATIC expand mode and owner, but no tracks, is set as the
        // manager's current playlist before the intent is sent. The result then carries that
        // owner, and a cancelled run leaves this same object in place.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.id = ID47;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.ownerClassName = OWNER47;
        Radio226947_PlaylistManager.setCurrentPlaylist(pe.build());
        // The intent carries the resource ids of four parallel string arrays. SAVE_AFTER_EXPANDING
        // is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED and the file exists afterwards.
        return new Intent(P47 + "action.EXPAND", null, app, Radio226947_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio226947_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio226947_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio226947_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio226947_track_types)
                .putExtra(EXTRA + "FILENAME", FILE47).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void deliver() {
        // Runs everything posted to the main looper, including broadcast delivery and the player's
        // reaction to a new list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsNothingThenExpandsSavesAndLoadsTheStationList() throws Exception {
        // The server on its default port serves the remote playlist the expansion fetches. It is
        // stopped in finally even when an assertion fails.
        StreamServer server = StreamServer.start(StreamServer.DEFAULT_PORT);
        try {
            Radio226947_PlaylistManager manager = Robolectric.buildIntentService(Radio226947_PlaylistManager.class).create().get();

            // No file has been saved yet, so the load ends as NOT_FOUND and sends
            // PLAYLIST_NOT_LOADED with that status as its STATUS extra.
            manager.onHandleIntent(load47(86400000L));
            deliver();
            assertEquals(PlaylistStatus.NOT_FOUND, Radio226947_PlaylistManager.getStatus(app));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts.names());
            assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

            // a download-and-play of the first station waits in the player until the list is there
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            // PLAY names track 0 of a playlist the player does not hold yet. It also carries a
            // PendingIntent wrapping load47(0) (request code 7, immutable), which the player can
            // use to obtain the list.
            player.get().onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_PLAYLIST_ID, ID47)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load47(0), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

            // what the screen does on PLAYLIST_NOT_LOADED: the .pls entry is fetched from the stand-in
            manager.onHandleIntent(expand47());
            deliver();
            // After the expansion the player holds the very same Playlist object and reports the
            // first station as playing, so the waiting play request went ahead on the expanded
            // list.
            Playlist expanded = Radio226947_PlaylistManager.getCurrentPlaylist();
            assertSame(expanded, player.get().getPlaylist());
            assertEquals("Tone FM", player.get().getNowPlayingText());
            player.destroy();
            // Four items: the .pls entry becomes two streams (streamUrl 1 and 2) in its own place,
            // followed by the remote file and the asset. Source order is kept.
            assertEquals(4, expanded.size());
            assertEquals(server.streamUrl(1), expanded.getItem(0).uri);
            assertEquals("Tone FM", expanded.getItem(0).title);
            assertEquals(server.streamUrl(2), expanded.getItem(1).uri);
            assertTrue(expanded.getItem(1).trackType.isLiveStream());
            assertEquals(AudioItem.TrackType.REMOTE_FILE, expanded.getItem(2).trackType);
            assertTrue(expanded.getItem(3).isAsset());
            assertEquals(OWNER47, expanded.ownerClassName);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
            // The PLAYLIST_EXPANDED broadcast, second in the list, carries the playlist id.
            assertEquals(ID47, broadcasts.received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, Radio226947_PlaylistManager.getStatus(app));
            assertTrue(app.getFileStreamPath(FILE47).exists());

            // With the in-memory list cleared, the next load has to read the saved file. It is
            // FRESH because the file is well under one day old.
            Radio226947_PlaylistManager.setCurrentPlaylist(null);
            manager.onHandleIntent(load47(86400000L));
            deliver();
            assertEquals(PlaylistStatus.FRESH, Radio226947_PlaylistManager.getStatus(app));
            assertEquals("PLAYLIST_LOADED", broadcasts.names().get(3));
            assertEquals(ID47, broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = Radio226947_PlaylistManager.getCurrentPlaylist();
            // contentEquals compares items rather than identity, because the loaded list is a new
            // object built from the file.
            assertTrue(loaded.contentEquals(expanded));
            assertEquals(OWNER47, loaded.ownerClassName);
            assertFalse(Radio226947_PlaylistManager.isLoadingOrExpanding(app));

            // a file that is not a playlist
            Files.write(app.getFileStreamPath(FILE47).toPath(), "{".getBytes(StandardCharsets.UTF_8));
            manager.onHandleIntent(load47(86400000L));
            deliver();
            assertEquals(PlaylistStatus.ERROR_LOADING, Radio226947_PlaylistManager.getStatus(app));
            assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        } finally {
            server.stop();
        }
    }

    /** A saved list older than the max age (one day when the intent names none), or dated later than now, is stale. */
    @Test
    public void aSavedListIsStaleWhenOlderThanTheMaxAgeOrFromTheFuture() throws Exception {
        Radio226948_PlaylistManager manager = Robolectric.buildIntentService(Radio226948_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Radio226948/radio_playlist_780636_535138_226948";
        // The Radio226948 arrays hold no remote playlist (PlaylistTest finds them not expandable),
        // so build() finishes here without any server.
        Playlist saved = expander.addTracks(app, R.array.Radio226948_track_files, R.array.Radio226948_track_titles,
                R.array.Radio226948_track_descriptions, R.array.Radio226948_track_types).build();
        Radio226948_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the current playlist to FILE48. The status is read straight back, with no
        // looper idling in between.
        manager.onHandleIntent(new Intent(P48 + "action.SAVE", null, app, Radio226948_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE48));
        assertEquals(PlaylistStatus.SAVED, Radio226948_PlaylistManager.getStatus(app));

        // No MAX_AGE extra, so the one-day default applies.
        Intent loadDefaultAge = new Intent(P48 + "action.LOAD", null, app, Radio226948_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE48);
        // The timestamp is one day plus one minute old (86,400,000 + 60,000 ms before now), just
        // past the default age, so the list is STALE.
        setSaveTime(FILE48, System.currentTimeMillis() - 86400000L - 60000L);
        manager.onHandleIntent(loadDefaultAge);
        assertEquals(PlaylistStatus.STALE, Radio226948_PlaylistManager.getStatus(app));

        // A timestamp one hour (3,600,000 ms) ahead of now is also treated as STALE.
        setSaveTime(FILE48, System.currentTimeMillis() + 3600000L);
        manager.onHandleIntent(loadDefaultAge);
        assertEquals(PlaylistStatus.STALE, Radio226948_PlaylistManager.getStatus(app));
        // A stale load leaves the current playlist as it was, the same object that was saved.
        assertSame(saved, Radio226948_PlaylistManager.getCurrentPlaylist());

        // createLoadIntent (the download-and-play path) takes a list of any age
        manager.onHandleIntent(Radio226948_PlaylistManager.createLoadIntent(app, FILE48));
        // Broadcasts have piled up since the save and are all delivered at this point, which is
        // why the four names below arrive together.
        deliver();
        assertEquals(PlaylistStatus.FRESH, Radio226948_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), broadcasts.names());
        // The first PLAYLIST_NOT_LOADED, the one from the overdue file, carries STALE as its
        // status.
        assertEquals("STALE", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(Radio226948_PlaylistManager.getCurrentPlaylist().contentEquals(saved));
    }

    /**
     * Rewrites only the "timestamp" field of the saved JSON, which the age checks above depend on,
     * and leaves the rest of the file as it was.
     */
    private void setSaveTime(String file, long time) throws Exception {
        File path = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
        Files.write(path.toPath(), json.put("timestamp", time).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** CANCEL, handled on the main thread, stops an expansion whose remote playlist is still being fetched. */
    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // fetching opens once the server receives the request, proving the expansion is blocked in
        // its fetch. release lets the handler return and is counted down in finally.
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Binds the same port as StreamServer, so the expansion's request reaches this handler,
        // which holds the response for up to 20 seconds.
        HttpServer stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", StreamServer.DEFAULT_PORT), 0);
        stalled.createContext("/", exchange -> {
            fetching.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A cached pool keeps the blocked handler from holding up any other request.
        stalled.setExecutor(Executors.newCachedThreadPool());
        stalled.start();
        try {
            final Radio226947_PlaylistManager manager = Robolectric.buildIntentService(Radio226947_PlaylistManager.class).create().get();
            final Intent expand = expand47();
            Playlist skeleton = Radio226947_PlaylistManager.getCurrentPlaylist();
            // onHandleIntent blocks in the fetch, so it runs on its own thread while the test
            // thread sends CANCEL through onStartCommand.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            assertTrue(fetching.await(10, TimeUnit.SECONDS));
            // While the expansion is blocked, all three state queries report it.
            assertTrue(Radio226947_PlaylistManager.isExpanding(app));
            assertTrue(Radio226947_PlaylistManager.isLoadingOrExpanding(app));
            assertTrue(Radio226947_PlaylistManager.isSavingOrExpanding(app));

            // Start id 2, since the expansion counts as the first request.
            manager.onStartCommand(new Intent(P47 + "action.CANCEL", null, app, Radio226947_PlaylistManager.class), 0, 2);
            // The join is limited to 10 seconds and then checked, so a cancel that fails to stop
            // the fetch makes the test fail instead of hang.
            worker.join(10000);
            assertFalse(worker.isAlive());
            deliver();
            // The cancellation is reported as CANCELLED_EXPANDING through the ERROR broadcast. The
            // skeleton stays current and no file is written.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio226947_PlaylistManager.getStatus(app));
            assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(Arrays.asList("ERROR"), broadcasts.names());
            assertSame(skeleton, Radio226947_PlaylistManager.getCurrentPlaylist());
            assertFalse(app.getFileStreamPath(FILE47).exists());
        } finally {
            // Release comes before stop so the handler thread returns and the port is freed.
            release.countDown();
            stalled.stop(0);
        }
    }
}
