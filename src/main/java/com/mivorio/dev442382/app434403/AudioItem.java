package com.mivorio.dev442382.app434403;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

// One track of a playlist: a bundled asset under the playlist folder, a remote file or a live stream.
public class AudioItem implements Parcelable
{
	// The tokens of the *_track_types arrays are these names in any case: asset, remote, stream.
	public enum TrackType
	{
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String token) {
			return valueOf(token.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	// Same uri, title, description and type; either argument may be null.
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title)
				&& TextUtils.equals(a.description, b.description) && a.trackType == b.trackType;
	}

	public boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	public boolean isAsset() {
		return this.trackType == TrackType.ASSET;
	}

	public boolean isRemote() {
		return this.trackType != TrackType.ASSET;
	}

	// A remote file can be downloaded; a live stream cannot.
	public boolean isCacheable() {
		return this.trackType == TrackType.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.trackType.name());
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
