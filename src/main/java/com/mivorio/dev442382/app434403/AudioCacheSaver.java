package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map registered under a file name to that file in the app's private files, then
// reports SAVED or ERROR.
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, so it goes to the foreground at once, on the channel
	// that AudioCacheService made.
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
		String outcome = "SAVED";
		try {
			AudioCacheService.getRegisteredCacheMap(fileName).write(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			outcome = "ERROR";
		}
		Intent result = new Intent("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
