/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file and hands slow work to
 * other services by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records downloads meant for another cache
 * file. Four inner receivers hear those services' results over a LocalBroadcastManager, update
 * item status in the current map, and relay them as AudioCache.broadcast.* actions. Running
 * downloads are tracked by a pending-key set and a counter; when the counter reaches zero the map
 * is saved if it changed and the foreground notification is removed. A static registry maps cache
 * file names to maps, and the saver is started with only a name once its map is registered.
 */
package com.mivorio.dev442382.app434403;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {
    /**
     * Capacity passed to every AudioCacheMap this class creates, in the field initializer, in
     * onCreate and in switchCurrentFile.
     */
    static int defaultCacheCapacity() {
        return 1024;
    }

    /**
     * Number of started downloads whose end event has not yet been counted. Each end handler
     * lowers it only for a pending key or a current-file download, and it is clamped so it does
     * not go below zero.
     */
    private int activeDownloadCount;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and every
     * later progress update come from one builder object.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; the PROGRESS handler needs it, so no downloader broadcast may be handled
     * before onCreate runs.
     */
    private NotificationManager notificationManager;

    /**
     * This is called once per download request that is handed to FileDownloader. Every finished,
     * cancelled or failed download that was tracked lowers the count, and the foreground
     * notification is removed only when the count reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        // This id is the one the PROGRESS handler passes to notify, so progress updates replace
        // the foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null until onCreate registers it and set back to null in onDestroy, so each receiver is
     * registered at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static, so it outlives one service instance and is shared by all of them; it stays null
     * until the first registration, and getRegisteredCacheMap treats null as empty.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty names are ignored. A non-null map replaces any map already held under the
     * name, and a null map removes the entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        // Created on first use; before that, every lookup in getRegisteredCacheMap returns null.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cacheMap != null) {
                cacheRegistry.put(fileName, cacheMap);
            } else {
                // ConcurrentHashMap does not accept null values, so a null map unregisters the
                // name instead of being stored.
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is held
     * under the name.
     */
    public static AudioCacheMap getRegisteredCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        return cacheRegistry != null ? cacheRegistry.get(fileName) : null;
    }

    //----------------------------------
    private static void markNotFound(Context context, String fileName) {
        // Marks the name as missing in the private preferences file "AudioCacheService" under
        // "notfound_" plus the name; isMarkedNotFound reads the same key, and no code in this
        // class clears it, so mergeAndDeleteCache skips that name from then on.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                // apply writes to disk in the background, but the value is visible to the next
                // getBoolean on these preferences at once.
                editor.apply();
            }
        }
    }

    //----------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the five FileDownloader actions. Each reads the item key from FROM_URI and
         * ignores empty keys. An event is acted on when it belongs to the current cache file or
         * when its key is in the current map. DOWNLOADED, CANCELLED and ERROR end the download:
         * the key leaves the pending set and the counter drops.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with the file that was current when the
            // download started. Example: started while "a" was current, then the service switched
            // to "b"; the flag is false and the event counts only if its key is also in map "b".
            boolean usingCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivorio.dev442382.app434403.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!usingCurrentCache && !cacheMap.containsItem(key)) {
                    return;
                }

                String path = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.TO_PATH");
                // Marks the item as downloading and records the key as pending; the set ignores a
                // key that download() already added.
                cacheMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADING);

                addPendingDownload(key);

                // Relays the start to local listeners with the same key and target path.
                notifyOfDownloading(key, path);
            }

            if ("com.mivorio.dev442382.app434403.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A finished download that belongs to the current map is pinned and marked
                // downloaded there.
                if (usingCurrentCache || cacheMap.containsItem(key)) {

                    String path = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.TO_PATH");
                    cacheMap.setPinned(key, true);
                    cacheMap.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // send throws CanceledException when the PendingIntent has been
                                // cancelled; it is caught so the pending and counter bookkeeping
                                // below still runs.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // we'll just ignore this exception
                            }
                        }
                    }

                    // Read before the removal below, because removing the key would make
                    // isDownloadPending false.
                    boolean wasPending = usingCurrentCache || isDownloadPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped when empty; isDownloadPending and
                            // addPendingDownload both accept null.
                            pendingDownloads = null;
                        }
                    }
                    notifyDownloaded(key, path);
                    if (wasPending) {
                        // The decrement undoes the increment made in showForegroundNotification.
                        // Example: two downloads started, count 2; the first finish leaves 1 and
                        // the notification stays; the second leaves 0, which saves and stops
                        // foreground.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Runs before stopForeground; saveIfChanged starts AudioCacheSaver
                            // only when a change is newer than the last save and a current file
                            // name is set.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download started under another cache file, AudioCacheUpdater is asked,
                // through SET_DOWNLOADED, to act on that file. Both this block and the one above
                // run when the key is also in the current map.
                if (!usingCurrentCache) {
                    String path = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.TO_PATH");
                    String otherFileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.AUDIO_CACHE_FILENAME");
                    if (otherFileName != null && otherFileName.length() > 0 && path != null && path.length() > 0 && key != null && key.length() > 0) {
                        Intent i = new Intent(
                                "com.mivorio.dev442382.app434403.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All extras of the downloader broadcast are copied first, so AUTOPLAY and
                        // AUTOPLAY_INTENT reach the updater as well; the puts that follow
                        // overwrite keys of the same name. AUTOPLAY is cleared for a key in the
                        // current map, whose autoplay intent the block above has already sent.
                        i.putExtras(intent.getExtras());
                        i.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false) && !cacheMap.containsItem(key));
                        i.putExtra("com.mivorio.dev442382.app434403.extra.AUDIO_CACHE_FILENAME", otherFileName);
                        i.putExtra("com.mivorio.dev442382.app434403.extra.KEY", key);
                        i.putExtra("com.mivorio.dev442382.app434403.extra.PATH", path);
                        // ContextCompat calls startForegroundService on Android O and later and
                        // startService before that; on O and later the started service must call
                        // startForeground soon after.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }

            // Shows the target file's name and the byte counts on the download notification.
            // Example: TO_PATH "/x/cache/song.mp3" gives "song.mp3". A path with no '/' is
            // searched for '\\', a path with neither is shown whole, and a null path shows "".
            if ("com.mivorio.dev442382.app434403.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!usingCurrentCache && !cacheMap.containsItem(key)) {
                    return;
                }

                long current = intent.getLongExtra("com.mivorio.dev442382.app434403.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev442382.app434403.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    int idx = path.lastIndexOf('/');
                    if (idx < 0) {
                        idx = path.lastIndexOf('\\');
                    }
                    fileName = idx >= 0 ? path.substring(idx + 1) : path;
                }

                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) current, false);
                Notification notification = builder.build();

                // Same id as the foreground notification, so this replaces its text and bar.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }

            // Marks the item cancelled. A pending or current-file download also ends here: pending
            // removal, counter decrement, and save plus stopForeground at zero. No local broadcast
            // is sent from this branch.
            if ("com.mivorio.dev442382.app434403.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!usingCurrentCache && !cacheMap.containsItem(key)) {
                    return;
                }

                cacheMap.setStatus(key, CacheItem.DownloadStatus.CANCELLED);

                if (usingCurrentCache || isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Marks the item as failed and sends AudioCache.broadcast.ERROR, with the downloader's
            // message when it has one and an empty FILE extra otherwise, then does the same
            // end-of-download bookkeeping as CANCELLED.
            if ("com.mivorio.dev442382.app434403.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!usingCurrentCache && !cacheMap.containsItem(key)) {
                    return;
                }

                cacheMap.setStatus(key, CacheItem.DownloadStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    notifyError(errorMessage);
                } else {
                    notifyError();
                }

                if (usingCurrentCache || isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void notifyOfDownloading(String key, String path) {
        // notify interested parties that a download has started
        Intent intent = new Intent();
        // Relays a started download to local listeners, with the same FROM_URI and TO_PATH extras
        // the downloader used.
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    //----------------------------------
    final void notifyDownloaded(String key, String path) {
        // notify interested parties that there is a new audio cache entry
        Intent intent = new Intent();
        // Sent by the downloader receiver for the current map and by the updater receiver for
        // downloads forwarded to another cache file.
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none is running. startSaver will not start a second
     * save of this name, and saver results for any other name are ignored.
     */
    private String savingFileName;

    /**
     * Handles AudioCacheSaver's SAVED, CANCELLED and ERROR results for the save in flight. Each
     * clears savingFileName and then loads queuedFileName when one is set. Only SAVED moves
     * lastSaveTime, so after a cancelled or failed save hasChangedSinceSave stays true and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String cacheFileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                // A null or different name belongs to an earlier or unrelated save and is ignored,
                // so it cannot clear the save now in flight.
                if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
                    return;
                }

                // lastSaveTime takes the time the save started, so a change made while it ran
                // still counts for hasChangedSinceSave.
                lastSaveTime = saveStartTime;

                // notify interested parties that the cache has been saved
                Intent i = new Intent();
                i.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", cacheFileName);
                localBroadcaster.sendBroadcast(i);

                // Cleared after the broadcast, so startSaver may save this name again.
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    // loadCache already clears queuedFileName when it matches the name it loads;
                    // the assignment after it clears it in every case.
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }

                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
                    return;
                }

                // No lastSaveTime update here, so the changes still count as unsaved.
                notifyCancelled(cacheFileName);
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }

                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
                    return;
                }

                // Sends an ERROR broadcast with an empty FILE extra; the file name is not
                // included.
                notifyError();
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in flight, or "" when none is running. loadCache skips a second
     * request for this name, and loader CANCELLED, ERROR and FILE_NOT_FOUND results act only when
     * their name matches.
     */
    private String loadingFileName;

    //----------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. LOADED has two modes, chosen by MERGE_AND_DELETE: a
         * plain load makes the loaded map current, while a merge load folds the current map into
         * the loaded one, keeps that map as current, and deletes the other file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // Of the intents built in this class, only mergeAndDeleteCache sets this flag.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.MERGE_AND_DELETE", false);

                if (!merge) {
                    // A plain load for a name that is no longer current is dropped. Example: "a"
                    // is loading and the service switches to "b"; LOADED "a" then changes nothing.
                    if (!fileName.equals(currentFileName)) {
                        return;
                    }

                    // With mergeCurrent true, if the loader registered a different map under this
                    // name, the map in use is merged into it through mergeFrom before being
                    // replaced.
                    switchCurrentFile(fileName, true);

                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // Counts the loaded map as a change, so the next saveIfChanged writes it
                    // unless a save that started later has since finished.
                    lastChangeTime = System.currentTimeMillis();

                    // notify interested parties that the cache has been loaded
                    notifyLoaded(fileName);

                    // Cleared only here on success, so loadCache may load this name again.
                    loadingFileName = "";
                    return;
                }

                // if merge == true

                if (fileName.equals(currentFileName)) {
                    // Merging the current file into itself is skipped.
                    return;
                }

                // The loaded map of the other file is fetched by name from the registry; with none
                // registered the result is dropped.
                AudioCacheMap sourceCache = AudioCacheService.getRegisteredCacheMap(fileName);
                if (sourceCache == null) {
                    return;
                }

                // Listeners are attached before the map becomes current, so its status changes and
                // deletions reach this service.
                sourceCache.deleteListener = mapDeleteListener;
                sourceCache.statusListener = serviceStatusListener;

                // The current map's entries are merged into the loaded map, which then becomes
                // current and is registered under the current name. For a moment the same map is
                // held under both names; the removal below drops the other name.
                if (sourceCache != cacheMap && cacheMap != null) {
                    sourceCache.mergeFrom(cacheMap);
                }

                cacheMap = sourceCache;
                AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the merged file, when present, is deleted in the background.
                File f = getFileStreamPath(fileName);
                String filePath = f.getAbsolutePath();
                if (f.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            // the result of deleting the merged file is not used
                        }
                    });
                    fileDeleteTask.execute(filePath);
                }

                // The merged name is marked missing so mergeAndDeleteCache will not request it
                // again.
                markNotFound(AudioCacheService.this, fileName);
                if (cacheRegistry != null) {
                    cacheRegistry.remove(fileName);
                }

                // The merged map counts as changed so the next saveIfChanged writes it under the
                // current name.
                lastChangeTime = System.currentTimeMillis();

                // notify interested parties that the cache has been loaded
                notifyLoaded(fileName);

                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                // Only a cancel for the plain load in flight is reported; merge loads never set
                // loadingFileName.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                notifyCancelled(fileName);
                loadingFileName = "";
                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.MERGE_AND_DELETE", false);

                // A missing merge file is marked so it is not requested again; a missing file for
                // the plain load in flight is reported as an error and its name cleared.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                    return;
                }

                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.MERGE_AND_DELETE", false);
                // Merge load errors are dropped and not marked missing, so a later
                // mergeAndDeleteCache may retry that file.
                if (merge) {
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                notifyError();
                loadingFileName = "";
            }
        }
    }

    //----------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for SET_DOWNLOADED requests forwarded by the
         * downloader receiver. A pending key gets the same end-of-download bookkeeping as a
         * finished download; only SAVED also sends AudioCache.broadcast.DOWNLOADED.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.PATH");


                // Pairs with the AUTOPLAY extra cleared in the forwarded intent, so for a key in
                // the current map the autoplay intent is not also sent from here.
                if (intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // we'll just ignore this exception
                        }
                    }
                }

                // The DOWNLOADED broadcast goes out in both branches; only a pending key touches
                // the set and the counter.
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    notifyDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    notifyDownloaded(key, path);
                }

                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Only the pending set and the counter change; no local broadcast is sent for an
                // updater cancel.
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }
            if ("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // As with cancel, an updater error only ends the pending download; no ERROR
                // broadcast is sent.
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Writes the current map under the given name; startSaver does nothing for a null or empty
     * name or while cacheMap is null.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for the name with a plain service start. A request for the name
     * already loading is skipped. The result arrives at AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
        // Recorded before the service starts, so the loader's results can be matched against it.
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Like the other item setters and getters below, this does nothing, or returns a default,
     * while cacheMap is null, as it is after onDestroy.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    public final void setItemPriority(String itemKey, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(itemKey, priority);
        }
    }

    public final void setItemPriorityAndStatus(String itemKey, int priority, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            // The three-argument setPriority also sets the item's status.
            cacheMap.setPriority(itemKey, priority, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Start time of the last save that finished. Example: a save starts at 1000, a status change
     * lands at 1005, and SAVED then sets this to 1000; since 1005 > 1000, hasChangedSinceSave
     * stays true.
     */
    private long lastSaveTime;
    /**
     * Set by every status change in the current map and by each load or merge.
     */
    private long lastChangeTime;
    /**
     * Time startSaver launched the save now in flight; SAVED copies it into lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Builds the shared builder on first use. Channel id "audio_cache" is the channel onCreate
     * creates on Android O and later. Settings made on the builder persist between builds;
     * download() resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Requires a non-empty name and a map, and skips a save of the name already in flight. The map
     * is registered under the name before the saver starts, because the intent carries only the
     * name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (fileName.equals(savingFileName)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service on Android O and later, so it may run while the app
            // is in the background.
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Plain download: an existing cached file is kept and nothing plays afterwards.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached copy already exists on disk, or
     * when a download was started; returns false with no map, an empty uri, or no connection. The
     * pending check comes first so a repeated request does not raise the counter twice.
     */
    public final boolean download(String fromUri, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent) {

        if (isDownloadPending(fromUri)) {
            return true;
        }

        // Clears the text a previous progress update left on the shared builder before the
        // notification is built.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // An item the map lists as downloaded is reused only if its file still exists. It is then
        // marked READY and ALREADY_IN_CACHE is sent; a missing file falls through to a new
        // download.
        if (!overwriteExisting && cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                notifyAlreadyInCache(fromUri, path);
                return true;
            }
        }

        if (!ConnectionState.isConnected()) {
            return false;
        }

        // Foreground and the counter increment come after every early return, so each increment
        // belongs to a download that is actually started below.
        showForegroundNotification(notification);

        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);

        // download the file
        String cacheDirectory = cacheMap.getDirectory();
        File dir = new File(cacheDirectory);
        // mkdirs returns false when the directory already exists; that result is not checked.
        dir.mkdirs();

        // The temp path is recorded in the map, while TO_PATH carries the item's final path.
        String tempPath = cacheMap.createTempPath(fromUri);
        cacheMap.setTempPath(fromUri, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.mivorio.dev442382.app434403.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", autoPlay);
        // Receivers compare this name with currentFileName to tell whether the cache was switched
        // during the download.
        intent.putExtra("com.mivorio.dev442382.app434403.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.mivorio.dev442382.app434403.extra.OVERWRITE", overwriteExisting);
        ArrayList<String> unacceptedMimeTypes = new ArrayList<String>();
        unacceptedMimeTypes.add("text/html");
        // Tells the downloader that text/html responses are not acceptable for an audio item.
        intent.putStringArrayListExtra("com.mivorio.dev442382.app434403.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeTypes);
        startService(intent);
        // Marks the key pending so a repeated download() call returns true at once.
        addPendingDownload(fromUri);
        return true;
    }

    public final boolean containsItem(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.containsItem(itemKey);
        }
        return false;
    }

    public final boolean isItemDownloaded(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(itemKey);
        }
        return false;
    }

    public final String getItemPath(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.getPath(itemKey);
        }
        return "";
    }

    public final String getItemTempPath(String itemKey) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(itemKey);
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        // With no map, an empty CacheItem is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Returns false with no map, an empty key, no connection, or an item not marked downloaded.
     * Otherwise it returns true at once, even though an existing file is deleted in the
     * background. The item is unpinned and reset to READY once the delete succeeds; if it fails,
     * an error broadcast is sent.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap == null) {
            return false;
        }

        if (key == null || key.length() <= 0) {
            return false;
        }

        if (!ConnectionState.isConnected()) {
            return false;
        }

        if (!cacheMap.isDownloaded(key)) {
            return false;
        }

        final String path = cacheMap.getPath(key);

        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean success) {
                        if (success) {
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheItem.DownloadStatus.READY);

                            notifyDeleted(key, path);
                        } else {
                            notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleteTask.execute(path);
            } else {
                cacheMap.setPinned(key, false);
                cacheMap.setStatus(key, CacheItem.DownloadStatus.READY);
            }
        }
        return true;
    }

    /**
     * Asks AudioCacheLoader to load the named file with MERGE_AND_DELETE; the merge itself happens
     * in AudioCacheLoaderReceiver. Names marked missing and the current name are skipped.
     * loadingFileName is not set, so the receiver ignores a cancel for this load.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (isMarkedNotFound(this, fileName)) {
            return;
        }

        if (fileName.equals(currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.MERGE_AND_DELETE", true);
        startService(intent);
        return;
    }

    //-------------------------------
    private static boolean isMarkedNotFound(Context context, String fileName) {
        // False for a null or empty name and for any name without the "notfound_" flag.
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        boolean result = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.getBoolean("notfound_" + fileName, false);
        }
        return result;
    }

    /**
     * An empty name or the current name changes nothing. With no map in use, the switch goes
     * straight to the named file without merging.
     */
    public final void switchToCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }

            // A named current cache is saved before the switch. An unnamed one takes the new name
            // with mergeCurrent true, so its entries can be merged into a map already registered
            // under that name.
            if (currentFileName != null && currentFileName.length() > 0) {
                saveCurrentCache();
            } else {
                switchCurrentFile(fileName, true);
                return;
            }
        }

        // Reached after saving a named current cache, or when no map is in use; nothing is merged.
        switchCurrentFile(fileName, false);
    }

    private void saveCurrentCache () {
        // Registers the map under the current name before saving; startSaver registers it again
        // under the same name.
        AudioCacheService.registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Reuses a map already registered under the name, attaching this service's listeners and, when
     * mergeCurrent is set, merging the current map into it. With none registered, a new empty map
     * is created, registered and loaded from the file; its LOADED result calls back here with
     * mergeCurrent true.
     */
    private void switchCurrentFile(String fileName, boolean mergeCurrent) {
        AudioCacheMap sourceCache = AudioCacheService.getRegisteredCacheMap(fileName);
        if (sourceCache == null) {
            // Listeners are attached before registration, so changes made through the registry
            // also reach this service.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), mapDeleteListener);
            cacheMap.statusListener = serviceStatusListener;
            AudioCacheService.registerCacheMap(fileName, cacheMap);

            loadCache(fileName);
        } else {
            sourceCache.deleteListener = mapDeleteListener;
            sourceCache.statusListener = serviceStatusListener;
            if (mergeCurrent && cacheMap != null && sourceCache != cacheMap) {
                sourceCache.mergeFrom(cacheMap);
            }
            cacheMap = sourceCache;
        }

        // Set in both branches, after loadCache, which does not read it.
        currentFileName = fileName;
    }

    //-------------------------------
    final void notifyErrorMessage(String key, String errorMessage) {
        // notify interested parties that an error occurred
        Intent intent = new Intent();
        // Carries the message in ERROR_MESSAGE and the item key in FILE, under the same ERROR
        // action that notifyError sends.
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    //-------------------------------
    private String currentFileName = "";
    /**
     * "" means no load is queued. The saver receiver loads a queued name after any save result,
     * and loadCache and a plain LOADED clear it once that name is loaded.
     */
    private String queuedFileName = "";
    private void notifyError(String errorMessage) {
        // the message is sent in the file extra
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILE", errorMessage);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * AudioCacheMap reports a file removal through this listener: a complete removal sends
     * DELETED, and an incomplete one sends an ERROR with the path in its message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean complete) {
            if (complete) {
                notifyDeleted(key, path);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    //-------------------------------
    private TrackInfoLoader.StatusListener serviceStatusListener = new TrackInfoLoader.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev442382.app434403.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev442382.app434403.extra.FILE", key);
            localBroadcaster.sendBroadcast(i);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    final void notifyLoaded(String fileName) {
        // notify interested parties that the cache has been loaded
        Intent intent = new Intent();
        // Also sent after a merge, with the merged file's name.
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path) {
        // notify interested parties that a file has been deleted
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        // Sent when download() finds the item's file already on disk, instead of starting a new
        // download.
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void notifyError() {
        // notify interested parties that an error occurred
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra, so listeners get no file name or message with this error.
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * True only when a change is newer than the last finished save. Both start at 0, so a fresh
     * service has nothing to save until something changes.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName; with an empty current name or no map,
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long timestamp = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    final void notifyCancelled(String fileName) {
        // notify interested parties that a cache operation was cancelled
        Intent intent = new Intent();
        // Reports a cancelled save or plain load; the FILENAME extra tells which file it was.
        intent.setAction("com.mivorio.dev442382.app434403.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    //-------------------------------
    private Set<String> pendingDownloads;

    // recordkeeping
    final boolean isDownloadPending(String key) {
        // A null set, a null key or an unknown key all count as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is created on first use; an ArraySet keeps one copy of a key added twice.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    //-------------------------------
    private TrackInfoLoader.StatusListener statusListener;

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The status is not changed here; the
     * downloader's CANCELLED broadcast later marks the item and ends the pending download.
     */
    public final void cancelItemDownload(final String key) {
        if (cacheMap == null) {
            return;
        }

        if (key == null || key.length() <= 0) {
            return;
        }

        CacheItem.DownloadStatus status = cacheMap.getStatus(key);
        if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
            Intent fileDownloaderIntent = new Intent("com.mivorio.dev442382.app434403.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            fileDownloaderIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", key);
            fileDownloaderIntent.putExtra("com.mivorio.dev442382.app434403.extra.TIMESTAMP", System.currentTimeMillis());
            fileDownloaderIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(fileDownloaderIntent);
        }
    }

    /**
     * Sets up the broadcaster, the notification channel and the map, then registers the four
     * receivers with LocalBroadcastManager, each under its own actions and the default category.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O; older versions need no channel for the
        // builder's id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY one with a fresh map, so the service starts with a
        // usable map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), mapDeleteListener);
        }

        // Attached in every case, so the initial map's status changes stamp lastChangeTime and are
        // broadcast.
        cacheMap.statusListener = serviceStatusListener;

        IntentFilter filter;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev442382.app434403.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev442382.app434403.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Reset when the receiver is registered, so no save starts out marked in flight.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Reset the same way for loads.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev442382.app434403.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes Android call onRebind, not onBind, when a client binds again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Set in onCreate; every notify method sends through it, so none may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * no name is given. The results of DOWNLOAD and DELETE are not returned to the caller.
     * START_NOT_STICKY means the system does not recreate the service after killing it, except to
     * deliver pending start intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev442382.app434403.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev442382.app434403.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed. Example:
            // lastChangeTime 500 and lastSaveTime 800 means no save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev442382.app434403.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev442382.app434403.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT");
            boolean result = download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev442382.app434403.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.FROM_URI");
            boolean result = deleteItem(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result can touch the map as it is torn down.
     * saveIfChanged runs while cacheMap still exists, because startSaver needs it.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on the public item methods do nothing or return defaults.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Field initializers run in textual order, so mapDeleteListener, declared above, is already
     * set when this map is created; declaring this field before it would pass null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), mapDeleteListener);


}
