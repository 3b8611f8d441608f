/*
 * Shows a playlist of radio tracks with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while mirroring its state from local
 * broadcasts. onStart binds the audio and cache services and registers three receivers; onStop
 * saves an expandable playlist, then unbinds and unregisters them, so the two calls work as a
 * pair. A fixed playlist is built from resource arrays in onCreate. An expandable one comes from
 * Radio226948_PlaylistManager, whose load and expand broadcasts replace the shared playlist field
 * and push it to the service. Context menu group ids route each track action to playback, caching,
 * sharing, a track info dialog fed by background tasks, or a two-step settings-then-storage
 * permission flow that ends in SetRingtoneService.
 */
package com.mivorio.dev535138.app780636;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so the activity itself takes control button clicks
 * through onClick, and takes row taps and context menu creation from AudioAdapter; refreshList
 * passes this for those listener slots when it builds the adapter.
 */
public class Radio226948 extends MivorioActivity implements
        View.OnClickListener,
        AudioAdapter.TrackClickListener,
        AudioAdapter.TrackContextListener {

    private static boolean enabled = true;

    /**
     * True between the cache service connecting and either its disconnect or onStop, which clears
     * it after unbinding.
     */
    private boolean cacheBound;

    /**
     * Stays null until cacheServiceConnection connects. Download, delete and replay actions test
     * it and, for download and delete, fall back to sending an intent to AudioCacheService instead
     * of calling the service directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast assumes the binder is a LocalBinder handed out by a service in the same
            // process; its serviceReference gives the service object, so later calls go straight
            // to it without IPC.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // The shared cache file is selected before the activity's own file is passed to
            // mergeFile, so the merge acts on the file just switched to; keep this order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Radio226948_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the controller that belongs to the lost cache service, so nothing keeps using
            // it after the disconnect.
            cacheController = null;
            isCacheEnabled();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
     * ERROR actions, which arrive after setAsSound has started that service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app780636.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev535138.app780636.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap the manager's current
     * playlist into this screen. NOT_LOADED asks for a fresh expansion. Only an ERROR_EXPANDING
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Radio226948 thisActivity = Radio226948.this;
                // This must be computed before the playlist field is replaced, because isSameAs
                // compares the service's list with the old list. It is true when the service holds
                // no playlist or holds this screen's list, so the new list should take over
                // playback.
                boolean playlistWasActive = false;

                if (thisActivity.audioService != null) {
                    Playlist playingPl = thisActivity.audioService.getPlaylist();
                    playlistWasActive = (playingPl == null || playingPl.isSameAs(thisActivity.playlist));
                }
                // Both modes are read before the swap. getPlaylistMode falls back to the old
                // playlist's shuffle mode when no preference is saved, so the loaded list keeps
                // the mode the user last saw instead of the one stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = thisActivity.getPlaylistMode();

                // The manager hands over its result through a static holder, not through the
                // intent; if that holder is null, the whole branch does nothing and the current
                // list stays.
                Playlist cachedPlaylist = Radio226948_PlaylistManager.getCurrentPlaylist();

                if (cachedPlaylist != null) {
                    thisActivity.playlist = cachedPlaylist;

                    thisActivity.playlist.repeatMode = repeatMode;
                    thisActivity.playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist runs before the adapter refresh, so the new list already
                    // carries the service's current index and player state when its rows are
                    // drawn.
                    thisActivity.syncServicePlaylist(thisActivity.playlist);
                    thisActivity.refreshList();
                    // Writes the freshly loaded list back through the manager's save action, with
                    // the user's repeat and shuffle modes applied.
                    thisActivity.savePlaylist();
                    if (playlistWasActive) {
                        // playlistWasActive can be true only when audioService was non-null at the
                        // check above, so this dereference is covered by that earlier test.
                        thisActivity.audioService.setPlaylist(thisActivity.playlist);
                        thisActivity.audioService.playerType = 3;
                    }
                    isScrollToTrackEnabled();
                    hasTimeDisplay();
                    thisActivity.updatePlaybackUi();
                    if (thisActivity.audioService != null) {
                        // After a reload while the service is paused on this list, the time
                        // display starts blinking again, because the new list's state alone does
                        // not restart the blinker.
                        if (thisActivity.isPlayingThisPlaylist() && thisActivity.audioService.getState() == AudioService.State.Paused) {
                            if (thisActivity.blinker != null) {
                                thisActivity.blinker.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so the list is rebuilt from the resource arrays;
                // the manager answers later with PLAYLIST_EXPANDED or an ERROR carrying
                // ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding; scroll and time display are
                // also left as they are.
                final Radio226948 thisActivity = Radio226948.this;
                boolean playlistWasActive = false;

                if (thisActivity.audioService != null) {
                    Playlist playingPl = thisActivity.audioService.getPlaylist();
                    playlistWasActive = (playingPl == null || playingPl.isSameAs(thisActivity.playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = thisActivity.getPlaylistMode();

                Playlist cachedPlaylist = Radio226948_PlaylistManager.getCurrentPlaylist();

                if (cachedPlaylist != null) {
                    thisActivity.playlist = cachedPlaylist;

                    thisActivity.playlist.repeatMode = repeatMode;
                    thisActivity.playlist.shuffleMode = playlistMode;

                    thisActivity.syncServicePlaylist(thisActivity.playlist);
                    thisActivity.refreshList();
                    if (playlistWasActive) {
                        thisActivity.audioService.setPlaylist(thisActivity.playlist);
                        thisActivity.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion never leaves the refresh action spinning.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant's name; valueOf throws
                // IllegalArgumentException for any other non-null text, and a null extra skips the
                // branch.
                String statusText = intent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Load and save errors change nothing on screen; only ERROR_EXPANDING needs to
                    // stop the refresh animation that expandPlaylist started.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background colour for the bottom controls, kept once onToolbarSwatchReady reports a swatch
     * other than -1.
     */
    private int swatchColor;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and sharing passes it to
     * AppInfo.getShareName.
     */
    int accentColor = -1;

    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * survives the trip to the system settings screen and the permission dialog, and each outcome
     * resets it.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist index of the track the pending sound action is for, -1 when nothing is pending;
     * onActivityResult goes on to the storage step only when both this and the type are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart. The audio service itself is always given
     * player type 3 by this class, whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick run of mode messages replaces the text on screen
     * instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Both start as the same translucent white and are recomputed by applyToolbarTheme, first from
     * onCreate and again when a toolbar swatch arrives.
     */
    private int playerColor = 0xDFFFFFFF, toolbarColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set as soon as bindService is called, serviceBound once the connection
     * reports in. onStart tests both so it never binds twice, and onStop unbinds if either is set
     * and clears both.
     */
    private boolean serviceBound = false,
            serviceBinding = false;

    /**
     * With these false, onCreateTrackContextMenu adds no ringtone, notification or alarm items,
     * and onContextItemSelected breaks out of groups 1 to 3 before any permission request.
     */
    private boolean ringtoneEnabled = false,
            notificationSoundEnabled = false,
            alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    /**
     * True while the track info dialog is open. It is saved across recreation, and onCreate then
     * loads the playlist with a zero age limit; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Cancelled and cleared in onStop so a cache scan never outlives the visible activity.
     */
    private CacheRefreshTask cacheTask;

    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink: each tick sets the time view from this flag and then flips
     * it, so the view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so its posts run on the UI
     * thread; showTrackInfo and the asset error path depend on this to touch dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until a display is found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * the first time auto-play is decided, so a later refresh or rebind does not restart it.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;

    /**
     * Handles the audio service binding: refreshes the controls, reconciles the service's playlist
     * with this screen's list, then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same same-process LocalBinder cast as the cache connection; audioService then stays
            // set until onDestroy clears it.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();

            if (audioService != null) {
                // Reopening the screen while the service is paused on this list restarts the
                // blinking time display.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // An idle service, with no list or an empty one, is handed this screen's list.
                // isCacheEnabled returns false, so setRestorePosition always receives false here.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestorePosition(isCacheEnabled());
                } else {
                    // When the service already plays a list with the same identity, this screen
                    // adopts the service's object, so index and state changes made by the service
                    // appear in the list without copying.
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setRestorePosition(isCacheEnabled());
                        isCacheEnabled();
                        AudioAdapter playlistAdapter = (AudioAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(pl);
                        }
                    }
                }
                isCacheEnabled();
                // An explicit track from the launch intent wins over auto-play of track 0. Both
                // flags are consumed so a rebind does not start playback again. As in refreshList,
                // auto-play never interrupts a playlist that is playing.
                final boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // mayAutoPlay is true when the service is stopped, or paused on another list.
                // Example: paused on this very list gives false, so the user's paused track is not
                // replaced by track 0.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Mirrors audio service broadcasts into the controls. Registered through LocalBroadcastManager
     * in onStart and removed in onStop, so it only reacts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about some other screen's playlist are dropped, so playback started
            // elsewhere never moves this screen's title, buttons or seek bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev535138.app780636.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 0);
                AudioService.State state;
                // The STATE extra must name an AudioService.State constant; Enum.valueOf throws
                // NullPointerException when the extra is absent and IllegalArgumentException for
                // an unknown name.
                state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Playing: {
                        isScrollToTrackEnabled();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayControls(true);
                        // Leaving pause stops the blinker and forces the time view visible, since
                        // the blink may have stopped on its hidden phase.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar reference is looked up lazily here because onStop clears it
                        // and nothing else in this class finds it again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it is the no_track message. Example:
                        // a track title is shown and the service stops, so the title goes empty;
                        // if no_track was shown, it stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            // While a track prepares, the title already shows the service's
                            // now-playing text and the position display is reset to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row playing indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app780636.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app780636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev535138.app780636.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev535138.app780636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasStatusText();
                // The local name hides the field of the same name, which is why the checks below
                // reach the field through Radio226948.this.
                String statusText = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.NOW_PLAYING_TEXT");
                // Empty or absent text becomes no_track. Non-empty text is blanked when the
                // service is stopped and the current title is not no_track, matching the Stopped
                // case above, which clears rather than shows a stale title.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        Radio226948.this.statusText != null &&
                        !Radio226948.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev535138.app780636.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev535138.app780636.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title area; one without a message
                // leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the options menu is built while a refresh action is needed; updateRefreshIcon and
     * stopRefreshAnimation expand and collapse its action view as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady so a
     * recreation keeps it.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps its refresh item; onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that the manager must expand, load and save;
     * onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that is neither a recreation nor from a notification. refreshList or
     * onServiceConnected consumes it, whichever first sees both a playlist and the service.
     */
    private boolean autoPlayOnStart;
    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause, which resets
     * it.
     */
    private boolean retainedForConfigChange;

    /**
     * The list shown by the adapter; after a bind or reload it may be the very object the audio
     * service plays, so changes to it are seen by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;

    /**
     * These view references are looked up lazily by the setters and control methods, which fill
     * them on first use; onStop clears the seek bar and title ones so they are found again after a
     * restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Runs while playback of this list is paused: each tick shows or hides the elapsed time so the
     * paused position blinks; the Playing, Stopped and Preparing cases stop it and make the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the controls and list, restores saved dialog and status state, decides auto-play, and
     * either builds the playlist at once or asks the manager to load it. The playlist step waits
     * when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio226948_activity_title);

        ViewStub bottomControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (bottomControlsStub != null) {
            bottomControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from the radio_controls layout instead of
            // being given a new one.
            bottomControlsStub.setInflatedId(ViewStub.NO_ID);
            View view = bottomControlsStub.inflate();
            if (view == null) {
                bottomControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes never resize the RecyclerView itself, so it can skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys; a pending track item means
        // an info fetch was running, so the load below uses a zero age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown straight away, before the service binds and sends fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation gives a non-null bundle, and a notification tap sets
        // fromNotification, so neither auto-plays; only a plain fresh launch sets autoPlayOnStart.
        if (savedInstanceState != null || fromNotification) {
            autoPlayOnStart = false;
        } else {
            autoPlayOnStart = true;
        }

        // When the manager is not loading or expanding, an expandable list is loaded asynchronously
        // (PLAYLIST_LOADED or PLAYLIST_NOT_LOADED follows), while a fixed list is built here
        // straight from the resource arrays.
        if (!Radio226948_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays, before anything is
            // loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio226948_track_types, R.array.Radio226948_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day, 24 × 60 × 60 = 86,400 seconds or 86,400,000 ms, but
                // zero when the info dialog was open or being fetched; the same one-day figure is
                // used in onRestart.
                long maxAgeMillis;
                long secondsInDay = 24 * 60 * 60;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = secondsInDay * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built here with the same id string as expandPlaylist and
                // with the user's saved shuffle and repeat modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio226948.this);
                expander.id = "Radio226948/radio_playlist_780636_535138_226948";
                expander = expander.addTracks(this,
                        R.array.Radio226948_track_files,
                        R.array.Radio226948_track_titles,
                        R.array.Radio226948_track_descriptions,
                        R.array.Radio226948_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a first creation that finds the
            // manager busy works out expandability again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio226948_track_types, R.array.Radio226948_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the spinner is requested; the menu may not exist yet, so
            // updateRefreshIcon leaves progressPending set for onCreateOptionsMenu to replay.
            if (Radio226948_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            } else {
                // While a load runs, the manager's current playlist shows until its broadcast
                // replaces it.
                playlist = Radio226948_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is taken only when the window manager reports a default display;
            // otherwise it stays -1.
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the control colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Background scan that reconciles the cache service's records for each playlist track with the
     * files on disk and with the service's current track. It returns whether anything changed, so
     * onPostExecute redraws the list only then. The activity field must be set before execute, and
     * the scan reads activity state from the worker thread.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio226948 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // Without a playlist or a bound cache service nothing is scanned and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean cacheAllTracksAutomatically = CachePreferences.isResumeDownloadsEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is used only when the service plays this list; otherwise
                    // AudioItem.empty() is what each row is compared with.
                    AudioItem currentTrackItem = (playingThisPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Cancellation from onStop is checked once per track, so a long list stops
                        // between items with result keeping whatever was found so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean trackIsCurrent = item.isSameTrack(currentTrackItem);

                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A record marked downloaded whose file is gone, or with caching off,
                            // loses the flag. A record with status DOWNLOADED but no flag gets the
                            // flag when the file exists, or drops to NONE when it does not; either
                            // change sets result.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.subPath))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.subPath)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                }
                                result = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // With automatic downloads on, queued tracks are downloaded, except
                            // live streams and items that cannot be cached.
                            if (cacheAllTracksAutomatically && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!playingThisPlaylist || !trackIsCurrent)) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service;
                        // when it is none of these, continue skips the result update for that
                        // track.
                        if (playingThisPlaylist && trackIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.subPath)) {
                                    // A downloaded record whose file exists is already right, so
                                    // continue leaves result unchanged.
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fromUri, false);
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.subPath)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed result crosses to onPostExecute, which unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object in) {
            Boolean result = (Boolean) in;
            // A cancelled task or a scan with no changes leaves the list alone; otherwise every
            // row is redrawn.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False for a null or empty name or when no cache service is bound; otherwise checks that the
     * file at the service's path for that name exists. The cache scan calls it from its worker
     * thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. If the service's list has other
     * content and a different identity, it returns without touching the service. If the content
     * differs but the identity matches, the current track is found again in the new list. Example:
     * the service plays track X at index 4, and X sits at index 6 in the new list, so the new
     * list's current index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.beginSync();
                // The check uses the playlist field; the receiver has already stored newPlaylist
                // there, so in that path both refer to the same list.
                if (!activePlaylist.contentEquals(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing; otherwise the item is searched by identity first and
                    // then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so savePlaybackState and the rows see whether the
                // service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or the content matched, or the identity
            // matched; the service is then always given player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isScrollToTrackEnabled() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasStatusText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Colours the player controls. -1 takes the control colour from the toolbar theme attribute,
     * and any other value is used as given. toolbarColor is then derived from that colour through
     * the theme's secondary colour, while the play, pause and stop icons and the two texts are all
     * tinted with playerColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(Radio226948.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                playerColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(Radio226948.this, themeResId));
            }
        } else {
            playerColor = color;
        }
        toolbarColor = playerColor;
        int themeResId = ThemeUtils.resolveThemeAttribute(Radio226948.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio226948.this, themeResId), playerColor);
        }
        {
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null) {
                // SRC_IN keeps the icon's shape and replaces its colour with playerColor.
                view.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView view = (ImageView) findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView view = (TextView) findViewById(R.id.track_title);
            if (view != null) {
                view.setTextColor(playerColor);
            }
        }

        {
            TextView view = (TextView) findViewById(R.id.time_current);
            if (view != null) {
                view.setTextColor(playerColor);
            }
        }

        {
            ImageView view = (ImageView) findViewById(R.id.stop);
            if (view != null) {
                view.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * Sends play, pause and stop as intents to the audio service's class rather than calling it
     * directly, and moves the local cursor for previous and next when the service is busy with
     * another list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play always hands this list to the service first, so pressing play takes
                    // over from any other screen's playlist.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The index defaults to 0 only when there is no playlist; otherwise the list's
                    // current index is sent as it stands.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                // When this list is not the one playing, previous and next only move its cursor
                // and redraw, so the next play press starts from the new position.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Anything other than SEQUENTIAL switches to SEQUENTIAL, so the indicator works as
                // a two-state toggle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The text is stored even when the title view cannot be found, so onSaveInstanceState still
     * saves it and the Stopped case can compare it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTimeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeStr);
        }
    }

    /**
     * Polls the service's position and reschedules itself every 1000 ms only while the service
     * reports playing, so it stops on its own after a pause or stop. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    hasTimeDisplay();
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause instead of play only when playback is on and the service plays this list.
     * Example: another screen's list playing gives play visible and pause gone here.
     */
    private void updatePlayControls(boolean playing) {
        boolean play = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus this list's player state and
     * current index, into the activity's private preferences; refreshList restores the row.
     * Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        int scrollPosition = 0;
        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, then settles auto-play once both the playlist and the service are available.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio226948));
        } else {
            AudioAdapter playlistAdapter = (AudioAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for the service; onServiceConnected repeats the same decision when the
        // bind completes.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
            // Example: the service stopped, or paused on another list, allows auto-play; paused on
            // this list does not. In every branch that gets here, autoPlayOnStart is cleared at
            // the end.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    @Override
    public void onTrackClick(int index) {
        // Negative adapter positions are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int contextPosition) {
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            AudioItem item = playlist.getItem(contextPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without a phone never see it.
            if (ringtoneEnabled && hasPhoneFeature()) {
                menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Plays the row at playlistIndex by setting the list's cursor, handing the list to the service
     * and sending a play intent with that index. Nothing happens unless the adapter returns an
     * item there and the service is bound.
     */
    private void playTrack(final int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ?
                adapter.getItem(playlistIndex) :
                null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setRestorePosition(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.TRACK_INDEX", playlistIndex);
                startService(serviceIntent);

                // Clearing the title reference makes updatePlaybackUi write the service's
                // now-playing text, because it sets the title only while that reference is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // If the service is not bound yet, the same play intent is used to bind it,
                    // and onServiceConnected refreshes the controls.
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries without an item id belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        // Group ids encode the action; the item id is the playlist index set in
        // onCreateTrackContextMenu.
        switch (type) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the info fetch
                        // for pendingTrackItem, and showTrackInfo later replaces it with dialog 2.
                        showDialog(3);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }
                // The settings-write permission is checked first and storage second. Without write
                // access the user is sent to the system screen, and onActivityResult continues to
                // the storage step with the saved type and index.
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            }

            case 2: {
                if (!notificationSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            }

            case 3: {
                if (!alarmSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            }

            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareMessageText = buildTrackDescription(audioItem);
                        // When no description can be built, a generic listening-to message naming
                        // the app is shared instead.
                        if (shareMessageText.length() == 0) {
                            shareMessageText = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            case 16: {
                // Pause and stop act only when the row is the service's current track in this
                // list, so a menu on another row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    // On the current track the service replays and the cached progress for its URI
                    // goes back to 0. On another track only the progress is reset, and only if the
                    // cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download-and-play applies only to cacheable, non-live items. A play intent
                    // for this index is wrapped in a PendingIntent, so the cache service can start
                    // playback once the file is ready.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        int autoPlayPendingIntentId = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev535138.app780636.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            // The playlist id, the manager's key prefix and a PendingIntent that
                            // loads Radio226948_playlist.json travel with the play intent, so the
                            // service can find this list after the download even if the activity
                            // is gone.
                            serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYLIST_ID", pl.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYLIST_MANAGER_PREFIX", Radio226948_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio226948_PlaylistManager.createLoadIntent(this, "Radio226948_playlist.json");
                        // The two PendingIntents get separate ids from IdGenerator as request
                        // codes, so they do not match each other and neither is reused for the
                        // other.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayPendingIntentId, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Without a bound cache service the same request goes to
                                // AudioCacheService as a DOWNLOAD intent with the autoplay extras.
                                Intent intent = new Intent("com.mivorio.dev535138.app780636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Radio226948.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev535138.app780636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        audioCacheService.cancelDownload(fromUri);
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(fromUri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev535138.app780636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Every key written here is read back under the same name in onCreate; renaming one side
        // alone loses that value on recreation.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the info dialog is shown, so
        // onPrepareDialog can restore it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Coming back to a stopped screen with an expandable list: an EXPANDED manager status triggers
     * a fresh expansion, and a SAVED one reloads the file with a one-day age limit; other statuses
     * leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus status = Radio226948_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // One day, the same limit onCreate uses for a normal load.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int toolbarColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        {
            // With the share action enabled it is pinned to the toolbar with a fixed icon;
            // otherwise the item is removed from the inflated menu.
            if (showShareAction) {
                MenuItem shareMenuItem = menu.findItem(R.id.share);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareMenuItem != null) {
                        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }
        }

        // The refresh item exists only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's list has
     * the same identity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Items handled here return true; repeat items count only when a playlist exists, and the
     * shuffle items leave result false, so they are also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // Shares "listening to" with the now-playing text when it is real, followed by a
                // space and the item's URI when that URI is shareable. Without a current service
                // track it uses the list's current item, and failing both a generic message naming
                // the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackDescription(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position and player state are saved before the expansion replaces the
                // list, so refreshList can restore the row afterwards.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            default: {
                break;
            }
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "radio" + "_" + "event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_" + "event";
    }

    /**
     * A single named preferences file, unlike the per-activity file from getPreferences used by
     * savePlaybackState; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app780636.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A saved preference wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
     * A saved name that matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Repeat mode comes only from preferences and defaults to OFF; unlike shuffle there is no
     * fallback to the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object, then
     * persists it so new or reloaded lists pick it up through getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its setter rather than by writing its playlist, then the
     * local list and the preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Request code for the system write-settings screen; it is distinct from the permission
     * request codes 1 to 3 that requestStoragePermission uses.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Remembers the action and row, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package, and the cancel button (which goes through the same
     * listener) or dismissing the dialog clears what was pending.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingPermissionType = type;
        pendingTrackIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev535138.app780636"));
                            startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                            break;
                        }

                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_SYSTEM_SETTINGS: {
                // Back from the settings screen: with write access granted and an action still
                // pending, the flow continues to the storage permission; a refusal clears the
                // pending action.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate settings-write permission, so access is treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound. Without storage access it either asks straight away or first
     * shows a rationale dialog, using the action type as the request code. With access it starts
     * setAsSound at once and clears what was pending.
     */
    private void requestStoragePermission(final int type, final int itemId) {
        pendingPermissionType = type;
        pendingTrackIndex = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Radio226948.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request code is the action type, 1 to 3, so onRequestPermissionsResult can
                // tell which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio226948.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
        } else {
            // The types map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping
            // onRequestPermissionsResult uses.
            switch (type) {
                case 1: {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Grants for codes 1 to 3 set the pending row as the matching sound type; a refusal does
     * nothing. The pending action is cleared after any result, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses when external storage is not mounted, when the item is a live stream, or when a
     * ringtone is asked for on a device without telephony. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type, and answers through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int playlistIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(playlistIndex)) {
                item = playlist.getItem(playlistIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean hasPhoneFeature = hasPhoneFeature();

                    if (!hasPhoneFeature && RingtoneManager.TYPE_RINGTONE == type) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev535138.app780636.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev535138.app780636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev535138.app780636.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so callers must pass one of these.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the title with album, artist and year in brackets, then a space and the URI when it
     * is shareable, and wraps the result in the listening_to string. Example: title "T", album
     * "A", artist "B" gives "T (A, B)". With no title the URI alone is used, and a null URI
     * becomes empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String shareMessageText = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = (hasAlbum || hasArtist || hasYear);
                if (hasDetails) {
                    name += " (";
                }
                if (hasAlbum) {
                    name += album;
                    if (hasArtist) {
                        name += ", " + artist;
                    }
                    if (hasYear) {
                        name += ", " + year;
                    }
                } else if (hasArtist) {
                    name += artist;
                    if (hasYear) {
                        name += ", " + year;
                    }
                } else if (hasYear) {
                    name += year;
                }
                if (hasDetails) {
                    name += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }

                shareMessageText = name;
            } else {
                shareMessageText = audioItem.uri;
            }
        }
        if (shareMessageText == null) {
            shareMessageText = "";
        }
        shareMessageText = getString(R.string.listening_to, shareMessageText);
        return shareMessageText;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll row and player state are saved on every pause, so returning to the screen
        // restores the list position.
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears it again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is re-read on each start, in case it changed while the screen
        // was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with its START action and player type 3 unless a bind is
        // already bound or in progress; onStop undoes it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev535138.app780636.audio.action.START", null, Radio226948.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service, which the download actions call.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start; the null checks match onStop, which
        // unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app780636.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app780636.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev535138.app780636.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service state is already known; if the bind is
        // still pending, onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list, cancels the cache scan, unbinds both
     * services, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it, so the next start can load it.
        if (playlistExpandable) {
            if (!Radio226948_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or binding; both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check because onStart binds the cache service on every start.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These references are dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Starts a rebuild of the list from the resource arrays. The manager is first given an empty
     * list built with the fixed id, repeat OFF and the current shuffle mode, and no tracks are
     * added here. It is asked to save the result to Radio226948_playlist.json, and it reports
     * through PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio226948_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio226948.this);
        expander.id = "Radio226948/radio_playlist_780636_535138_226948";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager reads its input from this static holder rather than from the intent, so it
        // must be set before startService.
        Radio226948_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio226948_track_files);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio226948_track_titles);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio226948_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio226948_track_types);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226948_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    /**
     * Hands the current list to the manager through its static holder and asks it to save to
     * Radio226948_playlist.json; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.action.SAVE",
                null, Radio226948.this,
                Radio226948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226948_playlist.json");
        Radio226948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.action.LOAD",
                null, Radio226948.this,
                Radio226948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226948_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio226948_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate into the same layout when the superclass
        // signals a delayed load.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }

    private boolean hasPhoneFeature() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns true when there is no telephony manager or it reports a phone type, so only
        // devices that report PHONE_TYPE_NONE are treated as having no phone.
        return (telephony == null) || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the busy indicator by expanding the refresh item's action view. If the menu item does
     * not exist yet, progressPending stays set and onCreateOptionsMenu repeats the call.
     */
    private void updateRefreshIcon() {
        boolean handled = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            handled = true;
        }

        if (handled) {
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the busy indicator when the item exists and always clears the pending flag, so a
     * later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Updates title, time and buttons only when the service plays this list. A missing current
     * track shows 0:00, and while playing, the progress poll is started one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the sections and
     * by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Called from a fetch task's callback. It clears the task and pending item at once, then on
     * the UI thread closes the progress dialog, fills the info fields and opens dialog 2. Artist,
     * album and year are cleared, so only title, server text and description can appear.
     */
    void showTrackInfo(final AudioItem item, final ResolvedStream info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // The server section is built only for a result that is not
                    // ResolvedStream.empty(), compared by identity, so an empty result shows just
                    // the item's title and description.
                    if (info != null && info != ResolvedStream.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // When the stream names a song, the title becomes the item's title, a
                            // blank line, then the song title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus reads as online; the listener counts and bitrate
                        // follow, one per line.
                        shoutcastText = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset because this is fresh content; the restored offset is only
                    // kept across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo, for callers that fill the fields themselves.
    void clearTrackInfoPending() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(3);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info view, and both its OK and cancel handlers clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog that cancels the fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(Radio226948.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(null)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Radio226948.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item only when a task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, and onPrepareDialog reads
     * it to start the right task.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so writes made on another thread are seen by the thread that later reads it in
     * isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String fromUri) {
        return (fromUri != null && !fromUri.equals(lastBadHtml));
    }

    /**
     * Contents of the info dialog, filled by showTrackInfo and saved in the instance state so a
     * recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For dialog 2, fills each section and hides its heading, divider and text when the value is
     * empty. For dialog 3, starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        trackTitleTextView.setText(titleText);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTextViewLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextViewLine != null) {
                            artistTextViewLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistTextViewLine != null) {
                            artistTextViewLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumTextViewLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextViewLine != null) {
                            albumTextViewLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumTextViewLine != null) {
                            albumTextViewLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearTextViewLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextViewLine != null) {
                            yearTextViewLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearTextViewLine != null) {
                            yearTextViewLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTextViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextViewLine != null) {
                            shoutcastTextViewLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextViewLine != null) {
                            shoutcastTextViewLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTextViewLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextViewLine != null) {
                            descriptionTextViewLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post so it runs after the new text has
                            // been laid out; scrolling earlier would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionTextViewLine != null) {
                            descriptionTextViewLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams query the stream's server unless the URI matches lastBadHtml,
                    // in which case the dialog opens at once with no server data.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            final InfoFetchListener callback = new InfoFetchListener() {
                                @Override
                                public void onInfoFetched(ResolvedStream stream) {
                                    showTrackInfo(item, stream);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ResolvedStream.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final InfoFetchListener callback = new InfoFetchListener() {
                            @Override
                            public void onInfoFetched(ResolvedStream stream) {
                                showTrackInfo(item, stream);
                            }
                        };
                        // Asset tracks are read from the app's assets under the playlist folder,
                        // other tracks by URI. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; an empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetFileName = (folder != null && !"".equals(folder))
                                        ? (folder + "/" + fileName)
                                        : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ResolvedStream.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MediaInfoTask mediaInfoTask = new MediaInfoTask(callback);
                            trackInfoTask = mediaInfoTask;
                            mediaInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is removed in a post rather than
                    // during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default: {

            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The same listener serves OK and cancel, so it must switch on the button; dismissing the
     * dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Empty or null messages are skipped; others reuse the single toast, replacing its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
