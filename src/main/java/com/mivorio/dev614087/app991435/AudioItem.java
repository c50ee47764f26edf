/*
 * Describes a playlist track and carries it between components as a Parcelable. Type.parse chooses
 * a kind from a track_types token and the uri. Identity checks compare uris only: isSameAs never
 * matches EMPTY, and areSame matches EMPTY only with itself by reference. writeToParcel and
 * CREATOR must keep one field order: uri, title, description, artist, album, year, type name.
 */
package com.mivorio.dev614087.app991435;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: its uri (asset name, file path, http(s) URL or live-stream URL, also the cache key),
 * display fields and kind.
 */
public class AudioItem implements Parcelable {
	/** The kinds of track_types entries; a FEED entry is expanded into other items. */
	public enum Type {
		ASSET, FILE, REMOTE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** An empty or unknown token means an asset for a plain name and a remote file for an http(s) URL. */
		static Type parse(String token, String uri) {
			// Matching ignores case and surrounding spaces, so " stream " gives STREAM; a null
			// token is treated as empty.
			for (Type type : values())
				if (type.name().equalsIgnoreCase((token != null) ? token.trim() : "")) return type;
			return isWebUri(uri) ? REMOTE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title, description, artist, album, year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A non-null item that is the same as no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && (this != EMPTY) && (other != EMPTY) && (uri != null) && uri.equals(other.uri);
	}

	/** A file that can be downloaded: not a stream, not an asset. */
	public boolean isCacheable() {
		// Only REMOTE counts, so a STREAM with an http uri is remote but not cacheable.
		return type == Type.REMOTE;
	}

	public boolean isRemote() {
		return isWebUri(uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	static boolean isWebUri(String uri) {
		return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel, and type must be non-null because its name
		// is written.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws when the parcel holds a name that is not a Type constant.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
