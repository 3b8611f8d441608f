package com.mivorio.dev535138.app780636;

/**
 * What the screens hold of the download cache (AudioCacheService).
 */
public interface CacheController {
	/** Told of every status change of a cached item, keyed by its URL. */
	interface CacheListener {
		/**
		 * The url is the cache key, the track uri that Playlist.getUri returns.
		 */
		void onStatusChanged(String url, CacheItem.Status status);
	}
}
