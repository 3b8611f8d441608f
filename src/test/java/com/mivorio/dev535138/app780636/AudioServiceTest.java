/*
 * Drives AudioService under Robolectric the way the radio screens would: it binds the service with
 * a START intent, hands it the Radio226948 playlist, then sends play, pause, next, previous and
 * stop intents through onStartCommand and idles the main looper so the work they post runs. A
 * Broadcasts receiver, registered before each test, records the local broadcasts in order, and the
 * assertions read their action suffixes and extras. ShadowMediaPlayer's media info provider sets
 * each track's length and which source fails, and advancing the looper clock is how playing time
 * passes. tearDown unregisters the receiver and destroys any bound service.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** AudioService bound, handed a playlist and sent the actions as the radio screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key, so X + "STATE" is the full name of the state extra.
     */
    private static final String X = "com.mivorio.dev535138.app780636.extra.";
    /**
     * Broadcast action prefix; names() keeps only the part after the last dot, so B +
     * "STATE_CHANGED" is read back as "STATE_CHANGED".
     */
    private static final String B = "com.mivorio.dev535138.app780636.broadcast.";
    /**
     * Owner class set on the playlist; the notification's content intent is expected to reopen
     * this class.
     */
    private static final String OWNER = "com.mivorio.dev535138.app780636.Radio226948";
    /**
     * One id shared by stations(), the play intent's PLAYLIST_ID and the check that the loaded
     * list is the one the service holds.
     */
    private static final String ID = "Radio226948/radio_playlist_780636_535138_226948";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    /**
     * Set only by bind(), so tests that never bind leave it null and tearDown skips destroy.
     */
    private ServiceController<AudioService> controller;

    @Before
    public void setUp() {
        // every track lasts two seconds and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Registered before any bind, so the very first broadcasts of a play are caught; actions
        // outside these five are not recorded.
        broadcasts = Broadcasts.listen(app, B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED",
                B + "POSITION_CHANGED", B + "TRACK_CHANGED", B + "ERROR");
    }

    @After
    public void tearDown() {
        broadcasts.stop(app);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** onStart's bind (START with PLAYER_TYPE 3), the system's part played here; the binder gives the service. */
    private AudioService bind() {
        Intent start = new Intent("com.mivorio.dev535138.app780636.audio.action.START", null, app, AudioService.class)
                .putExtra(X + "PLAYER_TYPE", 3);
        // create() runs only onCreate; the start intent never reaches onStartCommand, and onBind
        // is called directly below.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder is a LocalBinder whose serviceReference yields the service instance itself,
        // so tests call its methods directly.
        return (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    /** Radio226948's list, built from its arrays as its onCreate builds it. */
    static Playlist stations() {
        Application app = RuntimeEnvironment.getApplication();
        // Fields are set before and after addTracks in the order the screen sets them; addTracks
        // returns the expander, which is kept for build().
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = ID;
        expander = expander.addTracks(app, R.array.Radio226948_track_files, R.array.Radio226948_track_titles,
                R.array.Radio226948_track_descriptions, R.array.Radio226948_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = OWNER;
        return expander.build();
    }

    /**
     * Sends one action and then runs everything it posted on the main looper.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means no extras, as for pause, next, previous and stop, which act on
        // the current track; zero or more adds TRACK_INDEX and PLAYER_TYPE 3.
        if (trackIndex >= 0) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex).putExtra(X + "PLAYER_TYPE", 3);
        }
        service.onStartCommand(intent, 0, 1);
        // idle() runs tasks already due without moving the clock, so a zero-delay prepare
        // completes but no playing time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by millis, running whatever falls due; with 2000 ms tracks,
     * 2100 ms lets exactly one track end.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesMovesAndStopsWithBroadcastsAndANotification() throws Exception {
        AudioService service = bind();
        Playlist playlist = stations();
        service.setPlaylist(playlist);
        service.playerType = 3;

        // Plays index 1 from a stopped service.
        send(service, service.getPlayAction(), 1);
        // Expected order: the track change, Preparing, the new now-playing text, Playing, then the
        // starting position.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "POSITION_CHANGED"),
                broadcasts.names());
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts.extras(X + "STATE"));
        // Only the two STATE_CHANGED broadcasts carry PLAYER_TYPE, both with the type set above.
        assertEquals(Arrays.asList(3, 3), broadcasts.extras(X + "PLAYER_TYPE"));
        assertEquals(Arrays.asList("Evening show"), broadcasts.extras(X + "NOW_PLAYING_TEXT"));
        // The track starts from the beginning, so the one position broadcast is 0.
        assertEquals(Arrays.asList(0), broadcasts.extras(X + "SEEK_POSITION"));
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Evening show", notification.extras.getString(Notification.EXTRA_TITLE));
        // The pending intent that reopens the owning screen, read back through its shadow.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // 500 ms of play before pausing, so the paused position is at least 500.
        playFor(500);
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(position >= 500);
        // Playing the same index again resumes from the pause instead of restarting, so the
        // position is unchanged.
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());

        send(service, service.getNextAction(), -1);
        assertEquals("Station chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Two steps back from index 2 reach index 0, the one track the service reports as
        // streaming.
        send(service, service.getPreviousAction(), -1);
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());

        // Stop clears the current track, reports position -1, leaves the foreground and ends with
        // a Stopped broadcast.
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", broadcasts.last().getStringExtra(X + "STATE"));
    }

    /** The download-and-play intent for a playlist the service does not hold: it loads it first. */
    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // SAVE writes the current playlist to Radio226948_playlist.json, so the load requested
        // later finds a saved list.
        Radio226948_PlaylistManager manager = Robolectric.buildIntentService(Radio226948_PlaylistManager.class).create().get();
        Radio226948_PlaylistManager.setCurrentPlaylist(stations());
        manager.onHandleIntent(new Intent("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.action.SAVE", null, app,
                Radio226948_PlaylistManager.class).putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226948_playlist.json"));
        // Bound after saving; the service holds no playlist when the play arrives.
        AudioService service = bind();
        downloadAndPlay(service, manager);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Evening show", service.getNowPlayingText());
    }

    /** Radio226948.onContextItemSelected, download and play (11) of row 1: the player asks for the saved list. */
    private void downloadAndPlay(AudioService service, Radio226948_PlaylistManager manager) {
        // The play intent names a playlist the service lacks, with the manager's key prefix, a
        // title and a pending intent that loads the saved file.
        Intent play = new Intent("com.mivorio.dev535138.app780636.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 3).putExtra(X + "PLAYLIST_ID", ID)
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Radio226948_PlaylistManager.getKeyPrefix())
                .putExtra(X + "TITLE", "Evening show");
        Intent loadIntent = Radio226948_PlaylistManager.createLoadIntent(app, "Radio226948_playlist.json");
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // Sent directly without idling: with no matching playlist the service asks for the load
        // instead of playing, so it stays stopped.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        // The load the service started through the pending intent, recorded by Robolectric; the
        // test hands it to the manager itself and then idles so what the manager posts is
        // delivered.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), sent.getAction());
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With no saved list, the screen has it expanded, and the expanded list is the one that plays. */
    @Test
    public void playForAPlaylistThatIsExpandedPlaysTheExpandedList() {
        // Nothing is saved here, so the load finds no list and the service stays stopped.
        Radio226948_PlaylistManager manager = Robolectric.buildIntentService(Radio226948_PlaylistManager.class).create().get();
        AudioService service = bind();
        downloadAndPlay(service, manager);
        assertTrue(service.isStopped());

        // Radio226948.expandPlaylist, on PLAYLIST_NOT_LOADED
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        // A skeleton holding only the id becomes the manager's current playlist, as the screen
        // sets it before expanding.
        skeleton.id = ID;
        Radio226948_PlaylistManager.setCurrentPlaylist(skeleton.build());
        String extra = "com.mivorio.dev535138.app780636.PlaylistManager.extra.";
        // EXPAND fills the current list from the four array resources named in the extras.
        manager.onHandleIntent(new Intent(Radio226948_PlaylistManager.ACTION_EXPAND, null, app, Radio226948_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Radio226948_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio226948_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio226948_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio226948_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        // The service plays the very object the manager holds, not a copy with the same id.
        assertSame(Radio226948_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Evening show", service.getNowPlayingText());
    }

    /** When a track ends, the repeat mode chooses what plays: the same track, the next, or nothing after the last. */
    @Test
    public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
        AudioService service = bind();
        Playlist playlist = stations();
        service.setPlaylist(playlist);

        // ONE_TRACK: after index 1 ends, index 1 plays again, so two track changes both carry
        // index 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        playFor(2100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(1, 1), broadcasts.extras(X + "TRACK_INDEX"));
        assertTrue(service.isPlaying());

        // OFF: index 1 ends and index 2 follows; index 2 is the last, so when it ends nothing
        // follows and the service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(2100);
        assertEquals(2, playlist.getCurrentIndex());
        playFor(2100);
        assertTrue(service.isStopped());

        // ALL_TRACKS: the end of index 2 wraps around to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        playFor(2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** replay starts over from 0; with restoring on, a track played again starts where it was left. */
    @Test
    public void replayStartsOverAndRestoredTracksResume() {
        AudioService service = bind();
        service.setPlaylist(stations());
        send(service, service.getPlayAction(), 1);
        playFor(800);
        // After 800 ms, replay restarts from 0, so the position is below 800.
        service.replay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 800);

        // With restoring on, about 600 ms more play, a stop and a play of the same index seek back
        // to where the track was left.
        service.setRestorePosition(true);
        playFor(600);
        send(service, service.getStopAction(), -1);
        send(service, service.getPlayAction(), 1);
        // The last broadcast's seek position must be 600 within 50 ms.
        assertEquals(600, broadcasts.last().getIntExtra(X + "SEEK_POSITION", -1), 50);
        assertTrue(service.getCurrentPosition() >= 600);
    }

    @Test
    public void aTrackThatCannotBePlayedBroadcastsAnError() {
        // Only the stream source gets no media info; every other track keeps the 2000 ms info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://127.0.0.1:8227/stream"))
                ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService service = bind();
        service.setPlaylist(stations());
        send(service, service.getPlayAction(), 1);
        // Cleared after the first play so only the failing play's broadcasts are checked.
        broadcasts.received.clear();
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // the error comes after Stopped, which would otherwise clear the message the screen shows
        assertEquals(Arrays.asList("STATE_CHANGED", "ERROR"), broadcasts.names());
        assertEquals("Unable to play Tone Two", broadcasts.last().getStringExtra(X + "ERROR_MESSAGE"));
    }
}
