package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a cache map and registers it under that name with
 * AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when
 * it cannot be read. MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FILENAME");
		String action = "com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.LOADED";
		// Resolves inside the app's private files directory; a name containing a path separator
		// throws here.
		final File file = getFileStreamPath(fileName);
		if(!file.exists()) {
			action = "com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				// Registered before the broadcast goes out, so a receiver of LOADED can fetch the
				// map from AudioCacheService.
				AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(file));
			} catch(IOException e) {
				e.printStackTrace();
				action = "com.mivorio.dev535138.app780636.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev535138.app780636.extra.FILENAME", fileName);
		// Echoed so the receiver of the result knows what to do with the map; false when the
		// request did not say.
		result.putExtra("com.mivorio.dev535138.app780636.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
