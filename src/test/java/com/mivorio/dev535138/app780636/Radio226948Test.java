/*
 * Robolectric tests that drive the Radio226948 activity against real AudioService and
 * AudioCacheService objects. Every media source is reported as a one-minute stream. setUp
 * registers both services for bindService by intent, so the activity's binds reach these same
 * objects. serve plays the system's part for startService: it drains started intents into started
 * and passes AudioService's ones to onStartCommand. await repeats serve, a condition check and a
 * 10 ms sleep up to 500 times before failing. The assertions read the adapter, the options menu,
 * the service's playlist and the recorded start actions.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Radio226948 where its path differs from Radio226947's: its list is built straight from its
 * arrays (no playlist manager, no Refresh), its track-info fallbacks, and the parts of its own
 * code that its work rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio226948Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent taken from the shadow's started-service queue, in order; startedActions filters
     * it, and its size after each add is the start id.
     */
    private final List<Intent> started = new ArrayList<>();
    private AudioService audio;
    private ActivityController<Radio226948> controller;

    @Before
    public void setUp() throws Exception {
        // Each data source reports a 60000 ms duration and no preparation delay, so playback can
        // reach Playing without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Clears the static cacheMaps before the cache service is created, so each test builds it
        // from a null field.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The shadow answers a bind only when the bind intent matches this one, so the action and
        // component must be the ones the activity binds with; audio's own binder is returned, and
        // the test and activity share one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev535138.app780636.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The system's part: AudioService gets what is started for it; every start is kept. */
    private void serve() {
        Intent intent;
        // idle() runs the main looper before each poll, so starts queued by posted work are seen;
        // it always returns true and only runs inside the condition.
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Start ids rise 1, 2, 3 with the kept count. Intents for other services are
                // recorded but not delivered.
                audio.onStartCommand(intent, 0, started.size());
            }
        }
    }

    private boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Serving comes before the check, so a condition met by the first served start returns
            // without sleeping.
            serve();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Radio226948 screen() {
        return controller.get();
    }

    private AudioAdapter adapter() {
        return (AudioAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter();
    }

    private List<String> startedActions(Class<?> service) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // Keeps the text after the last dot, so an action ending in .audio.action.START is
                // stored as START.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Chooses "Track info" in the context menu of a row. */
    private void trackInfo(int row) {
        // The row is passed as the menu item id and the group id is 6; the activity's handler is
        // called directly, with no context menu shown.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen().onContextItemSelected(item);
    }

    /** The list comes from the arrays at once, the service adopts it and plays its first row. */
    @Test
    public void opensWithItsListBuiltFromItsArrays() throws Exception {
        // setup() runs create through resume, so the adapter is filled before any start is served.
        controller = Robolectric.buildActivity(Radio226948.class).setup();
        assertEquals(3, adapter().getItemCount());
        assertEquals("Tone Two", adapter().getItem(0).title);
        assertEquals("Evening show", adapter().getItem(1).title);
        assertEquals("Station chime", adapter().getItem(2).title);

        await(() -> audio.getState() == AudioService.State.Playing);
        assertEquals("Radio226948/radio_playlist_780636_535138_226948", audio.getPlaylist().id);
        assertEquals("http://127.0.0.1:8227/stream", audio.getCurrentItem().uri);

        Menu menu = shadowOf(screen()).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_on) != null);

        // After pause and stop a last serve drains whatever those callbacks started; none of it
        // may target the playlist manager.
        controller.pause().stop();
        serve();
        assertEquals("[]", String.valueOf(startedActions(Radio226948_PlaylistManager.class)));
    }

    /** Opened again while its list plays, the screen leaves the track that plays alone. */
    @Test
    public void openingAgainWhileItsListPlaysKeepsTheTrack() throws Exception {
        controller = Robolectric.buildActivity(Radio226948.class).setup();
        await(() -> audio.getState() == AudioService.State.Playing);
        // Row 1 is chosen, then the screen is destroyed; the second screen must leave the service
        // on index 1, not restart it at row 0.
        screen().onTrackClick(1);
        await(() -> audio.getPlaylist().getCurrentIndex() == 1);
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(Radio226948.class).setup();
        serve();
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Evening show", audio.getNowPlayingText());
    }

    /** Opened while its playlist manager is loading, the screen shows the list the manager holds. */
    @Test
    public void openedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        // Seeds the manager's static playlist and marks its preferences LOADING, the state in
        // which the screen is expected to show the manager's list instead of its arrays.
        Radio226948_PlaylistManager.setCurrentPlaylist(AudioServiceTest.stations());
        app.getSharedPreferences("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        controller = Robolectric.buildActivity(Radio226948.class).setup();
        serve();
        assertEquals(3, adapter().getItemCount());
        assertEquals("Evening show", adapter().getItem(1).title);
    }

    /** Each tap on an indicator moves its mode on from the one chosen before. */
    @Test
    public void indicatorsMoveOnFromTheChosenMode() throws Exception {
        controller = Robolectric.buildActivity(Radio226948.class).setup();
        await(() -> audio.getState() == AudioService.State.Playing);
        // Two taps each must land on SEQUENTIAL and ALL_TRACKS, so this rests on the modes the
        // playlist starts in.
        screen().findViewById(R.id.indicator_shuffle).performClick();
        screen().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        screen().findViewById(R.id.indicator_repeat).performClick();
        screen().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    /** An asset that cannot be opened still shows its title and description (Radio226947 only toasts). */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        controller = Robolectric.buildActivity(Radio226948.class).setup();
        await(() -> audio.getPlaylist() != null);
        // Pointing the folder at a name with no assets makes row 2's asset impossible to open.
        audio.getPlaylist().folder = "gone";

        trackInfo(2);
        await(() -> screen().showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Station chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A chime bundled with the app", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Both being null shows the info work finished and left nothing pending.
        assertNull(screen().pendingTrackItem);
        assertNull(screen().trackInfoTask);
    }

    /**
     * After a rotation the list is built from the arrays again (no manager, no Refresh),
     * playback goes on without a second auto-play, and the track info dialog comes back.
     */
    @Test
    public void rotationRebuildsTheListAndRestoresTrackInfo() throws Exception {
        controller = Robolectric.buildActivity(Radio226948.class).setup();
        await(() -> audio.getState() == AudioService.State.Playing);
        trackInfo(1);
        await(() -> screen().showingTrackInfo);
        Radio226948 before = screen();
        // Snapshot of AudioService actions; since the list only grows, an equal lastIndexOf of
        // PLAY afterwards means the rotation started no new PLAY.
        List<String> actions = startedActions(AudioService.class);

        // recreate builds a new activity through saved instance state, the path a rotation takes.
        controller.recreate();
        serve();
        assertTrue(screen() != before);
        assertEquals(3, adapter().getItemCount());
        assertEquals("Evening show", adapter().getItem(1).title);
        assertNull(shadowOf(screen()).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(actions.lastIndexOf("PLAY"), startedActions(AudioService.class).lastIndexOf("PLAY"));
        assertEquals(AudioService.State.Playing, audio.getState());

        // Android shows the managed dialog again; Robolectric's showDialog keeps none to restore
        assertTrue(screen().showingTrackInfo);
        // Dialog id 2 is shown by hand; it must belong to the new screen and show row 1.
        screen().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.getOwnerActivity() == screen());
        assertEquals("Evening show", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A recorded show", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals("[]", String.valueOf(startedActions(Radio226948_PlaylistManager.class)));
    }
}
