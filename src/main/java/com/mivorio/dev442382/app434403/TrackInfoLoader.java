package com.mivorio.dev442382.app434403;

// The cache service's face to the screens, which keep it as their loader; it declares nothing
// that AudioCacheService lacks. StatusListener hears each change of a cache entry.
public interface TrackInfoLoader
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.DownloadStatus status);
	}
}
