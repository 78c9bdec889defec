package com.mivorio.dev442382.app434403;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

// What the cache may do now: reach the network, keep files, download queued tracks.
public class ConnectionState
{
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	// The cache directory exists or can be made.
	public static boolean isCacheAvailable() {
		File directory = new File(AudioCacheMap.EMPTY.getDirectory());
		return directory.isDirectory() || directory.mkdirs();
	}

	public static boolean canDownload() {
		return isConnected() && isCacheAvailable();
	}

	// No caller hands these helpers or the cache maps a Context, so they take the application's
	// from the process.
	static Context context() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
