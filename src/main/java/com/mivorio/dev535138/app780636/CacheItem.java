package com.mivorio.dev535138.app780636;

/**
 * One entry of an AudioCacheMap: the state of one URL in the cache.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * A new item is NONE, not downloaded, with an empty path and position 0; empty() returns
	 * exactly this.
	 */
	public Status status = Status.NONE;
	/** true when the file is in the cache */
	public boolean downloaded;
	/** the file's path relative to the cache directory; "" when none */
	public String subPath = "";
	/** the playback position */
	public int progress;

	/** A fresh item, for URLs that are not tracked. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
