package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one on disk, else a new one) and saves that file. Broadcasts
 * SAVED or ERROR with the request's extras, so AUTOPLAY and its intent come back with it. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions are dropped without any broadcast.
		if(!"com.mivorio.dev535138.app780636.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.AUDIO_CACHE_FILENAME");
		final String url = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.KEY");
		final String path = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.PATH");
		String action = "com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.SAVED";
		try {
			final File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// The registered map comes first so its other changes are written too; a new map is
			// used only when no file exists yet.
			if(map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			// Only the file name is kept, so PATH must lie in the cache directory for getFilePath
			// to find it again.
			map.setLocalFileName(url, new File(path).getName());
			map.setInCache(url, true);
			// Set last, so a listener on a registered map hears DOWNLOADED after the name and flag
			// are in place.
			map.setStatus(url, CacheItem.Status.DOWNLOADED);
			map.write(file);
		} catch(IOException e) {
			e.printStackTrace();
			action = "com.mivorio.dev535138.app780636.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
