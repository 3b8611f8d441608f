/*
 * Shows one fixed radio playlist as a scrolling list with play, pause and stop controls, and
 * drives playback through a bound AudioService, while a bound AudioCacheService handles the
 * downloads offered in each track's context menu. The playlist comes either straight from resource
 * arrays or from Radio226947_PlaylistManager, which this activity starts with LOAD, EXPAND or SAVE
 * intents and which answers with local broadcasts to PlaylistManagerReceiver. Player state reaches
 * the screen the same way, through AudioServiceReceiver, helped by a one-second progressRunnable
 * loop and a BlinkTimer while paused. onCreate must run before onStart, which binds both services
 * and registers the receivers that onStop later unbinds and unregisters. The auto-play flags set
 * in onCreate are consumed once, by whichever of the service connection or updateTrackList first
 * sees both a playlist and the service.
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
 * Implements the button click listener and both AudioAdapter callbacks, so a row tap arrives in
 * onTrackClick and a row long press in onCreateTrackContextMenu, each with the row's adapter
 * position.
 */
public class Radio226947
        extends MivorioActivity
        implements View.OnClickListener,
        AudioAdapter.TrackClickListener,
        AudioAdapter.TrackContextListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True while the track info dialog (id 2) is open. The dialog's OK and cancel handlers clear
     * it, it survives recreation through the saved state, and onCreate uses it to force a zero max
     * age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view: captured in onSaveInstanceState,
     * applied again after layout in onPrepareDialog, and reset to 0 whenever showTrackInfo fills
     * in a new track.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog. showTrackInfo sets the title, the stream statistics and the
     * description and blanks artist, album and year; onPrepareDialog hides every section other
     * than the title whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track whose info is being fetched. The Track info context item sets it before showDialog(3),
     * onPrepareDialog(3) reads it to choose a fetch task, and it is saved as "GettingTrackInfo" so
     * that a recreated activity keeps it.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a read on any thread sees the latest write. It is restored from and saved to
     * instance state, and isNewHtml treats a URI equal to it as already known, which makes a live
     * stream skip the remote fetch.
     */
    volatile String lastBad7Html;
    /**
     * Whether the track arrays describe a playlist that needs expanding. When true, the playlist
     * goes through the manager (load, expand, save on stop, reload on restart); when false,
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a showRefreshAction call made before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh item once it has one.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable,
     * and it is kept across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Tint for the control icons and texts, replaced by applyToolbarColor with the toolbar theme
     * colour or the swatch colour; iconAltColor is the secondary variant derived from it.
     */
    private int iconColor;
    private int iconAltColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister all three receivers through
     * it, so it must exist before the first onStart.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's copy of the playlist, null until one is built or loaded. Manager broadcasts
     * replace it, and the service either adopts it through setPlaylist or, when the service
     * already holds the same list, hands its own instance back here.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the player connection comes up and cleared only in onDestroy. The bind completes
     * some time after onStart, so callers check it for null first, directly or through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as a bind is requested, before the connection callback, so onStart and playTrack
     * do not bind twice. onStop unbinds when either this flag or serviceBound is set, and clears
     * both.
     */
    private boolean serviceBindRequested;
    /**
     * The constructor sets the three sound flags to false and canShare to true. They decide which
     * entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean showShareMenu;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * Whether the time indicator is shown on the next blink.
     */
    private boolean blinkVisible;
    /**
     * Cancelled and dropped in onStop. The task checks isCancelled between tracks, so cancelling
     * ends its loop early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
     * absent or already consumed. It outranks the plain auto-play of track 0.
     */
    private int pendingAutoPlayTrack;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * posted runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Player connection: adopts the service, refreshes the controls, reconciles the two playlists
     * and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // updateProgressViews is a fixed-return hook. updateNowPlaying does the visible
            // refresh, and only when the service holds this playlist.
            updateProgressViews();
            updateNowPlaying();

            // A service that is paused on this playlist resumes the blinking time display, which
            // otherwise starts only from a Paused broadcast.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist srcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the local instance,
                // so its current index and state are kept. A non-empty service playlist belonging
                // to another activity is left alone; only a null or empty one receives this
                // activity's list.
                if (srcPlaylist != null && srcPlaylist.size() != 0) {
                    // Avoid reloading entire list whenever possible (resets scroll position).
                    if (playlist.isSameAs(srcPlaylist)) {
                        playlist = srcPlaylist;
                        audioService.playerType = 3;
                        // refreshCacheStatus returns false here, so the restore-position flag is
                        // set to false.
                        audioService.setRestorePosition(refreshCacheStatus());
                        refreshCacheStatus();
                        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestorePosition(refreshCacheStatus());
                }
                refreshCacheStatus();

                // A track index from the launching intent takes precedence over auto-playing track
                // 0, and both pending flags are cleared so neither fires again. As in
                // updateTrackList, auto-play never interrupts another playlist that is playing.
                final boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example of mayAutoPlay: a service paused on another station's list gives true, a
                // service paused on this list gives false, and any playing state gives false. The
                // early return keeps track 0 from also starting after an intent track has been
                // considered.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache connection: adopts the cache service, points it at its data files and asks for a
     * status refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and this activity's own cache file is
            // merged afterwards.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio226947_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
            refreshCacheStatus();
        }
    };
    /** Updates the seek bar and elapsed time while playing. */
    private Runnable progressRunnable = new Runnable() {
        // Stops without rescheduling once the service reference is null.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // With a seek bar, the bar and the time are set together; without one, only the time
            // text changes. The runnable reposts itself one second later only while the service
            // reports playing, so a pause or stop ends the loop.
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the time then reads "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    // A position of -1 is also written to the bar here.
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                updateProgressViews();
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * -1 means not yet resolved. onCreate fills it with the app accent colour, and both share
     * paths pass it to AppInfo.getShareName.
     */
    int defaultColor;
    /**
     * True only on a fresh launch that does not come from the notification. It is cleared once
     * auto-play has been considered with both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and it is compared against the no_track string to decide when a stopped player blanks the
     * title.
     */
    private String statusText;
    /**
     * Sound request waiting on a permission: code 1 is ringtone, 2 notification, 3 alarm, and -1
     * means none. Together with pendingTrackIndex it carries the request across the rationale
     * dialog, the system permission prompt and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /** Blinks the elapsed time while paused. */
    private BlinkTimer blinkTimer;
    private Toast toast;
    /**
     * Set true when a non-configuration instance is retained, and set false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * View of the info dialog; it is inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    public Radio226947() {
        displayRotation = -1;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        canShare = true;
        defaultColor = -1;
        iconColor = -536870913;
        iconAltColor = -536870913;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        serviceBound = false;
        serviceBindRequested = false;
        pendingAutoPlayTrack = -1;
        toast = null;
        showShareMenu = true;
        blinkVisible = false;
        // Each tick shows or hides the time according to blinkVisible and then flips it. Starting
        // from false, the ticks go hidden, visible, hidden and so on, until stopBlinking makes the
        // time visible for good.
        blinkTimer = new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (timeCurrentView != null) {
                            timeCurrentView.setVisibility(
                                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
        playerType = PlayerType.STREAM;
    }

    // These hooks do no work in this activity and return fixed values.
    private static boolean refreshNowPlayingInfo() {
        return false;
    }

    private static boolean updateProgressViews() {
        return true;
    }

    private static boolean updateNowPlayingViews() {
        return true;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    /**
     * Returns text describing the specified item's contents in a user-friendly manner.
     *
     * @param track The AudioItem to describe.
     */
    private String buildNowPlayingText(final AudioItem track) {
        // Worked example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
        // 1999)"; with a shareable URI this becomes "Song (Ann, 1999) " followed by the URI.
        // Without a title the URI alone is used, and without either, the listening_to string is
        // formatted with an empty value.
        String nowPlaying = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String trackArtist = track.artist;
                final String trackAlbum = track.album;
                final String trackYear = track.year;
                final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                final boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parts are joined with ", " only between parts that are present, so artist and
                // year alone leave no stray separator.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (track.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
                nowPlaying = trackTitle;
            } else {
                final String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The request is stored first because the storage permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex rather than these arguments.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog routes OK into the system prompt with the stored code. The
                // negative button, or cancelling the dialog, forgets the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio226947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //We have permission, continue...
            switch (requestCode) {
                // With the permission already granted, the sound is set at once. A request code
                // other than 1, 2 or 3 does nothing, and the pending pair is cleared either way.
                case 1: {
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts an intent to asynchronously load the previous playlist, if available.
     *
     * @param maxAgeMillis The maximum age of the playlist to load.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the manager with LOAD, the playlist file name and the maximum age. The outcome
        // comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // "not loaded" leads to an expansion.
        Intent intent = new Intent(
                "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.LOAD",
                null,
                this,
                com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226947_playlist.json");

        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called by the fetch task listeners. All dialog and field work is posted to the handler, so
     * it runs on the main thread whatever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem track, final ResolvedStream resolvedStream) {
        pendingTask = null;
        pendingItem = null;

        // Create a Runnable to show the track info.
        Runnable showTrackInfoRunnable = new Runnable() {
            @Override
            public void run() {
                // The progress dialog (id 3) is removed before the info dialog (id 2) is shown, so
                // the two never overlap.
                removeDialog(3);
                // A null result, or the shared empty instance compared by identity, gives the
                // plain title and no stream section.
                if (resolvedStream == null
                        || resolvedStream == ResolvedStream.empty()) {
                    trackInfoTitle = track.title;
                    trackInfoShoutcast = "";
                } else {
                    final String lineSeparator = System.getProperty("line.separator");
                    // With a song title, the dialog title becomes the track title, a blank line
                    // and then the song, e.g. "Jazz FM", an empty line, "Some Tune". With an empty
                    // song title, only the track title is shown.
                    trackInfoTitle = resolvedStream.getSongTitle().length() > 0
                            ? track.title
                              + lineSeparator
                              + lineSeparator
                              + resolvedStream.getSongTitle()
                            : track.title;
                    // A non-zero serverStatus reads as online and zero as offline. The five status
                    // lines are joined with the platform line separator.
                    String line1 =
                            resolvedStream.serverStatus != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline);
                    String line2 =
                            getString(R.string.metadata_current_listeners,
                                    resolvedStream.currentListeners,
                                    resolvedStream.uniqueListeners);
                    String line3 =
                            getString(R.string.metadata_peak_listeners,
                                    resolvedStream.peakListeners);
                    String line4 =
                            getString(R.string.metadata_max_listeners,
                                    resolvedStream.maxListeners);
                    String line5 =
                            getString(R.string.metadata_bitrate,
                                    resolvedStream.bitrate);
                    trackInfoShoutcast =
                            line1
                                    + lineSeparator
                                    + line2
                                    + lineSeparator
                                    + line3
                                    + lineSeparator
                                    + line4
                                    + lineSeparator
                                    + line5;
                }
                // Artist, album and year are blanked on every fetch, so onPrepareDialog hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                // The new track's text starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(track.uri);
            }
        };
        // Run it on the UI thread.
        if (handler != null) {
            handler.post(showTrackInfoRunnable);
        }
    }

    // The steps of showTrackInfo, for callers that fill the fields themselves.
    void clearTrackInfoPending() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Only the scroll offset is reset; the text fields keep whatever the caller last set.
     */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Dismisses only the progress dialog; showing the info dialog is left to the caller.
     */
    void prepareTrackInfoDialog() {
        removeDialog(3);
    }

    /**
     * The activity's playlist and the service's playlist can be separate objects, so both are
     * updated. The mode is then committed synchronously under PLAYLIST_MODE, which getPlaylistMode
     * reads before anything else. A null or empty description, as the options menu passes, shows
     * no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        // Update mode for this activity's playlist if one exists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Update the service's playlist if one exists.
        Playlist serviceList = audioService != null
                ? audioService.getPlaylist()
                : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        // Save in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify the user if requested.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, but the service is updated through
     * setRepeatMode and the value is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Update mode for the service's playlist if there is an active service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update mode for this activity's playlist if one exists.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify the user if requested.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Create an explanation.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates visibility of the play and pause buttons based on whether the player is currently playing.
     *
     * @param isPlaying    True if the player is currently playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist is this
        // activity's, so while another activity's playlist plays, this screen shows its play
        // button. Both buttons are looked up lazily because the controls come from a ViewStub.
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service, or with a null or empty sub-path; otherwise it asks the file
     * system whether the resolved cache path exists.
     */
    private boolean cachedFileExists(String subPath) {
        return audioCacheService != null
                && subPath != null && subPath.length() > 0
                && new File(audioCacheService.getFilePath(subPath)).exists();
    }

    /**
     * A null lastBad7Html makes every non-null URI new; a null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null
                && !uri.equals(lastBad7Html);
    }

    /**
     * On OK, the system write-settings screen for this package opens with request code 50, and
     * onActivityResult resumes the stored request once the grant is there. The other button and
     * cancelling clear the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Create an explanation.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev535138.app780636"));
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands srcPlaylist to the service while keeping the track the service is on. When the
     * service's list differs in content but isSameAs srcPlaylist, its current index is kept if
     * that slot still holds the service's current item; otherwise the item is looked up in
     * srcPlaylist by identity and then by URI. A service list that belongs to another activity
     * makes the method return with no change; otherwise the service's player state is copied onto
     * srcPlaylist before the hand-over.
     */
    private void syncServicePlaylist(Playlist srcPlaylist) {
        if (audioService != null && srcPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // Callers assign the member playlist from srcPlaylist first, so this compares the
                // service's list with the incoming one.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(srcPlaylist)) {
                        return;
                    }
                    int newPos = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4, but slot 4 of its list no longer holds
                    // its current item. If that item's URI sits at index 6 of srcPlaylist, 6
                    // becomes the current index there; an index that is not valid in srcPlaylist
                    // leaves its current index unchanged.
                    if (newPos == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newPos), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newPos = srcPlaylist.indexOf(track);
                            if (newPos == -1) {
                                newPos = srcPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newPos = -1;
                        }
                    }
                    if (srcPlaylist.isValidIndex(newPos)) {
                        srcPlaylist.setCurrentIndex(newPos);
                    }
                }
                srcPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(srcPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen rather than
     * queueing behind it.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's control colour; when the theme attribute is missing, the
        // previous icon colour is kept.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        iconAltColor = iconColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary colour is derived from the primary icon colour, so it must be computed
            // after iconColor is settled.
            iconAltColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same name, so the cached view references are left
        // as they are.
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(iconColor);

        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(iconColor);

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order, each ending with its own toast: external storage mounted,
     * playlist present, valid index, not a live stream, and telephony for ringtones. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
     * its reply comes back as RINGTONE_SET or ERROR.
     */
    private void setSound(int position, int type) {
        // Check for external storage and issue a toast if it's not available.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                track = playlist.getItem(position);
            }
            if (track != null) {
                // Live streams can't be used as sounds.
                if (track.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need a device with telephony.
                if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start a service to set the ringtone.
                final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev535138.app780636.SetRingtoneService.AUDIO_ITEM", track);
                setRingtoneIntent.putExtra("com.mivorio.dev535138.app780636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev535138.app780636.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets the playlist's current index, takes the track from the adapter at the same position
     * and, when the service is available, gives the service this playlist and a play intent
     * carrying the index. Nothing starts while audioService is null, and recyclerView must already
     * exist because it is read without a check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null)
                ? adapter.getItem(position)
                : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setRestorePosition(false);

                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev535138.app780636.extra.TRACK_INDEX", position);
                startService(i);

                // Dropping the cached title view makes updateNowPlaying set the title again, since
                // it writes the title only when that field is null.
                trackTitleView = null;
                // Without a binding yet, the same play intent is also used to bind, and the
                // connection callback then refreshes the display.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the saved state and
     * the Stopped comparisons still see it.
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

    /**
     * Only the three RingtoneManager types used by setSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist description with the fixed id, automatic expansion, the saved shuffle mode
     * and repeat OFF, and hands it to the manager before starting the EXPAND intent with the four
     * track resource arrays and save-after-expanding set. The refresh spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        // Start an intent to expand and save the playlist asynchronously.
        final Intent intent = new Intent(
                "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Radio226947/radio_playlist_780636_535138_226947";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio226947_track_files);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio226947_track_titles);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio226947_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio226947_track_types);

        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226947_playlist.json");

        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Updates the track list from the member playlist, restores the saved list scroll position
     * and starts any pending auto-play track.
     */
    private void updateTrackList() {
        // Without the list view, everything is skipped, including the auto-play check.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps its row views.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioAdapter(this, this, this, playlist, R.layout.audio_list_row_radio226947));
        } else {
            AudioAdapter audioAdapter = (AudioAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The saved first visible row, or 0 when none was saved, is restored after every
            // rebuild.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and the service; without them the flags wait for the
        // service connection. It starts only when the service is stopped or paused on another
        // playlist, so this list's paused track is not restarted.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // With neither a pending track nor a pending auto-play there is nothing to do, and
                // the flag is already false.
                if (!autoPlayPending) {
                    return;
                }
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * These named preferences, shared under the AudioActivity key, hold the shuffle and repeat
     * modes, while getPreferences holds this activity's own list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app780636.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved name wins; otherwise the member playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not a constant of the enum makes valueOf throw.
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

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when nothing is stored.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first fully visible row, saving -1 (nothing fully visible) as 0. When a playlist
     * exists, its player state name and current index are stored too.
     */
    private void savePositionState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this playlist, whatever its playing state.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Visibility is forced back on, so stopping in the hidden half of a blink does not leave the
     * time hidden; without a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older versions answer true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneFeature() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Before the options menu exists, the request is only remembered, and onCreateOptionsMenu
        // replays it.
        boolean wasNull = refreshMenuItem == null;
        if (!wasNull) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = wasNull;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. With a current track, the elapsed time is
     * shown and a progress update is scheduled while playing; without one, the time reads "0:00".
     * The title is set only when the cached title view is null.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Schedule an update if playing.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager is given the member playlist before the SAVE intent starts, so the save sees it.
     * The outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        // Start an intent to save the current playlist asynchronously.
        final Intent intent = new Intent(
                "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.SAVE",
                null,
                this,
                com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", "Radio226947_playlist.json");

        // Hand the playlist to the manager before it saves.
        com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row position, and
     * onContextItemSelected decodes both: group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. With the flags as the constructor sets them, only the header, track info
     * and share are added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone
                    && hasPhoneFeature()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio226947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes from the write-settings screen: if the grant now holds, the stored sound
        // request resumes with its stored code and track; otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including code 50, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts at its current index, or at 0 without a
     * playlist; pause and stop only send their actions to the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev535138.app780636.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 3);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves itself. Otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the row position. A case that breaks out of the switch still reaches the
     * final return true, so only an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Track info.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingItem = track;
                        // Showing the progress dialog makes onPrepareDialog(3) start the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                return true;
            }

            // Ringtone.
            case 1: {
                // A sound needs the write-settings grant first. Without it, the user is sent to
                // the system screen and the request resumes from onActivityResult; with it, the
                // storage permission is checked next.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            }

            // Notification sound.
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            }

            // Alarm sound.
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            }

            // Share.
            case 4: {
                if (canShare) {
                    Intent i = null;
                    int errRes = 0;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The text comes from buildNowPlayingText; an empty result falls back
                            // to the app's share name.
                            String nowPlaying = buildNowPlayingText(track);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getShareName(this, defaultColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);

                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errRes = R.string.error_no_playlist;
                    }

                    if (i != null) {
                        startActivity(i);
                    } else {
                        Toast.makeText(this, errRes, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;
            }

            // Cancel a pending download.
            case 13: {
                // Cancels by the track's URI, which is the key every cache call here uses.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String sourcePath = track.uri;
                        audioCacheService.cancelDownload(sourcePath);
                    }
                    return true;
                }
                break;
            }

            // Play.
            case 14:
            // Groups 14 and 15 both play the selected row.
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download and play.
            case 11: {
                // Download and play skips non-cacheable tracks and live streams. The play intent
                // carries the row index, player type 3, the playlist id, the manager's key prefix
                // and the title, plus a second pending intent for loading the playlist file. It is
                // then wrapped as a pending intent and handed to the download.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track == null
                            || !track.isCacheable()
                            || track.trackType.isLiveStream()) {
                        break;
                    }

                    final PendingIntent playPendingIntent;
                    // Each pending intent gets its own request code from IdGenerator, so a later
                    // download does not replace the intent of an earlier one.
                    final int playRequestCode = IdGenerator.nextId();
                    final Playlist list = playlist;

                    final String title = track.title;
                    final Intent playIntent = new Intent("com.mivorio.dev535138.app780636.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev535138.app780636.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYLIST_MANAGER_PREFIX",
                            com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.getKeyPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev535138.app780636.extra.TITLE", title);
                    }

                    // The intent used by the player to load the playlist.
                    final Intent loadIntent = com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.createLoadIntent(this, "Radio226947_playlist.json");

                    playIntent.putExtra("com.mivorio.dev535138.app780636.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    PendingIntent.FLAG_IMMUTABLE));

                    playPendingIntent = PendingIntent.getService(this,
                            playRequestCode,
                            playIntent,
                            PendingIntent.FLAG_IMMUTABLE);
                    if (playPendingIntent != null) {
                        // A bound cache service takes the download directly; otherwise the cache
                        // service is started with a DOWNLOAD intent that carries the same autoplay
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev535138.app780636.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // Pause.
            case 16: {
                // Pause and stop act only when the row is the current index of this playlist
                // inside the service; otherwise they break out and still count as handled.
                if (audioService != null
                        && playlist != null) {
                    final boolean isCurrentServiceTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isCurrentServiceTrack) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            }

            // Stop.
            case 17: {
                if (audioService != null
                        && playlist != null) {
                    final boolean isCurrentServiceTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isCurrentServiceTrack) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            }

            // Reset.
            case 18: {
                if (audioService != null
                        && playlist != null) {
                    final boolean isCurrentServiceTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    boolean updateAdapter = false;
                    // Reset on the current track replays it and zeroes its cache progress. On any
                    // other row only the cache progress is zeroed, which needs the cache service.
                    if (isCurrentServiceTrack) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        audioService.replay();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        updateAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Make available offline.
            case 12: {
                // Make available offline skips non-cacheable tracks and live streams. A bound
                // cache service downloads directly; otherwise a DOWNLOAD intent without autoplay
                // starts the cache service.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track == null || !track.isCacheable() || track.trackType.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(track.uri);
                        return true;
                    }
                    final Intent i = new Intent(
                            "com.mivorio.dev535138.app780636.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", track.uri);
                    i.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }

            // Remove download.
            case 19: {
                // Remove download uses the bound service when present, and a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track == null) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(track.uri);
                        return true;
                    }
                    final Intent i = new Intent(
                            "com.mivorio.dev535138.app780636.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", track.uri);
                    startService(i);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, reads the launch extras and then
        // chooses how the playlist is obtained. The order matters: updateTrackList needs
        // recyclerView and layoutManager, and the restored showingTrackInfo and pendingItem feed
        // the load age.
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio226947_activity_title);

        // Inflate the now playing indicators.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout gives its own root, instead of replacing
            // it with an inflated id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is dereferenced without checks in several handlers, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        // Restores the keys written in onSaveInstanceState; a saved title is put back on screen at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch without a "fromNotification" extra sets it to true; a recreation
        // or a launch from the notification sets it to false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // With the manager idle, an expandable playlist is loaded with a one-day age limit, or a
        // zero limit while track info is showing or pending, and a non-expandable one is built
        // from the resource arrays and shown at once. With the manager busy, an expansion shows
        // the spinner, and a load uses the manager's current playlist.
        if (!com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio226947_track_types,
                    R.array.Radio226947_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero max age while track info is showing or pending, otherwise one day; the manager
                // gets this as MAX_AGE_MILLISECS.
                long age = showingTrackInfo ||
                        pendingItem != null
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            } else {
                // Create a transient playlist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Radio226947/radio_playlist_780636_535138_226947";
                Playlist.PlaylistExpander loaded = pe.addTracks(this,
                        R.array.Radio226947_track_files,
                        R.array.Radio226947_track_titles,
                        R.array.Radio226947_track_descriptions,
                        R.array.Radio226947_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                updateTrackList();
            }
        } else {
            // Only a first creation recomputes these flags; after recreation the saved values
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio226947_track_types,
                        R.array.Radio226947_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            } else {
                // While a load runs, the manager's current playlist shows until its broadcast
                // replaces it.
                playlist = com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.getCurrentPlaylist();
                updateTrackList();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's colour until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown during a fetch, and cancelling it stops
     * the task. Dialog 2 is the info view, inflated anew each time it is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog trackInfoDlg = new ProgressDialog(this);
                trackInfoDlg.setMessage(getString(R.string.getting_track_info));
                trackInfoDlg.setIndeterminate(true);
                trackInfoDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With no task running, cancelling only closes the dialog and
                                // leaves pendingItem as it is.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return trackInfoDlg;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the action bar with its own icon. The refresh item stays only when
     * needRefreshAction is set, and a spinner request made before the menu existed is replayed
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad after the superclass handles the delayed load.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Unbinding already happened in onStop; here the fetch is cancelled and the service reference
     * dropped.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle items change the mode but leave handled false, so they also go to the
     * superclass. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before the playlist is rebuilt, so updateTrackList can
            // scroll back to it.
            savePositionState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {

                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, unless it is the no_track
            // string, followed by the current item's shareable URI. Without a service track it
            // uses the member playlist's current item, and with nothing at all it falls back to
            // the app share name.
            String nowPlaying = "";
            AudioItem currentTrack = null;
            if (audioService != null
                    && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                currentTrack = audioService.getCurrentItem();
                if (currentTrack != null
                        && currentTrack.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentTrack.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getShareName(this, defaultColor));
            }

            final Intent i = new Intent(Intent.ACTION_SEND);

            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(i);
            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position each time the activity leaves the foreground.
        super.onPause();

        // Save scroll position.
        savePositionState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields: each section's heading, divider and text are
     * shown together when its text is non-empty and hidden together otherwise. Dialog 3 starts the
     * fetch whose result later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Restore scroll position.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so that the offset is applied after the dialog's
                                    // layout pass, when the content height is known.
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
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // The fetch path depends on the track. A live stream with a new URI is queried
                // remotely; a live stream whose URI matches lastBad7Html shows the plain title at
                // once; an asset is read through an asset file descriptor; anything else goes to
                // MediaInfoTask with the URI. Each listener calls showTrackInfo.
                final AudioItem track = pendingItem;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingItem = track;
                            InfoFetchListener listener = new InfoFetchListener() {
                                @Override
                                public void onInfoFetched(final ResolvedStream resolvedStream) {
                                    showTrackInfo(track, resolvedStream);
                                }
                            };

                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, ResolvedStream.empty());
                        }
                    } else {
                        pendingItem = track;
                        InfoFetchListener listener = new InfoFetchListener() {
                            @Override
                            public void onInfoFetched(final ResolvedStream resolvedStream) {
                                showTrackInfo(track, resolvedStream);
                            }
                        };

                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String path = track.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "tracks" and uri "intro.mp3" open "tracks/intro.mp3".
                                if (playlist != null && playlist.folder != null
                                        && !""
                                        .equals(playlist.folder)) {
                                    path = playlist.folder
                                            + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            } catch (IOException ex) {
                                // A missing asset clears the pending fetch and posts removal of
                                // the progress dialog with an error toast, then returns before any
                                // task runs.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable errorRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio226947.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(errorRunnable);
                                }

                                return;
                            }
                        } else {
                            MediaInfoTask task = new MediaInfoTask(listener);
                            pendingTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error is shown.
                    if (handler != null) {
                        Runnable errorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio226947.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        };
                        handler.post(errorRunnable);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, saved before the prompt appeared. The pending pair
     * is cleared for every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back, an expanded-but-unsaved playlist is expanded again and a saved
        // one is reloaded if it is under 24 h old.
        if (playlistExpandable) {
            AdManager.resetState();
            // Any other status leaves the playlist as it is.
            PlaylistStatus status = com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved, and onCreate falls back to 0. The pending item is saved only when set.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // The player bind is requested at most once per start, with the START action and player
        // type 3, while the cache service is bound on every start and unbound on every stop. Each
        // receiver is registered only when its field is null, and onStop nulls it, so one start
        // registers one of each.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent i;

        // Bind playback service.
        if (!serviceBound
                && !serviceBindRequested) {
            serviceBindRequested = true;
            i = new Intent("com.mivorio.dev535138.app780636.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service, which the download actions call.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register an audio service receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app780636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app780636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app780636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app780636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app780636.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register a SetRingtoneService receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app780636.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app780636.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register a PlaylistManager receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Update the now playing track and time.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is saving or expanding, then cancels the cache
        // sync, unbinds both services, unregisters the receivers, forgets cached views and hides
        // the spinner, undoing onStart.
        super.onStop();

        // Save the playlist unless the manager is busy.
        if (playlistExpandable &&
                !com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the playback service, also when its bind is still pending.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the audio service receiver.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the SetRingtoneService receiver.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the PlaylistManager receiver.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Release views so they can be re-created if necessary.
        trackTitleView = null;
        // The null title view also makes the next updateNowPlaying write the title anew.
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A primary colour of -1 leaves the controls' background as it is. The icon colour goes to
     * applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev535138.app780636.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app780636.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Calls the refreshCacheStatus hook for any broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this playlist. STATE_CHANGED switches
     * the controls by state and then redraws the list, POSITION_CHANGED moves the progress,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and of the rest only ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev535138.app780636.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app780636.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button early and zeroes the progress. Stopped
                    // resets the progress and blanks the title unless it already reads no_track.
                    // Playing refreshes the now-playing display, and Paused starts the blinking
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshNowPlayingInfo();
                        updateProgressViews();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each can show the current playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev535138.app780636.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is read as the same number that is passed to TimeFormat.format, or
                    // 0 when missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app780636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                updateProgressViews();
                int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app780636.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormat.format(seekPosition));
                return;
            }

            if ("com.mivorio.dev535138.app780636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingViews();
                String text = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. When the service is stopped
                // and the title is not no_track, any new text is blanked: a late "Artist - Song"
                // after Stop leaves the title empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED has no effect; an ERROR broadcast with a message shows that message in
            // place of the title.
            if (!"com.mivorio.dev535138.app780636.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev535138.app780636.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync it into the service and rebuild the list; LOADED also saves it and
     * refreshes the now-playing display, while EXPANDED ends the spinner. NOT_LOADED starts an
     * expansion, SAVED does nothing, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous member playlist; a service with no playlist, or with the same one, gets
                // the new list as well.
                final boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist srcPlaylist = com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    // The stored repeat and shuffle modes override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingInfo();
                    updateProgressViews();
                    updateNowPlaying();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    refreshCacheStatus();
                }
            } else if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist asynchronously.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist srcPlaylist = com.mivorio.dev535138.app780636.Radio226947_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshCacheStatus();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        // ERROR_LOADING and ERROR_SAVING leave the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each track of the playlist
     * with the files on disk and the player's state, then redraws the list when anything changed.
     * It reads everything through the radio field, which must refer to the activity before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio226947 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            CacheItem cacheItem;

            // Needs both a playlist and the cache service; without the cache service nothing
            // changes.
            if (radio.playlist != null
                    && radio.audioCacheService != null) {
                final boolean verifyFiles = CachePreferences.isCacheEnabled();
                final boolean resumePendingDownloads = CachePreferences.isResumeDownloadsEnabled();

                if (radio.audioService != null) {
                    final boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current track.
                    final AudioItem playingTrack = playingThisPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        String sourcePath;
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        sourcePath = track.uri;
                        final boolean playingThisTrack = track.isSameTrack(playingTrack);
                        if (radio.audioCacheService.isTracked(sourcePath)) {
                            cacheItem = radio.audioCacheService.getCacheItem(sourcePath);
                            if (cacheItem.downloaded) {
                                // A downloaded record is cleared when verification is off or the
                                // file is gone. A record in DOWNLOADED status without the flag
                                // gets the flag if the file exists, and falls back to NONE
                                // otherwise.
                                if (!(verifyFiles && radio.cachedFileExists(cacheItem.subPath))) {
                                    // track is not available offline.
                                    radio.audioCacheService.setDownloaded(sourcePath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (verifyFiles && radio.cachedFileExists(cacheItem.subPath)) {
                                    // track is available offline.
                                    radio.audioCacheService.setDownloaded(sourcePath, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(sourcePath, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status trackStatus = cacheItem.status;
                            // Queued downloads resume when that preference is on, for cacheable
                            // tracks that are not live streams. A record left in PLAYING or
                            // STREAMING for a track that is not the current one becomes STOPPED.
                            if (resumePendingDownloads
                                    && trackStatus == CacheItem.Status.QUEUED) {
                                if (track.isCacheable()
                                        && !track.trackType.isLiveStream()) {
                                    radio.audioCacheService.download(track.uri);
                                }
                            } else if ((trackStatus == CacheItem.Status.PLAYING
                                    || trackStatus == CacheItem.Status.STREAMING)
                                    && (!playingThisPlaylist
                                    || !playingThisTrack)) {
                                radio.audioCacheService.setItemStatus(sourcePath, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change while stopped.
                        if (playingThisPlaylist
                                && playingThisTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(sourcePath, CacheItem.Status.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(sourcePath, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(sourcePath, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the downloaded flags are reconciled with the files;
                    // tracks whose records already agree are skipped without marking a change.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String sourcePath = track.uri;
                        if (radio.audioCacheService.isTracked(sourcePath)) {
                            cacheItem = radio.audioCacheService.getCacheItem(sourcePath);
                            if (cacheItem.downloaded) {
                                if (verifyFiles && radio.cachedFileExists(cacheItem.subPath)) {
                                    continue;
                                }
                                radio.audioCacheService.setDownloaded(sourcePath, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (verifyFiles && radio.cachedFileExists(cacheItem.subPath)) {
                                    radio.audioCacheService.setDownloaded(sourcePath, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(sourcePath, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // AsyncTask passes the result as an Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after a cancel or when no record changed.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (changed
                        && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
