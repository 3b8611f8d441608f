/*
 * Plays one held Playlist's tracks through a single MediaPlayer, which is released and rebuilt for
 * each track. Commands arrive as start intents handled on the main thread, and bound clients reach
 * the getters and setters through a LocalBinder. A PLAY naming a playlist not yet held fires the
 * caller's load intent and records the wanted id and track. A manager later hands the loaded
 * playlist to the static methods, which post to the main-thread handler. Each state change is
 * copied into the playlist, broadcast locally, and keeps the service in the foreground unless it
 * is Stopped. Positions of file tracks are kept per URI so a track can resume.
 */
package com.mivorio.dev535138.app780636;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it (START) and hand it their playlist,
 * then send PLAY, PAUSE, STOP, PREVIOUS and NEXT; it broadcasts its state locally and shows an
 * ongoing notification while a track is on.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; the player's position is read only in
	 * Playing or Paused.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev535138.app780636.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	/**
	 * TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are read from start intents.
	 * TRACK_INDEX, PLAYER_TYPE and the remaining extras go out with the broadcasts.
	 */
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * All are sent through LocalBroadcastManager with the default category, so only receivers in
	 * this process get them.
	 */
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Every startForeground call uses this id, so each state change replaces the one notification.
	 */
	private static final int NOTIFICATION_ID = 226;

	/** The running service, which the playlist managers hand loaded playlists to. */
	private static volatile AudioService instance;

	/** The kind of player the screen drives (the radio screens set 3); sent with STATE_CHANGED. */
	public int playerType;
	/**
	 * Runs handovers from any thread on the main thread, where onStartCommand also runs, so the
	 * pending fields are not raced.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Last known position in milliseconds, keyed by track URI; an entry is dropped when its track
	 * ends or is replayed.
	 */
	private final Map<String, Integer> positions = new HashMap<>();
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Off until setRestorePosition turns it on; onPrepared then seeks to the kept position.
	 */
	private boolean restorePosition;
	/**
	 * The playlist id and track index a deferred PLAY waits for; the id is null when nothing
	 * waits.
	 */
	private String pendingPlaylistId;
	private int pendingTrack = -1;

	/** A manager loaded a playlist; a PLAY waiting for it plays now. Any thread. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Treated exactly like a load: a waiting PLAY for this playlist's id starts.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// The playlist is taken only when its id matches the waiting one and the
					// waiting index lies within it. For example, a wait for "rock" track 5 met by
					// a 3-track "rock" playlist is ignored, and the wait stays set.
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId) && playlist.isValidIndex(service.pendingTrack)) {
						service.pendingPlaylistId = null;
						service.playlist = playlist;
						service.play(service.pendingTrack);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published so the static handover methods can reach this service.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from API 26; on older devices no channel is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points here, so a newer instance's registration survives.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, so clients call its methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Keeps the previous value when the intent carries no PLAYER_TYPE.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				onPlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				// A PAUSE while Preparing, Paused or Stopped does nothing.
				if (state == State.Playing) {
					player.pause();
					// Taken after pausing so the stored position is where playback halted.
					keepPosition();
					setState(State.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
				play(playlist.previous());
			} else if (ACTION_NEXT.equals(action) && playlist != null) {
				play(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		// The system does not restart the service after killing it; a new intent is needed.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (default: the current track), resuming it when it is the paused one. A PLAY
	 * for another playlist than the one held (PLAYLIST_ID) sends PLAYLIST_LOAD_INTENT and plays
	 * once the manager hands that playlist over.
	 */
	private void onPlay(Intent intent) {
		// Without TRACK_INDEX the held playlist's current track plays, or index 0 when no playlist
		// is held.
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// The deferred path needs both PLAYLIST_ID and a load intent. Without a load intent, the
		// index is played from whatever playlist is held.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrack = index;
			try {
				// The manager answers later through onPlaylistLoaded or onPlaylistExpanded. A
				// cancelled intent drops the wait and broadcasts an error instead.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
				broadcastError(getString(R.string.error_no_playlist));
			}
			return;
		}
		// Resumes only when paused on the same uri and title at that index; any other track
		// rebuilds the player from the start.
		if (state == State.Paused && playlist != null && currentItem.isSameTrack(playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
		} else {
			play(index);
		}
	}

	/**
	 * Saves the old track's position and releases its player. It then prepares the new source
	 * asynchronously, and onPrepared starts it.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// Must come before releasePlayer, because keepPosition reads the old player.
		keepPosition();
		releasePlayer();
		// The current index moves to the request even if preparing then fails.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset URIs are relative to the playlist's folder when it has one; for example,
				// folder "radio" and uri "a.mp3" open "radio/a.mp3".
				final String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				// MediaPlayer allows the caller to close the descriptor once setDataSource has
				// returned.
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// Built before stop, because stop clears currentItem and the text would then name no
			// track.
			final String message = getString(R.string.unable_to_play, getNowPlayingText());
			stop();
			broadcastError(message);
			return;
		}
		// Reached only once the source was accepted; listeners get the new index, then Preparing,
		// then the title.
		broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		setState(State.Preparing);
		broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	/** Starts the prepared track, where it was left when restoring positions is on. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		final Integer kept = positions.get(currentItem.uri);
		// Seeks only to a positive kept position; POSITION_CHANGED reports 0 when restoring is off
		// or nothing was kept.
		final int start = restorePosition && kept != null ? kept : 0;
		if (start > 0) {
			mp.seekTo(start);
		}
		mp.start();
		setState(State.Playing);
		broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, start));
	}

	/** The playlist's repeat and shuffle modes choose what plays next; nothing left stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The finished track's position is forgotten so it starts from 0 next time.
		positions.remove(currentItem.uri);
		final int next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		// -1 from next means nothing follows, so playback stops and the notification goes.
		if (next == -1) {
			stop();
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		final String message = getString(R.string.unable_to_play, getNowPlayingText());
		stop();
		broadcastError(message);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void stop() {
		keepPosition();
		releasePlayer();
		currentItem = null;
		// No STATE_CHANGED broadcast when already stopped, for example on a repeated STOP.
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
	}

	/** Remembers where a file track was left; a live stream has no position to return to. */
	private void keepPosition() {
		// Only in Playing or Paused does the player exist with a position; live streams are
		// skipped.
		if (currentItem != null && !currentItem.trackType.isLiveStream() && (state == State.Playing || state == State.Paused)) {
			positions.put(currentItem.uri, player.getCurrentPosition());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// Copied into the playlist so screens reading it see the same state.
			playlist.playerState = newState;
		}
		broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		// Stopped removes the notification; any other state re-posts it with the current title and
		// icon.
		if (newState == State.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/** Shows the track; a tap reopens the playlist's owner screen, told it came from here. */
	private android.app.Notification buildNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		// Without an owner class the notification has no tap action.
		if (playlist != null && playlist.ownerClassName != null) {
			final Intent open = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void broadcastError(String message) {
		broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Only swaps the reference; the current player keeps playing until the next play.
		this.playlist = playlist;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** The current track plays from the network rather than from the app's assets. */
	public boolean isStreaming() {
		// False when stopped, because currentItem is then null.
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** The track playing, paused or being prepared; null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The playback position in milliseconds, or -1 when no track is playing or paused. */
	public int getCurrentPosition() {
		// Only Playing and Paused have a live player with a meaningful position.
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** Whether a track starts again where it was left rather than at its beginning. */
	public void setRestorePosition(boolean restorePosition) {
		this.restorePosition = restorePosition;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Ignored when no playlist is held.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Starts the current track again from its beginning. */
	public void replay() {
		if (playlist != null && playlist.getCurrentItem() != null) {
			play(playlist.getCurrentIndex());
			// play has just stored the current position, so the entry is removed after it.
			// onPrepared runs later, so the track starts at 0 even with restoring on.
			positions.remove(playlist.getCurrentItem().uri);
		}
	}
}
