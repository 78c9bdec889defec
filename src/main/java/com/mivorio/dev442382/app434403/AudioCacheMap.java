package com.mivorio.dev442382.app434403;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// The index of one cache file: each track's Uri maps to its CacheItem, and each entry's file lies
// in the cache directory. The service, the screens' sync tasks and the saver use it from different
// threads, so every access holds the map's lock.
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String key, String path, boolean complete);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile TrackInfoLoader.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final int capacity;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean containsItem(String key) {
		return this.items.containsKey(key);
	}

	public void setStatus(String key, CacheItem.DownloadStatus status) {
		change(key, null, null, status);
	}

	public CacheItem.DownloadStatus getStatus(String key) {
		return getCacheItem(key).status;
	}

	public void setPinned(String key, boolean pinned) {
		change(key, pinned, null, null);
	}

	public void setPriority(String key, int priority) {
		change(key, null, priority, null);
	}

	public void setPriority(String key, int priority, CacheItem.DownloadStatus status) {
		change(key, null, priority, status);
	}

	// Follows the pin: a finished download is pinned, and a deleted one unpinned.
	public boolean isDownloaded(String key) {
		return getCacheItem(key).cached;
	}

	// A key gives its entry's file, or the file that its entry would get. A bare file name, as
	// CacheItem.fileName holds it, is a file in the directory.
	public String getPath(String key) {
		String name;
		synchronized (this) {
			CacheItem item = this.items.get(key);
			name = item != null ? item.fileName : key.indexOf('/') < 0 ? key : fileNameFor(key);
		}
		return new File(getDirectory(), name).getPath();
	}

	// Where FileFetcher keeps the part fetched so far.
	public String createTempPath(String key) {
		return getPath(key) + ".tmp";
	}

	public synchronized void setTempPath(String key, String path) {
		entry(key).tempPath = path;
	}

	public String getTempPath(String key) {
		return getCacheItem(key).tempPath;
	}

	public String getDirectory() {
		return new File(ConnectionState.context().getFilesDir(), "audio").getPath();
	}

	// A copy, which later changes to the map leave as it is.
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	// Adds the other map's entries. Where both hold a key, the other's entry wins unless only this
	// one is pinned, so a download is not forgotten.
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				others.put(entry.getKey(), entry.getValue().copy());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = this.items.get(entry.getKey());
				if (mine == null || !mine.cached || entry.getValue().cached)
					this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	// Every change reaches the listener, pins and priorities too: it is how the service learns
	// that the map needs saving.
	private void change(String key, Boolean pinned, Integer priority, CacheItem.DownloadStatus status) {
		boolean changed;
		CacheItem.DownloadStatus now;
		synchronized (this) {
			CacheItem item = entry(key);
			changed = pinned != null && item.cached != pinned || priority != null && item.priority != priority
					|| status != null && item.status != status;
			if (pinned != null)
				item.cached = pinned;
			if (priority != null)
				item.priority = priority;
			if (status != null)
				item.status = status;
			now = item.status;
		}
		TrackInfoLoader.StatusListener listener = this.statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, now);
	}

	private CacheItem entry(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileNameFor(key);
			this.items.put(key, item);
			if (this.items.size() > this.capacity)
				evictFor(key);
		}
		return item;
	}

	// Over capacity, the unpinned entry of lowest priority goes, the oldest among equals; pinned
	// entries and running downloads stay. A file that it left is deleted and reported.
	private void evictFor(String newKey) {
		String victim = null;
		int lowest = Integer.MAX_VALUE;
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			if (!item.cached && item.status != CacheItem.DownloadStatus.QUEUED && item.status != CacheItem.DownloadStatus.DOWNLOADING
					&& item.priority < lowest && !entry.getKey().equals(newKey)) {
				victim = entry.getKey();
				lowest = item.priority;
			}
		}
		if (victim == null)
			return;
		File file = new File(getPath(victim));
		this.items.remove(victim);
		DeleteListener listener = this.deleteListener;
		if (file.exists()) {
			boolean deleted = file.delete();
			if (listener != null)
				listener.onDelete(victim, file.getPath(), deleted);
		}
	}

	// The same Uri always gives the same name; the hash keeps apart Uris that end alike.
	private static String fileNameFor(String key) {
		return String.format(Locale.US, "%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
	}

	// The map file, in the app's private files: one JSON object keyed by track Uri.
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.status = CacheItem.DownloadStatus.valueOf(entry.getString("status"));
				item.cached = entry.getBoolean("cached");
				item.fileName = entry.getString("fileName");
				item.priority = entry.getInt("priority");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(fileName + ": " + e.getMessage());
		} finally {
			in.close();
		}
		return map;
	}

	void write(Context context, String fileName) throws IOException {
		JSONObject json = new JSONObject();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("cached", item.cached)
							.put("fileName", item.fileName).put("priority", item.priority));
				}
			}
		} catch (JSONException e) {
			throw new IOException(fileName + ": " + e.getMessage());
		}
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
