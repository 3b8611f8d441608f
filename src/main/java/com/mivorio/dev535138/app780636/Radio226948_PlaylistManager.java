package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service Loads, Expands And Saves Playlists.
 */
public class Radio226948_PlaylistManager extends IntentService {

	/*
	 * --------------------------------------------------------------------------------
	 *  - Constants -
	 * --------------------------------------------------------------------------------
	 */
	private static final String keyPrefix = "com.mivorio.dev535138.app780636.Radio226948.PlaylistManager.";

	// Extras Use Their Own Prefix
	private static final String extraPrefix = "com.mivorio.dev535138.app780636.PlaylistManager.";

	/**
	 * Actions and broadcasts use keyPrefix, which contains "Radio226948.", but extras use the
	 * shorter extraPrefix. Senders and receivers must use these constants rather than retyping the
	 * strings.
	 */
	public static final String ACTION_LOAD = keyPrefix + "action." + "LOAD";

	public static final String ACTION_EXPAND = keyPrefix + "action." + "EXPAND";

	public static final String ACTION_SAVE = keyPrefix + "action." + "SAVE";

	public static final String ACTION_CANCEL = keyPrefix + "action." + "CANCEL";

	public static final String EXTRA_STATUS = extraPrefix + "extra." + "STATUS";

	public static final String EXTRA_FILENAME = extraPrefix + "extra." + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra." + "PLAYLIST_ID";

	/**
	 * If this extra is missing, a LOAD defaults to 86400000 ms, which is 24 hours. Zero or less
	 * turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra." + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra." + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra." + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra." + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra." + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra." + "SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ERROR = keyPrefix + "broadcast." + "ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = keyPrefix + "broadcast." + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = keyPrefix + "broadcast." + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = keyPrefix + "broadcast." + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = keyPrefix + "broadcast." + "PLAYLIST_SAVED";

	/*
	 * --------------------------------------------------------------------------------
	 *  - Currently Loaded Playlist -
	 * --------------------------------------------------------------------------------
	 */
	private static Playlist currentPlaylist = null;    // The Playlist Most Recently Loaded Or Expanded

	/*
	 * --------------------------------------------------------------------------------
	 *  - Local Variables -
	 * --------------------------------------------------------------------------------
	 */
	private volatile Playlist.PlaylistLoader loader;                // Responsible For Loading The Playlist
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;            // Responsible For Expanding The Play List
	private volatile boolean cancelled;                            // TRUE If The Work Has Been Cancelled
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // The Current Status Of This Service

	// Used To Send Status Updates To Other App Components
	private LocalBroadcastManager broadcastManager;

	/**
	 * Handles The Requests From The Activities/Main UI Components To Manage Play Lists.
	 */
	public Radio226948_PlaylistManager() {
		// This name is used for the IntentService worker thread. Intents are handled on it one at
		// a time, in arrival order.
		super("Radio226948_PlaylistManager");
	}


	/**
	 * Create An Intent To Load A Playlist
	 *
	 * @param c        Context To Use To Send The Intent
	 * @param filename Filename To Load
	 * @return Intent To Load The Filename
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// Passing 0L turns off the age check, so the stored playlist is accepted however old it
		// is.
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio226948_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Load A Playlist From Disk.
	 *
	 * @param filename The Filename To Load From
	 * @param maxAgeMillisecs The Maximum Age Of The Stored Data, Zero Or Less For No Limit
	 * @return The Playlist Loaded Or NULL If The Load Fails
	 */
	private Playlist load(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Instantiate A Playlist If We Can
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Load The Data From The File
				final long now = System.currentTimeMillis();
				// The time is read before loading, so the time spent loading is not counted in the
				// age. For example, with now at 1,000,000 and a timestamp of 900,000, the age is
				// 100,000, which is accepted under a 24 hour limit.
				loader.load(this, filename);
				if(!(loader.isCancelled() || loader.isFailed())) {
					// Check How Recent The Data Is
					final long age = now - loader.timestamp;
					// A negative age, meaning the timestamp is later than now, counts as stale
					// unless the limit is turned off.
					if((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
					} else {
						// The Playlist Is Too Old
						setStatus(PlaylistStatus.STALE);
						// A stale playlist never reaches AudioService, and the status stays STALE
						// rather than FRESH.
						return(null);
					}
				} else {
					// A file that is not a playlist is an error; a cancelled load is reported by the
					// caller.
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(null);
				}
				// Playlist Must Be Fresh
				setStatus(PlaylistStatus.FRESH);
				// Send The New Play List To The Audio Service
				AudioService.onPlaylistLoaded(playlist);
			} catch(FileNotFoundException fnf) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// The result is null on any failure, and the stored status gives the reason.
		return(playlist);
	}

