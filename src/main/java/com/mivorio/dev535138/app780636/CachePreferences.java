package com.mivorio.dev535138.app780636;

/**
 * The download cache settings. The app has no settings screen for them, so they hold the
 * defaults: the cache is on and queued downloads are resumed.
 */
public final class CachePreferences {
	/**
	 * Both return constants, so nothing is read from storage.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isResumeDownloadsEnabled() {
		return true;
	}
}
