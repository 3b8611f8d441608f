package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StreamServer;

/**
 * The Radio226947 screen as the app joins it: the test plays the system's part, binding the real
 * AudioService and AudioCacheService and delivering every intent the code starts to its real
 * service, with the stream server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio226947Test {
    /**
     * The package prefix that action, extra and preference names are built from.
     */
    static final String P = "com.mivorio.dev535138.app780636.";
    /**
     * The morning show's uri on the local server. It is the cache key for its download and the key
     * for the metadata the retriever shadow returns.
     */
    static final String MORNING = "http://127.0.0.1:8226/recordings/morning_show.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private HttpServer stalled;
    /**
     * Opened in tearDown, or earlier by a test, so that stalled handlers return before their
     * server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio226947> controller;
    /** The screen's binds, which Robolectric also lists among the started services. */
    private final Intent playerBind = new Intent(P + "audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private Radio226947 screen;

    @Before
    public void setUp() throws Exception {
        // a new process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Radio226947_PlaylistManager.class, "currentPlaylist", null);
        // Every media source reports a 60-second duration and no preparation delay, so playback
        // starts at once and its position advances with looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = startServer();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each bind intent is mapped to the binder of the service instance held here, so the
        // screen talks to the same objects that serve() hands started intents to.
        for (Intent bind : new Intent[]{playerBind, cacheBind}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    (bind == playerBind ? audio : cache).onBind(bind));
        }
    }

    @After
    public void tearDown() {
        // The latch opens first so that any blocked handler can return before the servers stop.
        release.countDown();
        server.stop();
        if (stalled != null) {
            stalled.stop(0);
        }
    }

    /** The stand-in on its fixed port, which a server of an earlier test may still hold a moment. */
    private static StreamServer startServer() throws Exception {
        // Retries every 100 ms and rethrows the BindException when the 201st attempt fails, about
        // 20 seconds in all.
        for (int i = 0; ; i++) {
            try {
                return StreamServer.start(StreamServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Opens the screen as the launcher does and serves it until its list is there. */
    private void open() {
        // setup() takes the screen through resume. serve() then handles the load or expand intents
        // it started until none remain.
        controller = Robolectric.buildActivity(Radio226947.class).setup();
        screen = controller.get();
        serve();
    }

    /** The system's part: each started intent goes to the real service (a bound one to its instance). */
    @SuppressWarnings("unchecked")
    private void serve() {
        // Handling one intent can start others, so the loop runs until a pass finds the queue
        // empty.
        for (Intent intent = next(); intent != null; intent = next()) {
            String name = intent.getComponent().getClassName();
            // Bind intents also appear among the started services. They are skipped because the
            // binders are already connected.
            if (intent.filterEquals(playerBind) || intent.filterEquals(cacheBind)) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Other targets are loaded by class name and run through create, handleIntent and
                // destroy, one instance per intent.
                Class<? extends IntentService> c = (Class<? extends IntentService>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
                Robolectric.buildIntentService(c, intent).create().handleIntent().destroy();
            }
        }
    }

    private Intent next() {
        // Idling first lets the work posted by the last step start its services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Serves until the condition holds (background tasks finish their part). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, about 10 seconds, serving each round so that intents
        // started by background tasks get handled. The final check reports a timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            serve();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private AudioAdapter adapter() {
        return (AudioAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String[] rows() {
        String[] titles = new String[adapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }

    /** The row's view as the list shows it. */
    private View row(int position) {
        // The RecyclerView's first child is a ListView, and its adapter's getView with no
        // convertView builds a fresh row carrying the adapter's click and context menu behaviour.
        ListView list = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    /** The row's context menu item of that group; the download actions, which no menu offers, are added as their item. */
    private MenuItem contextItem(int position, int group) {
        // createContextMenu fills the builder as a long press would, with the items for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // The added item's id is the row position and its order is 0.
        return menu.add(group, position, 0, "action " + group);
    }

    private void select(int position, int group) {
        // The screen must report the item as handled, or the test fails.
        assertTrue(screen.onContextItemSelected(contextItem(position, group)));
        serve();
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a control without one fails
        // here.
        assertTrue(screen.findViewById(id).performClick());
        serve();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        serve();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The refresh item's action view is expanded while a refresh is running, as the refresh
     * assertions show.
     */
    private MenuItem refreshItem() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    /**
     * OK on the track info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, so the dialog is also removed, for the next showDialog to prepare it as Android does.
     */
    private void closeInfo() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal reach the screen, which clears showingTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    /** The track info dialog's text of that id, or null when the view is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so tests can assert that a part of the dialog is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String sharedText() {
        // Sharing starts an ACTION_SEND activity whose EXTRA_TEXT holds the shared text.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** An HTTP server in place of the stand-in whose answers never come until the test ends. */
    private void stallServer() throws Exception {
        server.stop();
        stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", StreamServer.DEFAULT_PORT), 0);
        stalled.createContext("/", exchange -> {
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                // A length of 1,000,000 is announced but only 1000 bytes are sent, so the client
                // keeps waiting for the rest until the latch opens or 20 seconds pass.
                exchange.sendResponseHeaders(200, 1_000_000);
                exchange.getResponseBody().write(new byte[1000]);
                exchange.getResponseBody().flush();
                release.await(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        stalled.start();
    }

    @Test
    public void opensWithStationListExpandedThenSavedThenLoadedAndRefreshExpandsAgain() throws Exception {
        open();
        String[] expanded = {"Tone FM", "Tone Two", "Morning show", "Station chime"};
        // the remote playlist entry is replaced by the stations the stand-in lists
        assertEquals(String.join(",", expanded), String.join(",", rows()));
        // SAVED confirms that the first open expanded the list and then saved it.
        assertEquals(PlaylistStatus.SAVED, Radio226947_PlaylistManager.getStatus(screen));
        assertTrue(new File(app.getFilesDir(), "Radio226947_playlist.json").exists());
        assertFalse(refreshItem().isActionViewExpanded());
        // The screen is destroyed so the next open builds a new one.
        controller.pause().stop().destroy();

        // with the server gone the list still comes, from the saved file
        server.stop();
        Broadcasts broadcasts = Broadcasts.listen(app, P + "Radio226947.PlaylistManager.broadcast.PLAYLIST_LOADED",
                P + "Radio226947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        open();
        assertEquals(String.join(",", expanded), String.join(",", rows()));
        // Only PLAYLIST_LOADED arrives: the saved file was read and no expansion ran.
        assertEquals("[PLAYLIST_LOADED]", broadcasts.names().toString());

        // The server comes back so the refresh can fetch the remote playlist again.
        server = startServer();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Idling without serving leaves the expand intent unhandled, so the refresh shows as
        // running.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshItem().isActionViewExpanded());
        // Serving runs the expansion. PLAYLIST_EXPANDED then ends the running state, and the list
        // again has four rows.
        serve();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_EXPANDED]", broadcasts.names().toString());
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(4, adapter().getItemCount());
    }

    // Opened while its playlist manager loads (a download-and-play) and another list plays
    @Test
    public void openedWhileTheManagerLoadsShowsItsListAndLeavesAnotherListPlaying() throws Exception {
        open();
        controller.pause().stop().destroy();
        // Another list is playing its track at index 1, "Evening show", when the screen opens.
        audio.setPlaylist(AudioServiceTest.stations());
        audio.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        // Marks this screen's manager as LOADING in its preferences, as a download-and-play load
        // in progress would.
        app.getSharedPreferences(P + "Radio226947.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();

        open();
        // The screen still shows its own four rows, while the service keeps playing the other
        // list.
        assertEquals("Tone FM,Tone Two,Morning show,Station chime", String.join(",", rows()));
        assertTrue(audio.isPlaying());
        assertEquals("Evening show", audio.getNowPlayingText());
    }

    @Test
    public void tappedRowPlaysAndControlsFollowTheService() throws Exception {
        open();
        // a fresh start plays the first station
        assertEquals("Tone FM", audio.getNowPlayingText());

        // Tapping row 2 plays the morning show, which the controls then reflect.
        assertTrue(row(2).performClick());
        serve();
        assertTrue(audio.isPlaying());
        assertEquals("Morning show", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // About two seconds of playback (2100 ms of looper time) reads as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        // the time blinks while paused
        assertFalse(shown(R.id.time_current));
        // Visibility of the time toggles once per BlinkTimer interval while playback is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertTrue(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.time_current));
        // Resuming continues from the paused position, still 0:02.
        assertEquals("0:02", text(R.id.time_current));

        // a refresh hands the service the reloaded list at the row that is playing
        menu(R.id.refresh);
        // From row 2, next gives row 3 and two presses of prev give row 1.
        click(R.id.next);
        assertEquals("Station chime", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone Two", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stop clears the title and resets the time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        // from a stop on, the seek bar follows the position too
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());
        assertTrue(row(1).performClick());
        serve();
        // 1.1 seconds after row 1 starts playing, the seek bar has moved off 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(seekBar.getProgress() > 0);
    }

    @Test
    public void shuffleRepeatStopGotoAndShare() throws Exception {
        open();
        // The screen changes modes on the same Playlist object the service holds, so the fields
        // are checked on it directly.
        Playlist playlist = audio.getPlaylist();
        // The modes are stored in the "AudioActivity" preferences under PLAYLIST_MODE and
        // REPEAT_MODE.
        android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu items set shuffle on and then off rather than toggling it, ending at
        // SEQUENTIAL.
        menu(R.id.shuffle_mode_on);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // The repeat indicator moves from OFF to ONE_TRACK, and later from ALL_TRACKS back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        // The menu's share uses the track playing since the screen opened. The context item of
        // group 4 shares that row's track instead.
        assertEquals("Listening to Tone FM http://127.0.0.1:8226/stream", sharedText());
        select(2, 4);
        assertEquals("Listening to Morning show " + MORNING, sharedText());

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        menu(R.id.goto_current_track);
        // After a stop, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsStreamStatisticsMediaInfoOrTheTrackAlone() throws Exception {
        open();
        // Group 6 asks for track info. It is fetched in the background, so the test waits for the
        // dialog.
        select(0, 6);
        await(() -> screen.showingTrackInfo);
        // The title and description are joined by a blank line.
        assertEquals("Tone FM\n\nA 440 Hz tone", info(R.id.title_text));
        String statistics = info(R.id.shoutcast_text);
        // The bitrate part depends on the stream, so only the text before it is compared.
        assertTrue(statistics, statistics.startsWith("Server online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: "));
        assertNull(info(R.id.artist_text));

        // The retriever reports these values for the morning show. 96000 bps appears as "96 kbps".
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_TITLE, "Monday");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        closeInfo();
        select(2, 6);
        await(() -> screen.showingTrackInfo);
        assertEquals("Morning show\n\nThe Host - Monday", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
        assertEquals("A recorded show", info(R.id.description_text));

        closeInfo();
        select(3, 6);
        await(() -> screen.showingTrackInfo);
        // An asset has no statistics section; only its own title and description are shown.
        assertEquals("Station chime", info(R.id.title_text));
        assertEquals("A chime bundled with the app", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));

        // the server is down: the track's own title and description
        server.stop();
        closeInfo();
        select(1, 6);
        await(() -> screen.showingTrackInfo);
        assertEquals("Tone Two", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // The pending item is cleared once the info has been shown.
        assertNull(screen.pendingItem);
    }

    // Cancelling the progress dialog cancels the fetch
    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        open();
        // The stalled server keeps the info task blocked, so the progress dialog stays up.
        stallServer();
        select(0, 6);
        TrackInfoTask task = screen.pendingTask;
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog cancels the task and clears the screen's reference to it.
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        // After the server is released, the late result must not open the info dialog. The 200 ms
        // pause gives the background thread time to finish before serving.
        release.countDown();
        Thread.sleep(200);
        serve();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void downloadAndPlaybackActionsOfTheContextMenu() throws Exception {
        open();
        select(2, 11); // download and play
        // The download was stored at the cache's file path, and playback started from it.
        assertTrue(cache.isCached(MORNING));
        assertTrue(new File(cache.getFilePath(MORNING)).exists());
        assertEquals("Morning show", audio.getNowPlayingText());
        assertTrue(audio.isPlaying());

        // Three seconds of playback before the pause, so the position is at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        select(2, 16); // pause
        assertTrue(audio.isPaused());
        assertTrue(audio.getCurrentPosition() >= 3000);
        select(2, 18); // reset: the track starts again from its beginning
        assertTrue(audio.isPlaying());
        assertTrue(audio.getCurrentPosition() < 1000);
        select(2, 17); // stop
        assertTrue(audio.isStopped());

        select(2, 19); // remove download
        // Removal finishes in the background, so the test waits for it.
        await(() -> !cache.isCached(MORNING));
        assertFalse(new File(cache.getFilePath(MORNING)).exists());
        select(2, 12); // make available offline
        assertTrue(cache.isCached(MORNING));

        // cancel a download that is running
        select(2, 19);
        await(() -> !cache.isCached(MORNING));
        stallServer();
        // The screen is called directly instead of through select(), because serving would run the
        // download to its end. next() takes the downloader's intent for a service the test
        // controls.
        assertTrue(screen.onContextItemSelected(contextItem(2, 12)));
        Intent fetch = next();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, fetch).create().startCommand(0, 1);
        // DOWNLOADING means the stalled server has started sending. Group 13 then cancels the
        // download.
        await(() -> cache.getCacheItem(MORNING).status == CacheItem.Status.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(contextItem(2, 13)));
        // The cancel intent goes to the same downloader instance, as start id 2.
        downloader.get().onStartCommand(next(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(MORNING).status);
        downloader.destroy();
    }

    @Test
    public void rotationKeepsTrackInfoStatusTextAndRefreshState() throws Exception {
        open();
        // The info dialog for row 2 is open before the screen turns.
        select(2, 6);
        await(() -> screen.showingTrackInfo);
        // a refresh that is still running when the screen turns
        stallServer();
        // The expand intent is taken from the queue and run on its own thread, because the fetch
        // blocks on the stalled server.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        Radio226947_PlaylistManager manager = Robolectric.buildIntentService(Radio226947_PlaylistManager.class).create().get();
        Intent expand = next();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        await(() -> Radio226947_PlaylistManager.isExpanding(screen));

        // recreate destroys the screen and builds a new one from its saved state. The info flag,
        // the now-playing title and the running refresh all survive.
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone FM", text(R.id.track_title));
        assertTrue(refreshItem().isActionViewExpanded());
        // Android shows the managed dialog again (Robolectric's shadow does not keep it to restore)
        screen.showDialog(2);
        // The restored dialog shows the item it showed before the turn.
        assertEquals("Morning show", info(R.id.title_text));
        assertEquals("A recorded show", info(R.id.description_text));

        // Once released, the worker finishes the expansion and serving delivers its result, ending
        // the refresh.
        release.countDown();
        worker.join(10000);
        serve();
        assertFalse(refreshItem().isActionViewExpanded());
    }

    // The screen turns while the chime's track info is still being read
    @Test
    public void rotationWhileAnAssetsInfoIsReadShowsItAfterwards() throws Exception {
        open();
        // The chime is marked as the item whose info is being read when the screen turns.
        screen.pendingItem = audio.getPlaylist().getItem(3);
        controller.recreate();
        screen = controller.get();
        // Android prepares the managed progress dialog again before the list is loaded
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Station chime", info(R.id.title_text));
    }

    // the /7.html statistics the live stream info rests on
    @Test
    public void statisticsPageIsReadFromItsBody() {
        // The body holds comma-separated fields: current listeners, status, peak, max, unique and
        // bitrate, then the song title. Everything after the sixth comma stays the title, commas
        // included.
        ResolvedStream stream = RemoteInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,1,7,32,2,128,Artist - Song, live</BODY></HTML>");
        assertEquals(3, stream.currentListeners);
        assertEquals(1, stream.serverStatus);
        assertEquals(7, stream.peakListeners);
        assertEquals(32, stream.maxListeners);
        assertEquals(2, stream.uniqueListeners);
        assertEquals(128, stream.bitrate);
        assertEquals("Artist - Song, live", stream.getSongTitle());
        // Fewer than seven fields, a field that is not a number, or no body at all each give the
        // shared empty instance, which is compared by identity.
        assertTrue(RemoteInfoTask.parse("<html><body>3,1,7</body></html>") == ResolvedStream.empty());
        assertTrue(RemoteInfoTask.parse("<html><body>x,1,7,32,2,128,Song</body></html>") == ResolvedStream.empty());
        assertTrue(RemoteInfoTask.parse("Not found") == ResolvedStream.empty());
    }

    // the branches of the track info dialog
    @Test
    public void trackInfoOfflineServerAndUriThatFailedBefore() throws Exception {
        open();
        AudioItem station = audio.getPlaylist().getItem(0);
        ResolvedStream offline = new ResolvedStream();
        // A ResolvedStream built with its default values shows the server as offline.
        screen.showTrackInfo(station, offline);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info(R.id.shoutcast_text).startsWith("Server offline\n"));

        // a uri whose statistics page failed before is not fetched again
        screen.lastBad7Html = station.uri;
        closeInfo();
        select(0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // No task was started; the dialog opens at once without statistics.
        assertNull(screen.pendingTask);
        assertTrue(screen.showingTrackInfo);
        assertNull(info(R.id.shoutcast_text));
    }

    // the elapsed time the controls show
    @Test
    public void timeIsMinutesAndSecondsOrHours() {
        // 999 ms rounds down to 0:00, and 65,000 ms is one minute and five seconds. At 3,661,000
        // ms an hour field leads as 1:01:01.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("1:01:01", TimeFormat.format(3_661_000));
    }
}