	/**
	 * Requests The Current Status Of This Service.
	 *
	 * @param context   The Context To Use
	 * @return  Status Of Playlist Manager Updated Within The Service
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must be the same preferences file and key that setStatus writes. The value is read
		// from disk, so it outlives this service instance.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is not a current constant, so renaming a
			// PlaylistStatus constant breaks reading a status stored earlier.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	/**
	 * @return Key Prefix Used By The Playlist Manager's Actions And Broadcasts
	 */
	public static String getKeyPrefix() {
		return(keyPrefix);
	}

	/**
	 * Allow Someone Else To Set The Current Play List
	 *
	 * @param playlist The Playlist To Set As The Current Play List
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// This is a static field shared by every caller and every instance of the service. A later
		// EXPAND or SAVE works on whatever is set here.
		currentPlaylist = playlist;
	}

	/**
	 * Save The Given Play List To A File
	 *
	 * @param playlist The Playlist To Save To The File
	 * @param filename The Playlist's Filename
	 */
	private void save(final Playlist playlist, final String filename) {
		try {
			// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error
			// broadcast without a playlist id.
			if(!(playlist == null || (filename == null || "".equals(filename)))) {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field, so a cancel or onDestroy during the save acts on
				// this save loader.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					loader.save(this, filename);
					// SAVED is set only after save() returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					// Inform Someone Locally The Playlist Was Saved
					Intent notification = new Intent();
					notification.setAction(BROADCAST_PLAYLIST_SAVED);
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notification);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Store The Given Status
	 *
	 * @param status    The Status To Set
	 */
	private void setStatus(final PlaylistStatus status) {
		// Store Current Status Just In Case
		this.status = status;
		// Store The Current Status Where Anyone Can Find It
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app780636.Radio226948.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is on disk before the next step
				// runs on this worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast An Error Message Locally
	 *
	 * @param filename  The Filename Associated With The Message
	 * @param playlistId The Id Of The Play List Associated With The Message
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Inform Anyone Locally Of The Current Status
		Intent notification = new Intent();
		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call setStatus before
		// broadcastError.
		notification.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			notification.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notification);
	}

	/**
	 * @return The Currently Loaded/Expanded Playlist, Null If No Playlist Is Loaded/Expanded
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * @param context   The Context To Use
	 * @return  TRUE If The Playlist Manager Is Expanding A Playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This reads the stored status, not the state of a running instance. A value left by an
		// earlier run stays until the next setStatus.
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop Loading/Expander
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}	// If The Playlist Is Being Saved, We Want To Make Sure It's Completed
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so an empty filename moves the status from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Extract The Filename Extra
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Extract The Max File Age Extra
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Validate The Given File Name
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load The Playlist
					final Playlist playlist = load(filename, maxAge);
					// Within an instance, cancelled is only ever set to true. After a CANCEL,
					// every later load in the same instance reports CANCELLED_LOADING. An expander
					// left over from an earlier EXPAND is checked here as well.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						// Store The Loaded Play List As The Current Playlist
						// Indicate To Anyone Located Locally That The Playlist Has Been Loaded
						if(playlist != null) {
							// Inform Anyone Locally The Playlist Has Been Loaded
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful load. A
							// failed load leaves the previous one in place.
							currentPlaylist = playlist;
							notification.putExtra(EXTRA_FILENAME, filename);
							notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notification);
						}
					} else {
						// Inform Anyone Locally The Playlist Was Not Loaded
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is whatever load left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						notification.putExtra(EXTRA_STATUS, status.name());
						notification.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notification);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// EXPAND needs a current playlist. A LOAD queued earlier has always finished
				// first, because intents are handled in order.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = currentPlaylist;
				if(loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;
					// Save The Filename To Be Used To Write The Expanded Playlist To
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Check To See If This Playlist Should Be Saved After Expanding
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Load The Expander
					final Playlist playlist = expandPlayList(intent, loadedPlaylist);
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if(playlist != null) {
						// Play List Was Expanded With Complete Success. Indicate To Anyone Located Locally That The Playlist Has Been Expanded
						setStatus(PlaylistStatus.EXPANDED);
						// Send The Playlist To The Audio Service For Background Processing
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							// Inform Anyone Locally The Playlist Has Been Expanded
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist becomes the expanded one only after
							// AudioService has been called.
							currentPlaylist = playlist;
							notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notification);
						}
						// Only Save The Playlist After Audio Service Has Processed It
						if(saveAfterExpanding) {
							// The filename can be null here, because !"".equals(null) is true. In
							// that case save reports ERROR_SAVING.
							save(playlist, filename);
						}
					} else if(!cancelled) {
						// Inform Anyone Locally The Playlist Was Not Expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// There Is No Playlist To Expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				//  Extract The Filename Extra
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				save(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling Is Handled In onStartCommand
			}
		}
	}

	/**
	 * Used To Expand A Play List
	 *
	 * @param intent The Intent Holding The Resource Ids Of The Tracks
	 * @param loadedPlaylist The Playlist To Expand
	 * @return The Expanded Play List, Or NULL If It Could Not Be Expanded
	 */
	private Playlist expandPlayList(final Intent intent, final Playlist loadedPlaylist) {
		Playlist expandedPlayList = null;
		// Extract The Resource Ids From The Intent
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		// A cancel that arrives before expansion starts gives null with no expander built, and the
		// status is already CANCELLED_EXPANDING.
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loadedPlaylist.id);
		} else {
			final Resources resources = getResources();
			if(resources != null) {
				// Instantiate A Playlist Expander If We Can
				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
				if(expander != null) {
					// Extract The Files To Register For The Tracks Themselves
					final String[] files = resources.getStringArray(filesResId);
					// Extract The Titles That Go With The Files
					final String[] titles = resources.getStringArray(titlesResId);
					// Extract The Descriptions That Go With The Titles
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					// Extract The Track Types For The Tracks
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Set Up The Expander
					final Playlist.PlaylistExpander playlistExpander = expander;
					playlistExpander.description = loadedPlaylist.description;
					playlistExpander.category = loadedPlaylist.category;
					playlistExpander.author = loadedPlaylist.author;
					playlistExpander.artwork = loadedPlaylist.artwork;
					playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
					// Pass The Files And Titles To Expander To Expand The Playlist
					expandedPlayList = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return(expandedPlayList);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// If We're Cancelling, Stop Any Work Immediately
			if(ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread and is not queued behind onHandleIntent,
				// so this flag reaches work that is already running.
				cancelled = true;
				// If The Loader Is Initialized, We Need To Stop It Too
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If The Expander Is Initialized, We Need To Stop It Too
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy, which cancels the loader and expander again.
				this.stopSelf();    // Will Trigger The Service To Stop Itself
			}
		}
		// Super queues every intent, CANCEL included, and onHandleIntent treats CANCEL as a no-op.
		return(super.onStartCommand(intent, flags, startId));
	}

}
