/*
 * Reads a track's tags off the main thread and gives the callback a TrackInfo, or null when the
 * source cannot be read.
 */
package com.mivorio.dev442382.app434403;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

// Reads the tags of a track by its Uri.
public class MetadataAsyncTask extends AsyncTask<String, Void, TrackInfo> implements InfoTask
{
	private final TrackInfoCallback callback;

	public MetadataAsyncTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source that cannot be opened throws a RuntimeException, which gives a null result
			// below.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs only after TrackInfo is built, so the retriever is still open while it is read.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		this.callback.onTrackInfo(trackInfo);
	}

	/**
	 * A release failure is only printed, so it never replaces the result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
