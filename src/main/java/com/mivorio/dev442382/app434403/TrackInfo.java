/*
 * Reads a track's artist, album and year once, at construction, from a MediaMetadataRetriever that
 * the caller has already given a data source.
 */
package com.mivorio.dev442382.app434403;

import android.media.MediaMetadataRetriever;

// The tags of a track; each may be null.
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
