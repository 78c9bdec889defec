package com.mivorio.dev442382.app434403;

// One entry of an AudioCacheMap, handed out as a copy.
public class CacheItem
{
	public enum DownloadStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public DownloadStatus status = DownloadStatus.NONE;
	// Pinned: the file is downloaded and kept.
	public boolean cached;
	// The file's name inside the cache directory; AudioCacheService.getItemPath gives its path.
	public String fileName;
	int priority;
	String tempPath;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = this.status;
		item.cached = this.cached;
		item.fileName = this.fileName;
		item.priority = this.priority;
		item.tempPath = this.tempPath;
		return item;
	}
}
