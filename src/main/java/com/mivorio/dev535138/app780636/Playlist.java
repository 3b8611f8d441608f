package com.mivorio.dev535138.app780636;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station list: its tracks, which one is current and how playback moves through them.
 * Built by PlaylistExpander, saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** How remote playlist entries are expanded: AUTOMATIC fetches them while the list is built. */
	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The playlist's identity, e.g. "Radio226947/radio_playlist_780636_535138_226947". */
	public String id;
	public String name;
	public String description;
	public String category;
	public String author;
	public String artist;
	public String artwork;
	public String album;
	public String genre;
	/** Asset folder the asset tracks' paths are relative to, when set. */
	public String folder;
	/** The screen the playback notification reopens. */
	public String ownerClassName;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> tracks;
	/**
	 * -1 only when the list is empty; setCurrentIndex ignores out-of-range values, so otherwise it
	 * is always a valid index.
	 */
	private int currentIndex;
	/** Tracks played in this shuffle round, most recent first; previous() walks back through them. */
	private final Deque<Integer> shuffleHistory = new ArrayDeque<>();
	private final Random random = new Random();

	private Playlist(List<AudioItem> tracks) {
		this.tracks = tracks;
		currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	/** Playlists are shared between the screens and AudioService, all of them on the main thread. */
	public static void beginSync() {
		// Throws instead of locking: callers must already be on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("playlists are synchronised on the main thread");
		}
	}

	/** True when the arrays hold a remote playlist entry, which expansion fetches. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Only positions present in both arrays are checked; extra entries of the longer one are
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isRemotePlaylist(types[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isRemotePlaylist(String type) {
		// Types are TrackType constant names, such as "REMOTE_PLAYLIST"; the match is
		// case-sensitive.
		return AudioItem.TrackType.REMOTE_PLAYLIST.name().equals(type);
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/** The track's uri, the key its cache record and saved position are kept under. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// False for -1, so an empty list has no current index.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of the same track (uri and title), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// Each track's uri must be non-null; a null uri argument matches nothing.
			if (tracks.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, by identity, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		// Playlists without an id are never the same, not even a playlist compared with itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist holding the same tracks in the same order, at the same current track. */
	public boolean contentEquals(Playlist other) {
		// The size check first lets the loop below index both lists.
		if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next track and returns its index. When a track ends, ONE_TRACK repeats it, and
	 * without ALL_TRACKS the list stops (-1) after its last track (or, shuffled, once every track
	 * has played); a MANUAL move always goes on, wrapping around.
	 */
	public int next(AdvanceReason reason) {
		if (tracks.isEmpty()) {
			return -1;
		}
		// Only the end of a track under OFF may stop the list; ALL_TRACKS and manual moves always
		// go on.
		final boolean mayStop = reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			// The index stays, so the current track plays again.
			return currentIndex;
		}
		int index;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			List<Integer> left = new ArrayList<>();
			for (int i = 0; i < tracks.size(); i++) {
				// Candidates of this round: every track that is not current and has not yet played
				// in it.
				if (i != currentIndex && !shuffleHistory.contains(i)) {
					left.add(i);
				}
			}
			if (left.isEmpty()) {
				// Round over: under OFF after a track ended, the list stops and keeps its current
				// index.
				if (mayStop) {
					return -1;
				}
				shuffleHistory.clear();
				for (int i = 0; i < tracks.size(); i++) {
					// A new round leaves out the current track so it does not play twice in a row,
					// unless it is the only track. Example: 3 tracks at 1 picks from 0 and 2.
					if (i != currentIndex || tracks.size() == 1) {
						left.add(i);
					}
				}
			}
			// Pushed before moving, so previous() can return to it; a new round clears the
			// history.
			shuffleHistory.push(currentIndex);
			index = left.get(random.nextInt(left.size()));
		} else {
			index = currentIndex + 1;
			// Example: 5 tracks at index 4: after a track ends under OFF it returns -1; otherwise
			// it wraps to 0.
			if (index >= tracks.size()) {
				if (mayStop) {
					return -1;
				}
				index = 0;
			}
		}
		currentIndex = index;
		return index;
	}

	/** Moves back: shuffled, to the track played before; otherwise one up, wrapping to the last. */
	public int previous() {
		if (tracks.isEmpty()) {
			return -1;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffleHistory.isEmpty()) {
			// Walks back through this round; once the history is empty it falls back to the
			// sequential move.
			currentIndex = shuffleHistory.pop();
		} else {
			currentIndex = currentIndex > 0 ? currentIndex - 1 : tracks.size() - 1;
		}
		return currentIndex;
	}

	private JSONObject toJson() throws JSONException {
		// put with a null value leaves the key out, and fromJson's optString(..., null) reads it
		// back as null.
		JSONArray items = new JSONArray();
		for (AudioItem item : tracks) {
			items.put(item.toJson());
		}
		return new JSONObject().put("id", id).put("name", name).put("description", description)
				.put("category", category).put("author", author).put("artist", artist)
				.put("artwork", artwork).put("album", album).put("genre", genre).put("folder", folder)
				.put("ownerClassName", ownerClassName)
				.put("expandMode", expandMode != null ? expandMode.name() : null)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex).put("tracks", items);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// Missing tracks, shuffleMode, repeatMode or currentIndex throw JSONException; an unknown
		// enum name throws IllegalArgumentException. PlaylistLoader.load treats both as a failed
		// load.
		JSONArray items = json.getJSONArray("tracks");
		List<AudioItem> tracks = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			tracks.add(AudioItem.fromJson(items.getJSONObject(i)));
		}
		Playlist playlist = new Playlist(tracks);
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.author = json.optString("author", null);
		playlist.artist = json.optString("artist", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.album = json.optString("album", null);
		playlist.genre = json.optString("genre", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		if (json.has("expandMode")) {
			playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		}
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		// A saved index out of range is ignored, leaving the first track (or -1 for an empty
		// list).
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Builds a playlist from the station arrays; an entry that is a remote playlist (.pls)
	 * is fetched and replaced by the streams it lists. One expander builds one playlist.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String description;
		public String category;
		public String author;
		public String artist;
		public String artwork;
		public String album;
		public String genre;
		public String ownerClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile so that a cancel() made from another thread is seen by the loop in addTracks.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		/** An expander for the screen given: it owns the playlist. */
		public PlaylistExpander(Context owner) {
			// The owner's full class name, the screen the playback notification reopens.
			ownerClassName = owner.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** Adds one track an entry, or the streams of a remote playlist entry; fails if one cannot be fetched. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				// The state is checked before each entry, so cancel() stops the loop before the
				// next one.
				for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
					// titles, descriptions and types must be at least as long as files.
					if (isRemotePlaylist(types[i])) {
						tracks.addAll(fetch(files[i], titles[i], descriptions[i]));
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
					}
				}
				// A cancel made during the run stays CANCELLED instead of being overwritten by
				// FINISHED.
				if (state == PlaylistLoader.LoaderState.RUNNING) {
					state = PlaylistLoader.LoaderState.FINISHED;
				}
			} catch (IOException e) {
				// A fetch that failed because cancel() disconnected it stays CANCELLED, not
				// FAILED.
				if (state == PlaylistLoader.LoaderState.RUNNING) {
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			return this;
		}

		/** The streams a .pls lists, titled as the list titles them (else as the entry). */
		private List<AudioItem> fetch(String url, String title, String description) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Kept while the request runs so that cancel() can disconnect it and end a blocked
			// read.
			connection = conn;
			String text;
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				text = readText(conn.getInputStream());
			} finally {
				conn.disconnect();
				connection = null;
			}
			TreeMap<Integer, String> streams = new TreeMap<>();
			TreeMap<Integer, String> titles = new TreeMap<>();
			// Example: "File2=<url>" and "Title2=News" give stream 2 titled News; keys match
			// whatever their case, values keep theirs.
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				String key = line.toLowerCase(Locale.US);
				int eq = line.indexOf('=');
				// Lines such as NumberOfEntries=3 or Length1=-1 do not match and are skipped.
				if (key.matches("(file|title)\\d+=.*")) {
					// Example: "title12=Jazz" gives number 12, the digits between "title" and '='.
					int number = Integer.parseInt(key.substring(key.startsWith("file") ? 4 : 5, eq));
					(key.startsWith("file") ? streams : titles).put(number, line.substring(eq + 1).trim());
				}
			}
			List<AudioItem> items = new ArrayList<>();
			// TreeMap keys ascend, so streams follow the list's numbering whatever the line order;
			// a repeated number keeps its last line.
			for (Integer number : streams.keySet()) {
				// A stream without its own title takes the entry's title; every stream takes the
				// entry's description.
				String streamTitle = titles.containsKey(number) ? titles.get(number) : title;
				items.add(new AudioItem(streams.get(number), streamTitle, description, AudioItem.TrackType.LIVE_STREAM));
			}
			return items;
		}

		public void cancel() {
			// Set before disconnecting, so the read that fails afterwards finds CANCELLED and
			// addTracks does not mark the run FAILED.
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** The playlist built, or null when a remote playlist could not be fetched. */
		public Playlist build() {
			// A cancelled expander still builds, from the tracks added before the cancel.
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			// Copied, so tracks added later to the expander do not reach a built playlist.
			Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.artist = artist;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.genre = genre;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, or writes it to, a JSON file in the app's files, with the time it was
	 * saved ({@link #timestamp}).
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, FAILED when it is not a playlist. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			String text;
			try {
				// Any read error, a missing file included, leaves the state FAILED before the
				// exception goes on.
				text = readText(context.openFileInput(filename));
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// Skips parsing when the public state was changed from outside during the read.
			if (state != LoaderState.RUNNING) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				playlist = fromJson(json);
				// Read after the playlist; a file without a timestamp leaves the load FAILED.
				timestamp = json.getLong("timestamp");
				state = LoaderState.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				// Bad JSON or unknown enum names end as FAILED without throwing; only read errors
				// throw.
				state = LoaderState.FAILED;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			// The same value is written to the file and kept in the field.
			timestamp = System.currentTimeMillis();
			byte[] data;
			try {
				// JSON errors are rethrown as IOException, so callers handle one exception type.
				data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name, so each save overwrites the
			// last.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(data);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream; the whole text is held in memory.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8, the encoding save() writes.
			return out.toString("UTF-8");
		} finally {
			// Closes the stream even when a read fails, so callers need not.
			in.close();
		}
	}
}
