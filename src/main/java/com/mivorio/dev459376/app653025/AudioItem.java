/*
 * Carries a track's text fields, duration and Type, and answers where the track comes from and
 * what may be done with it. Items match by type and uri, and are the same item when their titles
 * also agree. The item is parcelled field by field, with the type as its enum name.
 */
package com.mivorio.dev459376.app653025;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote episode or a live
 * stream. A feed entry of the track arrays is expanded into remote items and is not a track.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, FILE, REMOTE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// Reads a track type of the resource arrays ("asset", "file", "remote", "stream", "feed").
		public static Type parse(String name) {
			// Case is ignored and spaces are trimmed, so " Asset " gives ASSET, while null or an
			// unknown word gives REMOTE rather than an error.
			if(name != null) {
				for(Type type : values()) {
					if(type.name().equalsIgnoreCase(name.trim())) return type;
				}
			}
			return REMOTE;
		}
	}

	public String title;
	public String uri;
	public String description;
	public String date;
	public String album;
	public String artist;
	public String season;
	public String episodeNumber;
	// Seconds; 0 when unknown.
	public int duration;
	/**
	 * The default for items made with the no-argument constructor.
	 */
	public Type type = Type.REMOTE;

	public AudioItem() {
	}

	public AudioItem(String title, String uri, String description, Type type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.REMOTE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isLocalFile() {
		return type == Type.FILE;
	}

	public boolean isLocal() {
		return isAsset() || isLocalFile();
	}

	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.STREAM;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	public boolean isUnavailable() {
		// Null and empty uri both count, so such an item is neither playable nor downloadable.
		return uri == null || uri.length() == 0;
	}

	// A live stream is played as it comes; a remote episode may be downloaded first.
	public boolean isPlayable() {
		// For example, a REMOTE item with a uri is downloadable but not playable, and a STREAM
		// item with a uri is playable but not downloadable.
		return !isUnavailable() && (isLocal() || isLiveStream());
	}

	public boolean isDownloadable() {
		return !isUnavailable() && type == Type.REMOTE;
	}

	// The same track: same uri and type.
	public boolean matches(AudioItem other) {
		// A null uri never matches, not even another item whose uri is null.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	// The same track with the same title.
	public boolean isSameItem(AudioItem other) {
		return matches(other) && (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// Two nulls are equal, and a null and a non-null never are, whichever comes first.
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(date);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(season);
		out.writeString(episodeNumber);
		out.writeInt(duration);
		// type must not be null here, and the creator must read the fields back in exactly this
		// order.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			item.date = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.season = in.readString();
			item.episodeNumber = in.readString();
			item.duration = in.readInt();
			// valueOf throws on a name that is no Type constant, with no REMOTE fallback as in
			// parse.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
