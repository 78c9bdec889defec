package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Reads a cache map file from the app's private files into a new map and registers it under the
// file's name, then reports LOADED, FILE_NOT_FOUND or ERROR.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
		String outcome = "LOADED";
		if (!getFileStreamPath(fileName).exists()) {
			outcome = "FILE_NOT_FOUND";
		} else {
			try {
				// Registered before LOADED goes out: the service takes the map from the registry.
				AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
			} catch (IOException e) {
				e.printStackTrace();
				outcome = "ERROR";
			}
		}
		Intent result = new Intent("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
		result.putExtra("com.mivorio.dev442382.app434403.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
