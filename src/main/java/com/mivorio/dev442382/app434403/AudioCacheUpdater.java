package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Records a finished download in a cache file that is not the service's current one, then reports
// SAVED, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.KEY");
		String outcome = "SAVED";
		try {
			// A map registered under that name is the file's newer state, and is saved over it
			// later, so the download goes into it too.
			AudioCacheMap map = AudioCacheService.getRegisteredCacheMap(fileName);
			if (map == null)
				map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
			// Pinned and DOWNLOADED, as the service marks a download in its own map.
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
			map.write(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			outcome = "ERROR";
		}
		Intent result = new Intent("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
