/*
 * Fills a TrackInfo on a worker thread from the asset's byte range, then hands it, or null, to the
 * callback on the main thread.
 */
package com.mivorio.dev442382.app434403;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Reads the tags of a track from an asset's file descriptor, and closes it.
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoTask
{
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException from setDataSource or the TrackInfo constructor ends in null,
			// which onPostExecute passes on unchanged.
			return null;
		} finally {
			// Runs on both paths, so the retriever and the descriptor are let go even when null is
			// returned.
			MetadataAsyncTask.release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		this.callback.onTrackInfo(trackInfo);
	}
}
