/*
 * Tests the audio cache under Robolectric in two parts: first whole jobs started from
 * AudioCacheService's own intents, then the rules of FileDownloader's callback, FileFetcher and
 * AudioCacheMap, called directly. setUp starts a loopback HTTP server with four paths and a
 * receiver that records each cache and downloader broadcast, with its prefix stripped, in the
 * order it arrives. Helpers do the system's part: command delivers an action to the cache service,
 * nextStarted takes intents off the started-service queue, and run executes an IntentService
 * synchronously. Local broadcasts arrive through the main looper, so each step idles it before
 * broadcasts are compared.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

// The cache's jobs, run from AudioCacheService's own intents. The test does the system's part: it
// runs each started service on its class, and serves the tracks from loopback.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The prefix of every action and extra key; the receiver strips it, so broadcasts holds names
	 * such as AudioCache.broadcast.DOWNLOADED.
	 */
	static final String P = "com.mivorio.dev442382.app434403.";
	static final String EXTRA = P + "extra.";

	Application app;
	HttpServer server;
	String base;
	/**
	 * Tests clear it before the step whose broadcasts they compare.
	 */
	final List<String> broadcasts = new ArrayList<String>();
	/**
	 * Holds back the slow.mp3 response after its first mebibyte until a test, or tearDown, counts
	 * it down.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	volatile String accept;

	@Before
	public void setUp() throws Exception {
		this.app = RuntimeEnvironment.getApplication();
		// The broadcast manager is a process-wide singleton; each test starts a new process.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Port 0 lets the system choose a free loopback port, which base later reads back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/track.mp3", exchange -> {
			this.accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length of 3000 must match the bytes written for the exchange to
			// complete.
			exchange.sendResponseHeaders(200, 3000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[3000]);
			}
		});
		this.server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// Five bytes of markup under a text/html type, unlike the audio type that the other
			// paths send.
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<p>x</p>".getBytes(), 0, 5);
			}
		});
		this.server.createContext("/big.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// 5 << 20 is 5,242,880 bytes, enough for more than one 2 MiB progress chunk.
			exchange.sendResponseHeaders(200, 5 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[5 << 20]);
			}
		});
		// Sends 1 MiB of 3, then waits for the test to let the rest go.
		this.server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1 << 20]);
				// Flushing pushes the first mebibyte to the client before the handler blocks on
				// the latch.
				out.flush();
				this.release.await();
				out.write(new byte[2 << 20]);
			} catch (Exception e) {
				// the client went away
			}
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"))
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		// With the default category in the filter, broadcasts that carry it match too; an intent
		// with no category matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// onReceive runs from the main looper, so a broadcast reaches the list only when
				// the test idles it.
				AudioCacheTest.this.broadcasts.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Frees any slow.mp3 handler still waiting, so its thread does not stay blocked after the
		// test.
		this.release.countDown();
		this.server.stop(0);
	}

	static AudioCacheService newCacheService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/**
	 * Extras come as name and value pairs, each name prefixed with EXTRA; an odd count throws.
	 */
	static void command(Service service, String action, String... extras) {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		// Always start id 1; idling then delivers whatever broadcasts and posted work the command
		// caused.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the main looper run until the condition holds, while other threads work.
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, before the last assertion fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	// The next started intent for a class; others started meanwhile are passed over.
	Intent nextStarted(Class<?> serviceClass) {
		// Each call consumes the queue, so intents for other classes read on the way are gone for
		// later calls.
		for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName()))
				return intent;
		return null;
	}

	// Runs the next intent started for an IntentService, on this thread, as its worker would.
	<T extends IntentService> T run(Class<T> serviceClass) throws Exception {
		Intent intent = nextStarted(serviceClass);
		T service = Robolectric.buildService(serviceClass, intent).create().get();
		// Reflection reaches the protected onHandleIntent, so the job runs to its end on the test
		// thread.
		Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		idle();
		return service;
	}

	void download(AudioCacheService cache, String uri) throws Exception {
		// The cache service starts FileDownloader instead of fetching itself, so the fetch happens
		// only in run.
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		run(FileDownloader.class);
	}

	// Starts a download of slow.mp3 on the downloader's own worker, and waits until it runs.
	ServiceController<FileDownloader> startSlowDownload(AudioCacheService cache) throws InterruptedException {
		command(cache, "DOWNLOAD", "FROM_URI", this.base + "slow.mp3");
		// Unlike run, startCommand queues the intent on the IntentService's worker thread, which
		// leaves the test thread free while the fetch blocks on the latch.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class));
		downloader.create().startCommand(0, 1);
		idleUntil(() -> cache.getCacheItem(this.base + "slow.mp3").status == CacheItem.DownloadStatus.DOWNLOADING);
		return downloader;
	}

	@Test
	public void downloadFetchesIntoTheCacheAndReportsDownloadingThenDownloaded() throws Exception {
		AudioCacheService cache = newCacheService();
		String uri = this.base + "track.mp3";
		download(cache, uri);
		// Exactly these two broadcasts, in this order.
		assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), this.broadcasts);
		assertTrue(cache.isItemDownloaded(uri));
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getCacheItem(uri).status);
		File file = new File(cache.getItemPath(uri));
		// All 3000 served bytes, in a file that sits directly in the cache directory.
		assertEquals(3000, file.length());
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertEquals("audio/*", this.accept);
	}

	@Test
	public void autoplayIntentIsSentOnceTheFileIsIn() throws Exception {
		AudioCacheService cache = newCacheService();
		String uri = this.base + "track.mp3";
		Intent play = new Intent(P + "audio.action.PLAY").setPackage(this.app.getPackageName());
		Intent request = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(this.app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		// Called directly and without idling, so nothing posted to the main looper has run yet.
		cache.onStartCommand(request, 0, 1);
		Intent fetch = nextStarted(FileDownloader.class);
		// Only the downloader was started, so the play intent has not been sent before the fetch.
		assertNull(shadowOf(this.app).peekNextStartedService());
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, fetch).create().get();
		downloader.onHandleIntent(fetch);
		idle();
		// Once the file is fetched, the pending intent has started the PLAY service intent.
		assertEquals(P + "audio.action.PLAY", shadowOf(this.app).getNextStartedService().getAction());
		assertTrue(new File(cache.getItemPath(uri)).exists());
	}

	@Test
	public void secondDownloadOfTheSameFileReportsAlreadyInCache() throws Exception {
		AudioCacheService cache = newCacheService();
		download(cache, this.base + "track.mp3");
		this.broadcasts.clear();
		command(cache, "DOWNLOAD", "FROM_URI", this.base + "track.mp3");
		assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), this.broadcasts);
		// A cached file is not fetched again: no downloader is started.
		assertNull(nextStarted(FileDownloader.class));
	}

	@Test
	public void aRequestThatEndsAtOnceLeavesNoDownloadNotification() throws Exception {
		AudioCacheService cache = newCacheService();
		download(cache, this.base + "track.mp3");
		command(cache, "DOWNLOAD", "FROM_URI", this.base + "track.mp3");
		// A request that ended at once has left the service out of the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anOverwriteRequestReplacesTheCachedFile() throws Exception {
		AudioCacheService cache = newCacheService();
		String uri = this.base + "track.mp3";
		download(cache, uri);
		// Truncates the cached file to zero bytes, so a length of 3000 afterwards shows that it
		// was fetched again.
		new FileOutputStream(cache.getItemPath(uri)).close();
		cache.download(uri, true, false, null);
		run(FileDownloader.class);
		assertEquals(3000, new File(cache.getItemPath(uri)).length());
	}

	@Test
	public void aDirectoryTargetTakesTheFileNameOfTheAddress() throws Exception {
		File dir = new File(this.app.getFilesDir(), "downloads");
		dir.mkdirs();
		// TO_PATH names a directory, so the file takes the address's last segment, track.mp3.
		Intent fetch = new Intent(this.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", this.base + "track.mp3").putExtra(EXTRA + "TO_PATH", dir.getPath());
		Robolectric.buildService(FileDownloader.class, fetch).create().get().onHandleIntent(fetch);
		assertEquals(3000, new File(dir, "track.mp3").length());
	}

	@Test
	public void refusedMimeTypeOrFailedFetchEndsInError() throws Exception {
		AudioCacheService cache = newCacheService();
		// page.html answers with text/html, and missing.mp3 matches no server context, so the
		// server answers it with 404.
		for (String uri : Arrays.asList(this.base + "page.html", this.base + "missing.mp3")) {
			this.broadcasts.clear();
			download(cache, uri);
			assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR"), this.broadcasts);
			assertEquals(CacheItem.DownloadStatus.ERROR, cache.getCacheItem(uri).status);
			assertFalse(new File(cache.getItemPath(uri)).exists());
		}
	}

	@Test
	public void cancelEndsInCancelledWithNoFileLeft() throws Exception {
		AudioCacheService cache = newCacheService();
		String uri = this.base + "slow.mp3";
		ServiceController<FileDownloader> downloader = startSlowDownload(cache);
		// The cancel reaches the downloader as a new started intent, delivered below with start id
		// 2 while the first fetch still blocks.
		cache.cancelItemDownload(uri);
		downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
		// The system's part: a service that stopped itself is destroyed.
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		this.release.countDown();
		// DOWNLOADING and two CANCELLED broadcasts; the wait lets the released worker finish its
		// fetch first.
		idleUntil(() -> this.broadcasts.size() == 3);
		assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.CANCELLED"), this.broadcasts);
		assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(uri).status);
		assertFalse(new File(cache.getItemPath(uri)).exists());
		// Neither the finished file nor its .tmp file remains.
		assertFalse(new File(cache.getItemTempPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndReportsDeleted() throws Exception {
		AudioCacheService cache = newCacheService();
		String uri = this.base + "track.mp3";
		download(cache, uri);
		this.broadcasts.clear();
		command(cache, "DELETE", "FROM_URI", uri);
		// Deletion finishes on a later turn, so the test waits for DELETED instead of idling once.
		idleUntil(() -> this.broadcasts.contains("AudioCache.broadcast.DELETED"));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertFalse(cache.isItemDownloaded(uri));
		// The entry itself stays, back at READY.
		assertEquals(CacheItem.DownloadStatus.READY, cache.getCacheItem(uri).status);
	}

	@Test
	public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
		ServiceController<AudioCacheService> saving = Robolectric.buildService(AudioCacheService.class).create();
		saving.get().setItemPinned("http://host/a.mp3", true);
		saving.get().setItemStatus("http://host/a.mp3", CacheItem.DownloadStatus.DOWNLOADED);
		command(saving.get(), "SAVE_CACHE", "FILENAME", "saved_cache.dat");
		AudioCacheSaver saver = run(AudioCacheSaver.class);
		// The saver runs in the foreground, with a notification.
		assertNotNull(shadowOf(saver).getLastForegroundNotification());
		assertEquals(Arrays.asList("AudioCache.broadcast.SAVED"), this.broadcasts);
		// The map is written to the app's files directory under the given name.
		assertTrue(this.app.getFileStreamPath("saved_cache.dat").exists());
		// A new process: the service starts again, and nothing is registered.
		saving.destroy();
		AudioCacheService.registerCacheMap("saved_cache.dat", null);
		AudioCacheService loading = newCacheService();
		command(loading, "LOAD_CACHE", "FILENAME", "saved_cache.dat");
		run(AudioCacheLoader.class);
		loading.switchToCache("saved_cache.dat");
		assertTrue(loading.isItemDownloaded("http://host/a.mp3"));
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, loading.getCacheItem("http://host/a.mp3").status);
	}

	@Test
	public void mergingACacheFileKeepsTheEntriesOfBothAndDeletesTheMergedFile() throws Exception {
		ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
		other.get().setItemPinned("http://host/a.mp3", true);
		command(other.get(), "SAVE_CACHE", "FILENAME", "merged_cache.dat");
		run(AudioCacheSaver.class);
		other.destroy();
		AudioCacheService cache = newCacheService();
		cache.setItemStatus("http://host/b.mp3", CacheItem.DownloadStatus.QUEUED);
		this.broadcasts.clear();
		// The merge runs in AudioCacheLoader, which is taken from the started queue below.
		cache.mergeAndDeleteCache("merged_cache.dat");
		run(AudioCacheLoader.class);
		assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), this.broadcasts);
		// a.mp3 reads as downloaded from its pin alone, and b.mp3 keeps its QUEUED status.
		assertTrue(cache.isItemDownloaded("http://host/a.mp3"));
		assertEquals(CacheItem.DownloadStatus.QUEUED, cache.getCacheItem("http://host/b.mp3").status);
		// The merged file is deleted on a later turn, so the test polls until it is gone.
		idleUntil(() -> !this.app.getFileStreamPath("merged_cache.dat").exists());
	}

	@Test
	public void updaterRecordsADownloadInAnotherCacheFile() throws Exception {
		AudioCacheService cache = newCacheService();
		String uri = this.base + "track.mp3";
		cache.switchToCache("first_cache.dat");
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		// The screen moves to another cache file while the download runs.
		cache.switchToCache("second_cache.dat");
		run(FileDownloader.class);
		// The updater writes the finished download into first_cache.dat, and does so in the
		// foreground.
		AudioCacheUpdater updater = run(AudioCacheUpdater.class);
		assertNotNull(shadowOf(updater).getLastForegroundNotification());
		assertTrue(this.broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
		// The current cache, second_cache.dat, gains no entry for the track.
		assertFalse(cache.containsItem(uri));
		AudioCacheMap first = AudioCacheMap.read(this.app, "first_cache.dat");
		assertTrue(first.isDownloaded(uri));
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, first.getStatus(uri));
	}

	// The rules that the jobs rest on.

	@Test
	public void chunkSizeIsFivePercentOfTheTotalOrTwoMebibytes() {
		// DownloadCallback is an inner class, so it needs a FileDownloader instance, built here
		// without any service lifecycle.
		FileDownloader.DownloadCallback callback = new FileDownloader().new DownloadCallback("uri", new Intent());
		callback.setTotalBytes(100 << 20);
		// 5% of 100 MiB is 5 MiB, which is above 2 MiB, so 5 MiB is used.
		assertEquals(5 << 20, callback.getChunkSize());
		callback.setTotalBytes(10 << 20);
		// 5% of 10 MiB is 0.5 MiB, which is under 2 MiB, so 2 MiB is used.
		assertEquals(2 << 20, callback.getChunkSize());
		callback.setTotalBytes(0);
		// An unknown total of 0 also gives 2 MiB.
		assertEquals(2 << 20, callback.getChunkSize());
	}

	@Test
	public void fetchReportsEachChunkAndTheEndOrStopsLeavingNoFile() throws Exception {
		final List<Long> reports = new ArrayList<Long>();
		final long[] total = new long[1];
		final boolean[] stop = new boolean[1];
		FileFetcher.Callback callback = new FileFetcher.Callback() {
			public int getChunkSize() {
				return 2 << 20;
			}

			public boolean onProgress(long progressBytes) {
				reports.add(progressBytes);
				// Returning true asks the fetch to stop.
				return stop[0];
			}

			public void setTotalBytes(long totalBytes) {
				total[0] = totalBytes;
			}
		};
		File file = new File(this.app.getFilesDir(), "big.mp3");
		FileFetcher.fetch(this.base + "big.mp3", file, null, null, callback);
		// The total comes from the 5 MiB Content-Length.
		assertEquals(5 << 20, total[0]);
		// With 2 MiB chunks, 5 MiB gives a report after each 2 MiB or more, and one more at the
		// end: three in all.
		assertEquals(3, reports.size());
		assertTrue(reports.get(0) >= 2 << 20 && reports.get(1) - reports.get(0) >= 2 << 20);
		assertEquals(5 << 20, (long) reports.get(2));
		assertEquals(5 << 20, file.length());
		file.delete();
		reports.clear();
		stop[0] = true;
		// Stopping at the first report leaves neither the target file nor its .tmp file.
		FileFetcher.fetch(this.base + "big.mp3", file, null, null, callback);
		assertEquals(1, reports.size());
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	@Test
	public void cancelIsIgnoredForAnotherUriAnOlderRequestOrAnEmptyUriAndANullUriCancelsAny() throws Exception {
		AudioCacheService cache = newCacheService();
		ServiceController<FileDownloader> downloader = startSlowDownload(cache);
		// Ignored: another address at the current time, the same address at time 1, which is
		// before the download began, and an empty address at time 0.
		String[][] ignored = { { this.base + "track.mp3", "" + System.currentTimeMillis() }, { this.base + "slow.mp3", "1" }, { "", "0" } };
		for (String[] cancel : ignored) {
			downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", cancel[0])
					.putExtra(EXTRA + "TIMESTAMP", Long.parseLong(cancel[1])), 0, 2);
			idle();
			assertFalse(this.broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
		}
		// With no FROM_URI extra the address is null, and with the current time it cancels the
		// running download.
		downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 3);
		idle();
		assertTrue(this.broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(this.base + "slow.mp3").status);
		downloader.destroy();
		this.release.countDown();
		// Waiting for the third broadcast lets the worker end before tearDown stops the server.
		idleUntil(() -> this.broadcasts.size() == 3);
	}

	@Test
	public void onlyIfChangedSavesAfterAnyChangePinsIncluded() throws Exception {
		AudioCacheService cache = newCacheService();
		cache.setItemStatus("http://host/a.mp3", CacheItem.DownloadStatus.QUEUED);
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "changed_cache.dat");
		// The first save has no ONLY_IF_CHANGED extra and runs regardless.
		cache.onStartCommand(save, 0, 1);
		run(AudioCacheSaver.class);
		save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		cache.onStartCommand(save, 0, 2);
		// Nothing has changed since that save, so no saver is started.
		assertNull(nextStarted(AudioCacheSaver.class));
		Thread.sleep(2);
		cache.setItemPinned("http://host/a.mp3", true);
		cache.onStartCommand(save, 0, 3);
		// A pin alone counts as a change, so this request starts a saver.
		assertNotNull(nextStarted(AudioCacheSaver.class));
	}

	@Test
	public void pathsLieInTheDirectoryAndStayWithTheirEntry() {
		// A capacity of 1024 and no delete listener; the map works alone, outside any service.
		AudioCacheMap map = new AudioCacheMap(1024, null);
		String a = map.getPath("http://a/x.mp3");
		String b = map.getPath("http://b/x.mp3");
		assertEquals(map.getDirectory(), new File(a).getParent());
		assertEquals(map.getDirectory(), new File(b).getParent());
		// The same file name under two hosts gets two different paths.
		assertFalse(a.equals(b));
		map.setStatus("http://a/x.mp3", CacheItem.DownloadStatus.QUEUED);
		assertEquals(a, map.getPath("http://a/x.mp3"));
		// The name that an entry holds resolves to the same file, as the screens look it up.
		assertEquals(a, map.getPath(map.getCacheItem("http://a/x.mp3").fileName));
		// The temporary path is the entry's path plus .tmp.
		assertEquals(a + ".tmp", map.createTempPath("http://a/x.mp3"));
	}

	@Test
	public void statusChangesReachTheListenerAndTheDownloadedFlagFollowsThePin() {
		AudioCacheMap map = new AudioCacheMap(1024, null);
		final List<String> heard = new ArrayList<String>();
		map.statusListener = (key, status) -> heard.add(key + " " + status);
		String key = "http://a/x.mp3";
		assertFalse(map.containsItem(key));
		assertEquals(CacheItem.DownloadStatus.NONE, map.getCacheItem(key).status);
		map.setStatus(key, CacheItem.DownloadStatus.QUEUED);
		map.setStatus(key, CacheItem.DownloadStatus.QUEUED);
		map.setPinned(key, true);
		map.setPriority(key, 3, CacheItem.DownloadStatus.DOWNLOADED);
		// The listener hears a repeated status twice, does not hear setPinned, and hears
		// setPriority with the status it sets.
		assertEquals(Arrays.asList(key + " QUEUED", key + " QUEUED", key + " DOWNLOADED"), heard);
		CacheItem before = map.getCacheItem(key);
		map.setStatus(key, CacheItem.DownloadStatus.READY);
		// The item fetched earlier keeps DOWNLOADED, so later changes do not reach an item already
		// handed out.
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, before.status);
		// It reads READY, yet counts as downloaded while pinned; unpinning clears that.
		assertTrue(map.isDownloaded(key));
		map.setPinned(key, false);
		assertFalse(map.isDownloaded(key));
	}

	@Test
	public void mergeKeepsTheEntriesOfBothAndNeverDropsAPin() {
		AudioCacheMap map = new AudioCacheMap(1024, null);
		AudioCacheMap other = new AudioCacheMap(1024, null);
		map.setPinned("http://a/1.mp3", true);
		map.setStatus("http://a/2.mp3", CacheItem.DownloadStatus.QUEUED);
		other.setStatus("http://a/1.mp3", CacheItem.DownloadStatus.NONE);
		other.setStatus("http://a/2.mp3", CacheItem.DownloadStatus.DOWNLOADING);
		other.setStatus("http://a/3.mp3", CacheItem.DownloadStatus.ERROR);
		map.mergeFrom(other);
		// 1.mp3 keeps its pin over other's NONE, 2.mp3 takes DOWNLOADING over QUEUED, and 3.mp3
		// comes in with ERROR.
		assertTrue(map.isDownloaded("http://a/1.mp3"));
		assertEquals(CacheItem.DownloadStatus.DOWNLOADING, map.getStatus("http://a/2.mp3"));
		assertEquals(CacheItem.DownloadStatus.ERROR, map.getStatus("http://a/3.mp3"));
	}

	@Test
	public void overCapacityTheLowestPriorityUnpinnedEntryGoesWithItsFile() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		// A capacity of 3; the listener records each removal it hears, with its third argument.
		AudioCacheMap map = new AudioCacheMap(3, (key, path, complete) -> deleted.add(key + " " + complete));
		map.setPinned("http://a/1.mp3", true);
		map.setPriority("http://a/2.mp3", 1);
		map.setStatus("http://a/3.mp3", CacheItem.DownloadStatus.READY);
		File file = new File(map.getPath("http://a/2.mp3"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// A fourth entry goes over capacity: 3.mp3, with no priority set, leaves before 2.mp3 at
		// priority 1, and 1.mp3 is pinned.
		map.setStatus("http://a/4.mp3", CacheItem.DownloadStatus.QUEUED);
		assertFalse(map.containsItem("http://a/3.mp3"));
		map.setPriority("http://a/2.mp3", 0);
		// Lowered to 0, 2.mp3 is now the lowest unpinned entry, so adding 5.mp3 removes it and its
		// file.
		map.setStatus("http://a/5.mp3", CacheItem.DownloadStatus.NONE);
		assertFalse(map.containsItem("http://a/2.mp3"));
		assertFalse(file.exists());
		// 3.mp3, which had no file, was removed without a call to the listener.
		assertEquals(Arrays.asList("http://a/2.mp3 true"), deleted);
		assertTrue(map.containsItem("http://a/1.mp3") && map.containsItem("http://a/4.mp3") && map.containsItem("http://a/5.mp3"));
	}
}
