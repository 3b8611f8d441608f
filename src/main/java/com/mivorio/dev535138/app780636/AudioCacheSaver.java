package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, then broadcasts
 * SAVED, or ERROR when there is no such map or the write fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification the cache's short foreground services show, on AudioCacheService's channel. */
	static Notification buildNotification(Context context) {
		// Shared with AudioCacheUpdater, which shows it under its own notification id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start, before the intent is queued, because a service started in the
		// foreground must call startForeground promptly or be stopped.
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
		// The map is written as it stands when this runs, not as it was when the save was asked
		// for.
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String action = "com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.SAVED";
		try {
			// A missing map is reported like a failed write, so callers see ERROR either way.
			if(map == null) throw new IOException("no cache map " + fileName);
			map.write(getFileStreamPath(fileName));
		} catch(IOException e) {
			e.printStackTrace();
			action = "com.mivorio.dev535138.app780636.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
