/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the caller's extras back. onHandleIntent reads the request
 * extras, and downloadFile resolves the target, holds a Wi-Fi lock and hands a DownloadCallback to
 * FileFetcher.fetch. The result becomes a DOWNLOADED, ERROR or CANCELLED broadcast. Cancel
 * requests are handled in onStartCommand, outside the worker, and set both the service's cancelled
 * flag and the current callback's flag. The volatile fields hold the running download's source and
 * timestamp so a cancel can be matched against it.
 */
package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	DownloadCallback progressListener;

	/**
	 * Passed to FileFetcher.fetch for one download; each onProgress call broadcasts progress
	 * unless cancelled and returns the cancel flag.
	 */
	final class DownloadCallback implements FileFetcher.Callback {
		boolean cancelled;
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;

		DownloadCallback(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// At least 2 MiB, or 5% of the total when that is larger: a 100 MiB total gives 5 MiB,
			// while 10 MiB gives 0.5 MiB and so 2 MiB (2097152 bytes); an unset total of 0 also
			// yields 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1048576);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			// Hands the cancel flag back to the fetcher, which gets true once onStartCommand or
			// onDestroy has set it.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the local file, or null when an argument is null or the fetch throws IOException,
	 * after an ERROR broadcast. With overwrite off, an existing target is returned without
	 * fetching and without a DOWNLOADING broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File file = new File(toPath);
		if (file.isDirectory()) {
			// When the target is a directory, the file name is guessed from the source address.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		if (!overwrite && file.exists())
			return file;
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees the lock whatever
				// the number of acquires.
				wifiLock.setReferenceCounted(false);
				try {
					// A device that rejects the lock only logs the error, and the download goes on
					// without it.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			// The resolved absolute path, including any guessed file name, is the path the
			// broadcasts report.
			toPath = file.getAbsolutePath();
			broadcastDownloading(fromUri, toPath, originalIntent);
			// Kept in a field so onStartCommand and onDestroy can flag it while the fetch runs; it
			// gets its own copy of the intent.
			progressListener = new DownloadCallback(fromUri, new Intent(originalIntent));
			FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
		} finally {
			// isHeld guards the release for the case where acquire failed.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; onCreate runs before onStartCommand and onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a fetch that is still running so its next progress callback reports cancellation.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stored in volatile fields so a cancel request handled on the main thread can compare
		// against this download.
		fromUri = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev442382.app434403.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev442382.app434403.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the success branch so a download cancelled mid-way, even one that
		// returned a file, reports CANCELLED instead of DOWNLOADED.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}
		// A null result here has already produced an ERROR broadcast inside downloadFile.
		if (localFile != null) {
			broadcastDownloaded(fromUri, localFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still inside
		// downloadFile.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev442382.app434403.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev442382.app434403.extra.TIMESTAMP", 0);
				// A cancel request older than the running download is ignored
				boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running and an empty one cancels nothing;
				// otherwise the URI must match and the timestamp test must pass. For example, a
				// running timestamp of 500 ignores a cancel stamped 400 but accepts 600, and 0 on
				// either side skips the test.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					sendCancelledBroadcast(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// The intent is still passed on, so cancel intents are also queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each broadcast copies the caller's extras first, then writes its own keys over them, so
	 * receivers can match replies to requests; LocalBroadcastManager keeps them inside the app
	 * process.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev442382.app434403.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev442382.app434403.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
}
