package com.mivorio.dev535138.app780636;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's record: one CacheItem per URL, with the item's file kept under the cache directory.
 * Status changes go to cacheItemListener; deletions of files the map drops go to cacheMapListener.
 */
public class AudioCacheMap {
	/** Told when the map deletes a file; deleted is true when the deletion succeeded. */
	public interface CacheMapListener {
		void onFileDeleted(String url, String path, boolean deleted);
	}

	/** A shared placeholder for "no map"; nothing should be stored in it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheMapListener cacheMapListener;
	public CacheController.CacheListener cacheItemListener;
	/** keyed by URL; read by the saver's thread too */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheMapListener cacheMapListener) {
		this.cacheMapListener = cacheMapListener;
	}

	/** The app's own music folder on external storage (no permission needed from API 19). */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev535138.app780636/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	public boolean hasItem(String url) {
		return url != null && items.containsKey(url);
	}

	/** The URL's item, or a fresh empty one when it is not tracked. */
	public CacheItem getItem(String url) {
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	private CacheItem obtainItem(String url) {
		// Creates and stores an empty item when missing, so the setters always have one to write
		// into.
		CacheItem item = items.get(url);
		if(item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	/** Tracks the URL when it is not yet; the listener hears only real changes. */
	public void setStatus(String url, CacheItem.Status status) {
		// Null or empty URLs are never tracked, so no item sits under an empty key.
		if(url == null || url.length() <= 0) return;
		CacheItem item = obtainItem(url);
		if(item.status == status) return;
		item.status = status;
		if(cacheItemListener != null) cacheItemListener.onStatusChanged(url, status);
	}

	public boolean isInCache(String url) {
		return getItem(url).downloaded;
	}

	public void setInCache(String url, boolean inCache) {
		if(url == null || url.length() <= 0) return;
		obtainItem(url).downloaded = inCache;
	}

	public void setProgress(String url, int progress) {
		if(url == null || url.length() <= 0) return;
		obtainItem(url).progress = progress;
	}

	public void setLocalFileName(String url, String subPath) {
		if(url == null || url.length() <= 0) return;
		obtainItem(url).subPath = subPath;
	}

	/**
	 * The item's file name when it has one; otherwise the URL's last path segment, made unique
	 * among the names the other items use.
	 */
	public String getLocalFileName(String url) {
		CacheItem item = items.get(url);
		if(item != null && item.subPath != null && item.subPath.length() > 0) return item.subPath;
		String name = Uri.parse(url).getLastPathSegment();
		if(name == null || name.length() <= 0) name = "audio";
		// Each try prefixes the counter to the original name, so names run n_song.mp3 rather than
		// 2_1_song.mp3.
		String unique = name;
		// other maps share the directory, so files already there count as used too
		for(int n = 1; isNameUsed(unique) || new File(getDirectory(), unique).exists(); n++) unique = n + "_" + name;
		return unique;
	}

	private boolean isNameUsed(String subPath) {
		for(CacheItem item : items.values()) {
			// Case is ignored, so Song.mp3 and song.mp3 count as the same name.
			if(subPath.equalsIgnoreCase(item.subPath)) return true;
		}
		return false;
	}

	/**
	 * The full path of the URL's file, or "" when it has none. A key that is not tracked is taken
	 * as a sub path itself, so the screens can check an item's subPath on disk.
	 */
	public String getFilePath(String url) {
		if(url == null) return "";
		CacheItem item = items.get(url);
		String subPath = (item != null) ? item.subPath : url;
		if(subPath == null || subPath.length() <= 0) return "";
		return new File(getDirectory(), subPath).getAbsolutePath();
	}

	/**
	 * Takes the other map's items that this map lacks or holds without a file. When both hold a
	 * file of the same URL under different names, this map's stays and the other one is deleted.
	 */
	public void merge(AudioCacheMap other) {
		if(other == null || other == this) return;
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String url = entry.getKey();
			final CacheItem theirs = entry.getValue();
			final CacheItem mine = items.get(url);
			if(mine == null || (!mine.downloaded && theirs.downloaded)) {
				items.put(url, theirs);
				if(cacheItemListener != null && (mine == null || mine.status != theirs.status)) cacheItemListener.onStatusChanged(url, theirs.status);
			} else if(mine.downloaded && theirs.downloaded && !mine.subPath.equalsIgnoreCase(theirs.subPath)) {
				final String path = new File(getDirectory(), theirs.subPath).getAbsolutePath();
				// Only a file still on disk is deleted, so the listener hears only of real
				// attempts.
				if(new File(path).exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
					@Override
					public void onDeleteFinished(boolean result) {
						if(cacheMapListener != null) cacheMapListener.onFileDeleted(url, path, result);
					}
				}).execute(path);
			}
		}
	}

	/** Reads a map saved by write; the returned map has no listeners. */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			// AtomicFile reads the backup instead when a write was interrupted, so a half-written
			// file is not parsed.
			JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
			for(int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				// An unknown status name throws IllegalArgumentException, turned into IOException
				// below like the JSON errors.
				item.status = CacheItem.Status.valueOf(o.getString("status"));
				item.downloaded = o.getBoolean("downloaded");
				item.subPath = o.getString("subPath");
				item.progress = o.getInt("progress");
				map.items.put(o.getString("url"), item);
			}
		} catch(JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/** Replaces file with the map's items, all at once. */
	void write(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
						.put("downloaded", item.downloaded).put("subPath", item.subPath).put("progress", item.progress));
			}
		} catch(JSONException e) {
			throw new IOException(e);
		}
		// startWrite keeps the old file as a backup until finishWrite, so a crash mid-write leaves
		// the previous map readable.
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			atomicFile.finishWrite(out);
		} catch(IOException e) {
			// Discards the partial file so the previous map stays in place.
			atomicFile.failWrite(out);
			throw e;
		}
	}
}
