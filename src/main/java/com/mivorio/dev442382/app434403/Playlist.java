package com.mivorio.dev442382.app434403;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

// An ordered list of tracks with a cursor (the current index) and its repeat and shuffle modes.
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum SortMode
	{
		MANUAL
	}

	public enum AdvanceReason
	{
		MANUAL
	}

	public String id;
	public String title;
	// Asset folder: the part of the id before its last '/', e.g. "Audio54753" for "Audio54753/playlist_0".
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	// The playing service's state name (AudioService.getPlaylistState), carried over to a reloaded list.
	public String state;
	public String description;
	public String imageUrl;
	public String artist;
	public String album;
	public String author;
	public String link;
	public String artwork;
	public String genre;
	public int currentPosition;
	public int lastPlayedTrack = -1;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	// Expandable (loaded, expanded and saved by the screen's manager) when a track is not a bundled asset.
	public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesArrayId);
		int count = resources.getStringArray(filesArrayId).length;
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	// The model needs no set-up before a sync; kept for the screens that call it.
	public static void ensureInitialized() {
	}

	public int size() {
		return this.items.size();
	}

	// The same logical list (same id), possibly another copy.
	public boolean isSame(Playlist other) {
		return other != null && this.id != null && this.id.equals(other.id);
	}

	public boolean isEqualTo(Object other) {
		return this == other;
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == this.currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (AudioItem.areSame(this.items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < this.items.size(); i++) {
			if (TextUtils.equals(this.items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	// Steps back; from the first track (or none) it wraps to the last only when repeating all tracks.
	public void previous() {
		if (this.currentIndex > 0) {
			this.currentIndex--;
		} else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
			this.currentIndex = this.items.size() - 1;
		} else if (!this.items.isEmpty()) {
			this.currentIndex = 0;
		}
	}

	// Steps forward, or to a random other track when shuffling; past the last track it wraps to the
	// first only when repeating all tracks.
	public void advance(AdvanceReason reason) {
		if (this.shuffleMode == ShuffleMode.SHUFFLE && this.items.size() > 1) {
			this.currentIndex = (this.currentIndex + 1 + new Random().nextInt(this.items.size() - 1)) % this.items.size();
		} else if (this.currentIndex + 1 < this.items.size()) {
			this.currentIndex++;
		} else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
			this.currentIndex = this.items.isEmpty() ? -1 : 0;
		}
	}

	// Builds a playlist: from a screen's four parallel track arrays, or as an empty template.
	public static class PlaylistExpander
	{
		public String name;
		public SortMode sortMode = SortMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String imageUrl;
		public String artist;
		public String album;
		public String author;
		public String link;
		public String artwork;
		public String genre;
		public int currentPosition;
		public int lastPlayedTrack = -1;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String title) {
			this.name = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int trackTypes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(trackTypes));
		}

		// Element i of each array gives track i. A cancel from another thread stops the loop.
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			setState(PlaylistLoader.LoaderState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
			}
			return this;
		}

		// Null once cancelled.
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(this.name, this.title, this.items);
			playlist.repeatMode = this.repeatMode;
			playlist.shuffleMode = this.shuffleMode;
			playlist.description = this.description;
			playlist.imageUrl = this.imageUrl;
			playlist.artist = this.artist;
			playlist.album = this.album;
			playlist.author = this.author;
			playlist.link = this.link;
			playlist.artwork = this.artwork;
			playlist.genre = this.genre;
			playlist.currentPosition = this.currentPosition;
			playlist.lastPlayedTrack = this.lastPlayedTrack;
			setState(PlaylistLoader.LoaderState.DONE);
			return playlist;
		}

		// A cancel from another thread is never overwritten.
		private synchronized void setState(PlaylistLoader.LoaderState state) {
			if (!isCancelled()) {
				this.state = state;
			}
		}

		public synchronized void cancel() {
			this.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return this.state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return this.state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	// Reads or writes a playlist as JSON in the app's private files: save time, id, title, current
	// index, modes and tracks.
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		// Reads the file and its save time. A missing file throws FileNotFoundException.
		public void load(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				this.json = new JSONObject(bytes.toString("UTF-8"));
				this.timestamp = this.json.getLong("savedAt");
			} catch (IOException | JSONException e) {
				setState(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			setState(LoaderState.DONE);
		}

		// The playlist of the file that load() read.
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = this.json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
							AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				Playlist playlist = new Playlist(this.json.getString("id"), this.json.optString("title", null), items);
				playlist.setCurrentIndex(this.json.getInt("currentIndex"));
				playlist.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : this.playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.trackType.name()));
				}
				JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", this.playlist.id)
						.put("title", this.playlist.title).put("currentIndex", this.playlist.currentIndex)
						.put("repeatMode", this.playlist.repeatMode.name()).put("shuffleMode", this.playlist.shuffleMode.name())
						.put("tracks", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				setState(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			setState(LoaderState.DONE);
		}

		// A cancel (the managers set the field) is never overwritten.
		private void setState(LoaderState state) {
			if (!isCancelled()) {
				this.state = state;
			}
		}

		public boolean isFailed() {
			return this.state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}
	}
}
