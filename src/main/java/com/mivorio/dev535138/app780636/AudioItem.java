package com.mivorio.dev535138.app780636;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it plays from, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {
	/** The kinds of track the station lists hold; the names are the values of their types arrays. */
	public enum TrackType {
		LIVE_STREAM,
		REMOTE_FILE,
		ASSET,
		REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The item that stands for no track; it is the same track as no real one. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null only matches a null; EMPTY does not count as the same as null.
		return a == null ? b == null : a.isSameTrack(b);
	}

	/** Same uri and title. */
	public boolean isSameTrack(AudioItem other) {
		// Description, artist, album and year are ignored, so changed tags do not make it a
		// different track.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Only remote files can be downloaded into the cache; streams never end and assets are local. */
	public boolean isCacheable() {
		return trackType == TrackType.REMOTE_FILE;
	}

	/** A web address others can open, which an asset path is not. */
	public boolean hasShareableUri() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	JSONObject toJson() throws JSONException {
		// put with a null value leaves the key out, and fromJson reads a missing optional key back
		// as null.
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("type", trackType.name()).put("artist", artist).put("album", album).put("year", year);
	}

	/**
	 * uri and type are required; an unknown type name throws IllegalArgumentException rather than
	 * JSONException.
	 */
	static AudioItem fromJson(JSONObject json) throws JSONException {
		AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
				json.optString("description", null), TrackType.valueOf(json.getString("type")));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes must match the reads in createFromParcel exactly.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
