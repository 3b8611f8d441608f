/*
 * Runs the audio download cache as an Android service: it holds the current URL-to-item cache map,
 * starts worker services by intent for downloading, saving, loading and updating, and reacts to
 * their local broadcasts. A download goes through startDownload, which marks the item QUEUED,
 * moves the service to the foreground and starts FileDownloader; FileDownloaderReceiver then
 * updates statuses, rebroadcasts events and calls finishDownload, which leaves the foreground and
 * saves once the active count reaches zero. Cache maps are shared by file name through the static
 * registry, and startSaver registers a map before handing only its name to the saver. Unsaved
 * changes are tracked by comparing lastChangeTime with lastSaveTime. The receivers are registered
 * in onCreate and unregistered in onDestroy.
 */
package com.mivorio.dev535138.app780636;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Registry from cache file name to cache map, created lazily in registerCacheMap. It is
	 * static, so it is shared by every instance of this service and by any caller of getCacheMap.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager broadcastManager;
	private CacheController.CacheListener cacheListener;
	/**
	 * Name of the file a save is running for, or "" when none is. startSaver refuses a second save
	 * of this name, and AudioCacheSaverReceiver ignores outcomes for any other name.
	 */
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name passed to the last regular loadFile, or "" once its load has ended. It blocks a repeat
	 * load of the same name, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR
	 * against it.
	 */
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Wall-clock milliseconds. lastChangeTime moves on every item status change and after a load
	 * or merge; lastSaveTime takes saveStartTime when a save reports SAVED.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * URLs this service counts as in progress, so a second request for one URL is not started
	 * twice. It is reset to null when emptied, so a null set means nothing is downloading.
	 */
	private Set<String> downloadingUris;
	/**
	 * Downloads started by startDownload that have not yet reached finishDownload. It never goes
	 * below zero because finishDownload clamps it.
	 */
	private int activeDownloads;
	/**
	 * Receives file deletions from the cache map. deleted is true when the deletion succeeded;
	 * otherwise an error naming the path is broadcast.
	 */
	private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public final void onFileDeleted(String url, String path, boolean deleted) {
			if(deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Cache map for currentFileName, replaced by setCurrentFile and mergeAndDelete. It is declared
	 * after cacheMapListener, so the listener passed here is already set; the item listener is
	 * attached in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
	/**
	 * Every item status change records lastChangeTime, which makes hasUnsavedChanges true. It
	 * broadcasts STATUS_CHANGE with the status name and URL, then forwards to cacheListener when
	 * one is set.
	 */
	private CacheController.CacheListener cacheItemListener = new CacheController.CacheListener() {
		@Override
		public final void onStatusChanged(String url, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev535138.app780636.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.mivorio.dev535138.app780636.extra.FILE", url);
			broadcastManager.sendBroadcast(broadcastIntent);
			if(cacheListener != null) cacheListener.onStatusChanged(url, status);
		}
	};
	/**
	 * currentFileName names the file cacheMap belongs to and stays "" until a file is first
	 * switched to. pendingFileName, when non-empty, is loaded after the running save ends and is
	 * cleared when a load of that name starts.
	 */
	private String currentFileName = "", pendingFileName = "";


	/**
	 * Ignores a null or empty name. A null map removes the entry, which is how mergeAndDelete
	 * drops a merged file's map.
	 */
	static public void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if(fileName == null || fileName.length() <= 0) return;
		if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if(cacheMaps == null) return;
		if(cacheMap != null) {
			cacheMaps.put(fileName, cacheMap);
		} else {
			cacheMaps.remove(fileName);
		}
	}


	/**
	 * Returns null when the name is empty or nothing has been registered yet, and setCurrentFile
	 * treats null as "must load from disk".
	 */
	static public AudioCacheMap getCacheMap(String fileName) {
		if(fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(fileName);
	}


	/**
	 * Saves the current map under currentFileName. startSaver rejects an empty name, so nothing is
	 * saved before a file has been chosen.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}


	/**
	 * Writes "notfound_<name>" = true to the service's private preferences; mergeFile reads the
	 * same key and never starts a merge load for a flagged name. apply() writes asynchronously.
	 */
	static private void markNotFound(Context context, String fileName) {
		if(fileName == null || fileName.length() <= 0) return;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if(editor == null) return;
		String key = "notfound_" + fileName;
		editor.putBoolean(key, true);
		editor.apply();
	}


	/**
	 * Starts AudioCacheSaver as a foreground service for one file. saveStartTime is taken here,
	 * before the save runs, so SAVED can date lastSaveTime to the start of the save and not its
	 * end.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if(fileName == null || fileName.length() <= 0 ||
				map == null || fileName.equals(savingFileName)) return;
		Intent svrIntent = new Intent(this, AudioCacheSaver.class);
		// The map is put in the static registry under fileName, and the intent carries only the
		// name.
		registerCacheMap(fileName, map);
		svrIntent.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
		savingFileName = fileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, svrIntent);
	}


	/**
	 * When the registry has no map for the name, a fresh empty map becomes current at once and a
	 * disk load is started, so updates made during the load go to that map. Otherwise the
	 * registered map gets this service's listeners; with forceMapUpdate and a different current
	 * map, the registered map's merge is called with the current map before it replaces it.
	 */
	private void setCurrentFile(String fileName, boolean forceMapUpdate) {
		AudioCacheMap map = getCacheMap(fileName);
		if(map == null) {
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.cacheItemListener = cacheItemListener;
			registerCacheMap(fileName, cacheMap);
			// try to load from disk
			loadFile(fileName);
		} else {
			// replace the listener
			map.cacheMapListener = cacheMapListener;
			map.cacheItemListener = cacheItemListener;
			if(forceMapUpdate && cacheMap != null && map != cacheMap) map.merge(cacheMap);
			cacheMap = map;
		}
		currentFileName = fileName;
	}


	/**
	 * True when a status changed after the start of the last completed save. Example: a save
	 * starts at 1000, an item changes at 1500, and SAVED sets lastSaveTime to 1000; 1500 > 1000,
	 * so the change is still counted as unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}


	/**
	 * Handles a finished MERGE_AND_DELETE load. It refuses the current file and names with no
	 * registered map, returning false. It merges the current map into the loaded one, makes that
	 * map current under currentFileName, deletes the old file on disk, flags it not-found and
	 * drops its registry entry, then returns true.
	 */
	private boolean mergeAndDelete(String fileName) {
		if(fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
		AudioCacheMap map = getCacheMap(fileName);
		if(map == null) return false;
		if(map != null) {
			// get the listener
			map.cacheMapListener = cacheMapListener;
			map.cacheItemListener = cacheItemListener;
			if(map != cacheMap && cacheMap != null) map.merge(cacheMap);
			cacheMap = map;
			// save
			registerCacheMap(currentFileName, cacheMap);
		}
		// delete
		File file = getFileStreamPath(fileName);
		String filePath = file.getAbsolutePath();
		// a failed delete is not reported
		if(file.exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
			@Override
			public final void onDeleteFinished(boolean result) {
			}
		}).execute(filePath);
		// mark "do not try to load this file again"
		markNotFound(this, fileName);
		// this file is not needed anymore
		registerCacheMap(fileName, null);
		return true;
	}


	/**
	 * One builder is created lazily on the "audio_cache" channel and reused, so startDownload and
	 * progress updates change the same ongoing notification. Values set on it, such as content
	 * text, stay for later builds until they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}


	/**
	 * A set, so adding a URL that is already tracked changes nothing.
	 */
	private void addDownloading(String fileUri) {
		if(downloadingUris == null) downloadingUris = new android.util.ArraySet<>();
		downloadingUris.add(fileUri);
	}


	/**
	 * Drops the set once empty, so isDownloading's null test means no tracked URLs.
	 */
	private void removeDownloading(String fileUri) {
		if(downloadingUris == null) return;
		downloadingUris.remove(fileUri);
		if(downloadingUris.isEmpty()) downloadingUris = null;
	}


	/**
	 * Returns the text after the last '/'; the last '\\' is used only when there is no '/'.
	 * Examples: "/cache/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", "song.mp3" is
	 * returned whole, and null gives "".
	 */
	private static String getFileName(String pathOrUrl) {
		if(pathOrUrl == null) return "";
		String fileName = pathOrUrl;
		int startPos = fileName.lastIndexOf('/');
		if(startPos < 0) startPos = fileName.lastIndexOf('\\');
		if(startPos >= 0) fileName = fileName.substring(startPos + 1);
		return fileName;
	}


	/**
	 * Saves the current map under the given name, which SAVE_CACHE may set to a name other than
	 * currentFileName.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}


	/**
	 * Called once per ended download that this service counted. At zero it saves pending changes
	 * and leaves the foreground, and stopForeground(true) also removes the download notification.
	 * Clamping at zero means an extra call cannot leave the count negative for the next download.
	 */
	private void finishDownload() {
		activeDownloads --;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}


	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained first because the receivers and both listeners send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// create the notification channel (API version >= 26)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing or shared EMPTY map so that the item listener below is attached to a
		// map owned by this service.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheMapListener);
		// add the cache item listener
		cacheMap.cacheItemListener = cacheItemListener;

		// create the downloader receiver
		if(downloaderReceiver == null) {
			final IntentFilter downloaderReceiverFilter = new IntentFilter("com.mivorio.dev535138.app780636.FileDownloader.broadcast.DOWNLOADED");
			downloaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.DOWNLOADING");
			downloaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.PROGRESS");
			downloaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.CANCELLED");
			downloaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.ERROR");
			downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
			}
		}
		// create the cache saver receiver
		if(saverReceiver == null) {
			final IntentFilter saverReceiverFilter = new IntentFilter("com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
				// A new saver receiver starts with no save in progress.
				savingFileName = "";
			}
		}
		// create the cache loader receiver
		if(loaderReceiver == null) {
			final IntentFilter loaderReceiverFilter = new IntentFilter("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
				// A new loader receiver starts with no load in progress.
				loadingFileName = "";
			}
		}
		// create the cache updater receiver
		if(updaterReceiver == null) {
			final IntentFilter updaterReceiverFilter = new IntentFilter("com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
		}
	}

	/**
	 * Receivers are removed first so no worker broadcast reaches the service while it shuts down.
	 * Pending changes are then handed to the saver while cacheMap is still set, and only after
	 * that are the listeners detached so the map stops calling into this service.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// reset variables
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			// reset variables
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is nulled, because startSaver registers that map for the saver.
		saveIfChanged();
		if(cacheMap != null) {
			cacheMap.cacheItemListener = null;
			cacheMap.cacheMapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when new clients bind after all have
		// unbound.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing here beyond starting the
	 * service. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME falls back to
	 * currentFileName. START_NOT_STICKY keeps the system from recreating the service just to
	 * redeliver a command after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev535138.app780636.AudioCache.action.START")) {
		} else if(action.equals("com.mivorio.dev535138.app780636.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED true, a save happens only if hasUnsavedChanges; otherwise it
			// always happens.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasUnsavedChanges()) saveCache(fileName);
		} else if(action.equals("com.mivorio.dev535138.app780636.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if(action.equals("com.mivorio.dev535138.app780636.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.mivorio.dev535138.app780636.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", false);
			final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY_INTENT");
			// startDownload's return value is not reported back to the sender of this command.
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		} else if(action.equals("com.mivorio.dev535138.app780636.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}


	/**
	 * Starts AudioCacheLoader for one file unless the name is empty or a load of that same name is
	 * already running. Setting loadingFileName is what lets the loader receiver accept the
	 * CANCELLED, FILE_NOT_FOUND and ERROR outcomes for it.
	 */
	void loadFile(String fileName) {
		if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
		// start the load service
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(loadIntent);
		// if this file was pending, it's no longer
		// (a more recent request was made to load this file)
		if(fileName.equals(pendingFileName)) pendingFileName = "";
	}


	/**
	 * Asks the loader to read another cache file in the background with MERGE_AND_DELETE set. When
	 * LOADED comes back, mergeAndDelete folds it into the current map and deletes the file. Names
	 * flagged not-found by markNotFound and the current file are skipped.
	 */
	public final void mergeFile(String fileName) {
		// to be loaded in background (and deleted)
		if(fileName.length() <= 0) return;
		boolean notFound = false;
		// does it exist?
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sp != null) {
				final String key = "notfound_" + fileName;
				notFound = sp.getBoolean(key, false);
			}
		}
		if(!notFound && !fileName.equals(currentFileName)) {
			// start the load service
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
			loadIntent.putExtra("com.mivorio.dev535138.app780636.extra.MERGE_AND_DELETE", true);
			// do not change the loadingFileName
			startService(loadIntent);
		}
	}


	/**
	 * Example: the current file is "a" and switchFile("b") runs. "a" is registered with the
	 * current map and its save starts, then setCurrentFile("b", false) takes the registered "b"
	 * map or starts loading one. When no file was current yet, the map built so far is merged into
	 * any registered map for the new name through forceMapUpdate. The same name does nothing.
	 */
	public final void switchFile(final String fileName) {
		if(fileName.length() <= 0) return;
		if(cacheMap != null) {
			// it's the same as the current file
			if(fileName.equals(currentFileName)) return;
			if(currentFileName == null || currentFileName.length() <= 0) {
				setCurrentFile(fileName, true);
				return;
			}
			// save the current cache map
			registerCacheMap(currentFileName, cacheMap);
			saveCache(currentFileName);
		}
		setCurrentFile(fileName, false);
	}


	/**
	 * Tells listeners a cached file was removed, with the source URL and its former local path.
	 */
	void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Tells listeners a URL finished downloading to the given path.
	 */
	void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * True only for URLs added through addDownloading and not yet removed; null input gives false.
	 */
	boolean isDownloading(String url) {
		return (downloadingUris != null && url != null && downloadingUris.contains(url));
	}


	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Generic error with an empty FILE extra and no message, used when no details are available.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Error carrying a message for display and the URL it concerns.
	 */
	void broadcastErrorMessage(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}


	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}


	// start a download
	// returns true if it's in queue or already in cache,
	// false if the file could not be put into queue
	public final boolean download(String url) {
		// A plain download never overwrites, never autoplays and has no autoplay intent.
		return startDownload(url, false, false, null);
	}


	/**
	 * Only items that are QUEUED or DOWNLOADING can be cancelled. This only sends CANCEL to
	 * FileDownloader; the status change and finishDownload follow when its CANCELLED broadcast
	 * arrives.
	 */
	public final void cancelDownload(String url) {
		if(cacheMap == null || url == null || url.length() <= 0) return;
		final CacheItem.Status status = cacheMap.getStatus(url);
		if(status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) return;
		final Intent intent = new Intent("com.mivorio.dev535138.app780636.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev535138.app780636.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	}

    /**
     * Returns true when the URL is already tracked, which is checked before null input, and true
     * when the file is cached and present on disk. In that case the item is set READY and
     * ALREADY_IN_CACHE is broadcast. If the item is marked cached but its file is missing, the URL
     * is downloaded again. Otherwise it returns false when the cache is disabled, and starts the
     * download and returns true when it is enabled.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if(isDownloading(url)) return true;

        // do nothing if the URL is null or empty
        if(cacheMap == null || url == null || url.length() <= 0) return false;
		// check if it's in the cache (but not if IT SHOULD BE OVERWRITTEN)
		if(!overwrite && cacheMap.isInCache(url)) {
			String path = cacheMap.getFilePath(url);
			File file = new File(path);
			if(file.exists()) {
				cacheMap.setStatus(url, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
        // Checked after the cache lookup, so files already on disk are still reported while
        // caching is disabled.
        if(!CachePreferences.isCacheEnabled()) return false;
		// build the notification
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// increase the number of active downloads
		activeDownloads ++;
		// go to the foreground with the notification
		startForeground(R.id.audio_download_notification, notification);

        // update the cache
		cacheMap.setStatus(url, CacheItem.Status.QUEUED);
		// make sure the directory exists
		File dir = new File(cacheMap.getDirectory());
		// FileDownloader writes into this directory, so it is created first; mkdirs() returns
		// false without error if it already exists.
		dir.mkdirs();
		// get the local file name
		String localFileName = cacheMap.getLocalFileName(url);
		// Storing the name on the item fixes it before getFilePath below builds TO_PATH from it.
		cacheMap.setLocalFileName(url, localFileName);
        // build and start the download
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", url);
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", cacheMap.getFilePath(url));
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", autoPlay);
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoPlayIntent != null) downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY_INTENT", autoPlayIntent);
		// The downloader always receives OVERWRITE false; the overwrite argument only bypasses the
		// already-cached check above.
		downloadIntent.putExtra("com.mivorio.dev535138.app780636.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivorio.dev535138.app780636.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloadIntent);
		// update the downloading status
		addDownloading(url);
		return true;
    }


    /**
     * Returns false when there is no map, the URL is empty, caching is disabled or the item is not
     * cached. It returns true otherwise: an empty path changes nothing, a missing file marks the
     * item uncached and READY at once, and an existing file is deleted asynchronously, with the
     * result reported later by broadcast.
     */
    public final boolean deleteCachedFile(String url) {
        if(cacheMap == null || url == null || url.length() <= 0) return false;
        // check settings
        final boolean canEdit = CachePreferences.isCacheEnabled();
        if(!canEdit) return false;
        // check if the local file exists
        final boolean hasFile = cacheMap.isInCache(url);
        if(!hasFile) return false;
        // try to delete it
        final String filePath = cacheMap.getFilePath(url);
        if(filePath == null || filePath.length() <= 0) return true;
		File file = new File(filePath);
        if(file.exists()) {
            // try to delete it asynchronously
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onDeleteFinished(boolean result) {
                    if(result) {
						// Marked uncached only after the delete succeeds, so a failed delete
						// leaves the item as it was.
						cacheMap.setInCache(url, false);
						cacheMap.setStatus(url, CacheItem.Status.READY);
                        broadcastDeleted(url, filePath);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
			fileDeleteTask.execute(filePath);
            return true;
        } else {
			cacheMap.setInCache(url, false);
			cacheMap.setStatus(url, CacheItem.Status.READY);
            return true;
        }
    }


	public final void setProgress(String url, int progress) {
		if(cacheMap != null) cacheMap.setProgress(url, progress);
	}


	public final void setItemStatus(String url, CacheItem.Status status) {
		if(cacheMap != null) cacheMap.setStatus(url, status);
	}


	/**
	 * Without a map, callers get CacheItem.empty() instead of null.
	 */
	public final CacheItem getCacheItem(String url) {
		if(cacheMap != null) return cacheMap.getItem(url);
		return CacheItem.empty();
	}


	public final boolean isTracked(String url) {
		if(cacheMap != null) return cacheMap.hasItem(url);
		return false;
	}


	public final boolean isCached(String url) {
		if(cacheMap != null) return cacheMap.isInCache(url);
		return false;
	}


	/**
	 * Without a map, callers get "" instead of null.
	 */
	public final String getFilePath(String url) {
		if(cacheMap != null) return cacheMap.getFilePath(url);
		return "";
	}


	public final void setDownloaded(String url, boolean downloaded) {
		if(cacheMap != null) cacheMap.setInCache(url, downloaded);
	}


	/**
	 * cacheFileName is stored under AUDIO_CACHE_FILENAME, and url under KEY. The source extras are
	 * copied first, so the three explicit extras override any with the same keys.
	 */
	private void sendSetDownloaded(String cacheFileName, String url, String path, Intent sourceIntent) {
		// check input parameters
		if(cacheFileName == null || cacheFileName.isEmpty()) return;
		if(url == null || url.isEmpty()) return;
		if(path == null || path.isEmpty()) return;
		// AudioCacheUpdaterReceiver handles this updater's SAVED, CANCELLED and ERROR broadcasts
		// and reads the URL back from KEY.
		final Intent intent = new Intent("com.mivorio.dev535138.app780636.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if(sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
		intent.putExtra("com.mivorio.dev535138.app780636.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.KEY", url);
		intent.putExtra("com.mivorio.dev535138.app780636.extra.PATH", path);
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}


	/**
	 * Each downloader broadcast carries the cache file name its download was started under.
	 * Outcomes for the current file are always applied, and those for another file only when the
	 * current map also tracks the URL. The action checks are independent ifs, but each broadcast
	 * has one action, so at most one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String audioCacheFileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

			if("com.mivorio.dev535138.app780636.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
				if(url == null || url.length() <= 0) return;
				// A DOWNLOADING event from another file for a URL the current map does not track
				// is dropped.
				if(!isCurrentFile && !cacheMap.hasItem(url)) return;
				final String path = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.TO_PATH");
				// update the cache
				cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
				// update the downloading status
				addDownloading(url);
				// broadcast the downloaded file change
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", url);
				broadcastIntent.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			if("com.mivorio.dev535138.app780636.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
				if(url == null || url.length() <= 0) return;
				// Example: a download starts under "a", the user switches to "b", and DOWNLOADED
				// arrives with file name "a". If "b" tracks the URL its item is updated here, and
				// in both cases the updater below records the download in "a".
				final boolean needsStatusUpdate = isCurrentFile || cacheMap.hasItem(url);
				if(needsStatusUpdate) {
					final String path = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.TO_PATH");
					// update the cache
					cacheMap.setInCache(url, true);
					cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", false);
					if(autoPlay) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY_INTENT");
						if(autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch(PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					// was this download counted by this service?
					final boolean ok = (isCurrentFile || isDownloading(url));
					// update the downloading status
					removeDownloading(url);
					// broadcast the downloaded file change
					broadcastDownloaded(url, path);
					// leave the foreground when no downloads are active
					if(ok) finishDownload();
				}

				// request to update the saved cache file
				// done ONLY when this is a DIFFERENT FILE
				if(!isCurrentFile) {
					// Runs whether or not the status was updated above, so the file the download
					// was started for always learns of it.
					final String path = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.TO_PATH");
					sendSetDownloaded(audioCacheFileName, url, path, intent);
				}
			}
			if("com.mivorio.dev535138.app780636.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
				if(url == null || url.length() <= 0) return;
				// Progress only updates the notification; it does not change the item's status.
				final boolean isCached = (isCurrentFile || cacheMap.hasItem(url));
				if(isCached) {
					final String path;
					// A missing extra reads as 0; setProgress takes int, so the casts keep only
					// the low 32 bits of the byte counts.
					final long progress = intent.getLongExtra("com.mivorio.dev535138.app780636.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev535138.app780636.extra.TOTAL_BYTES", 0);
					final String text;
					path = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.TO_PATH");
					if(path != null) {
						text = getFileName(path);
					} else text = "";
					// build the notification
					Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int)total, (int)progress, false)
							.build();
					// update the existing notification
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if("com.mivorio.dev535138.app780636.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
				if(url == null || url.length() <= 0) return;
				// A cancel from another file is handled only when the current map tracks the URL.
				final boolean isCached = (isCurrentFile || cacheMap.hasItem(url));
				if(!isCached) return;
				// update the cache
				cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
				// update the downloading status
				final boolean ok = (isCurrentFile || isDownloading(url));
				if(ok) {
					removeDownloading(url);
					// leave the foreground when no downloads are active
					finishDownload();
				}
			}
			if("com.mivorio.dev535138.app780636.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
				if(url == null || url.length() <= 0) return;
				// An error from another file is handled only when the current map tracks the URL.
				final boolean isCached = (isCurrentFile || cacheMap.hasItem(url));
				if(!isCached) return;
				cacheMap.setStatus(url, CacheItem.Status.ERROR);
				// case 1: a message to show to the user
				final String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.ERROR_MESSAGE");
				// The specific-message broadcast carries no FILE extra; the fallback
				// broadcastError sends an empty one.
				if(errorMessage != null && errorMessage.length() > 0) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev535138.app780636.extra.ERROR_MESSAGE", errorMessage);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// case 2: show not specific error
					broadcastError();
				}
				// update the downloading status
				final boolean ok = (isCurrentFile || isDownloading(url));
				if(ok) {
					removeDownloading(url);
					// leave the foreground when no downloads are active
					finishDownload();
				}
			}
		}
	}


	/**
	 * Ignores outcomes for any file other than savingFileName. SAVED, CANCELLED and ERROR each
	 * clear savingFileName and then start loading pendingFileName if one was set. Only SAVED moves
	 * lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				if(fileName == null || !fileName.equals(savingFileName)) return;
				// changes made while the save ran stay unsaved
				lastSaveTime = saveStartTime;
				// broadcast SAVED message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev535138.app780636.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				// reset variables
				savingFileName = "";
				// start loading the pending file (if it's the case)
				if(pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				if(fileName == null || !fileName.equals(savingFileName)) return;
				broadcastCancelled(fileName);
				// reset variables
				savingFileName = "";
				// start loading the pending file (if it's the case)
				if(pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				if(fileName == null || !fileName.equals(savingFileName)) return;
				broadcastError();
				// reset variables
				savingFileName = "";
				// start loading the pending file (if it's the case)
				if(pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}


	/**
	 * LOADED with MERGE_AND_DELETE goes to mergeAndDelete, which counts as a change when it
	 * succeeds. A regular LOADED is applied only for currentFileName: setCurrentFile looks up the
	 * registered map again, and if it differs from cacheMap the current map is merged into it and
	 * it becomes current. Other outcomes end a load only when they match loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				if(fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						if(mergeAndDelete(fileName)) {
							// Marks the merged map as changed so the next save writes the merged
							// items.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if(fileName.equals(currentFileName)) {
						// forcefully update the current cache map
						setCurrentFile(fileName, true);
						// there was a new load request when it was loading this file
						if(fileName.equals(pendingFileName)) pendingFileName = "";
						// set the last change time
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// reset variables
						loadingFileName = "";
					}
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					// reset variables
					loadingFileName = "";
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// when merging, remember that the cache file was not found
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					// Stops mergeFile from requesting this missing file again.
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if(fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						// reset variables
						loadingFileName = "";
					}
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// errors while merging are ignored
				final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					// reset variables
					loadingFileName = "";
				}
			}
		}
	}


	/**
	 * Handles AudioCacheUpdater outcomes for downloads that finished under a file other than the
	 * current one. SAVED sends the autoplay intent if one was copied in, and always broadcasts
	 * DOWNLOADED. SAVED, CANCELLED and ERROR each call finishDownload only when the URL is still
	 * tracked. If FileDownloaderReceiver already removed and finished that URL, this is skipped,
	 * so the active count is not decremented twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.KEY");
				if(url == null || url.length() <= 0) return;
				final String path = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.PATH");
				final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY", false);
				if(autoPlay) {
					final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev535138.app780636.extra.AUTOPLAY_INTENT");
					if(autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch(PendingIntent.CanceledException e) {
							// ignore
						}
					}
				}
				// update the downloading status
				final boolean ok = isDownloading(url);
				if(ok) {
					removeDownloading(url);
					// broadcast the downloaded file change
					broadcastDownloaded(url, path);
					// leave the foreground when no downloads are active
					finishDownload();
				} else {
					// broadcast the downloaded file change
					broadcastDownloaded(url, path);
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.KEY");
				if(url == null || url.length() <= 0) return;
				final boolean ok = isDownloading(url);
				if(ok) {
					removeDownloading(url);
					// leave the foreground when no downloads are active
					finishDownload();
				}
			} else if("com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.KEY");
				if(url == null || url.length() <= 0) return;
				final boolean ok = isDownloading(url);
				if(ok) {
					removeDownloading(url);
					// leave the foreground when no downloads are active
					finishDownload();
				}
			}
		}
	}
}
