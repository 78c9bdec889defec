/*
 * Runs playlist loading, expanding and saving as background jobs on an IntentService worker
 * thread, chosen by the intent action. Each job records its progress as a PlaylistStatus, both in
 * a field and in private SharedPreferences, so the static helpers such as getStatus can query it
 * from any component. Results go out as local broadcasts. A loaded or expanded playlist also
 * becomes the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent takes effect in onStartCommand, before
 * it is queued, by flagging and cancelling the running loader or expander.
 */
package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev442382.app434403.PlaylistStatus.*;

public class Audio54760_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors; it is set by a successful load or
     * expand or by setCurrentPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander are written on the worker thread and read from the main-thread
     * callbacks onStartCommand and onDestroy; volatile makes the latest reference visible there so
     * work in progress can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio54760_PlaylistManager() {
        super(Audio54760_PlaylistManager.class.getSimpleName());
    }

    /**
     * MAX_AGE is set to 0 here, which turns off the staleness check in loadPlaylist; the one-day
     * default in onHandleIntent applies only to intents sent without that extra.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        final Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Audio54760_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither cancels nor fails and the file is fresh
     * enough; every other path returns null and leaves the reason in status. Age is the time taken
     * before loading minus loader.timestamp: with a maxAge of one day (86,400,000 ms) and a
     * two-day-old timestamp, the age of 172,800,000 ms exceeds it, giving STALE without reading
     * the file. A negative age also counts as stale, and a maxAge of zero or less skips the check.
     */
    private Playlist loadPlaylist(
            final String fileName,
            final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader that has not failed sets no status here; onHandleIntent
                // detects it through loader.isCancelled.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before currentPlaylist is replaced, which happens
                        // afterwards in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status from the preferences file named by the action prefix without its
     * trailing dot, the same file saveStatusPreference writes. It returns UNKNOWN when nothing is
     * stored. valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().replaceAll("\\.$", ""),
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }



    /**
     * Actions and broadcasts use this prefix, while extra keys use a different literal prefix
     * without Audio54760, so receivers must match both forms.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.";
    }




    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name goes straight to ERROR_SAVING with an error
     * broadcast. A successful save returns early after SAVED and PLAYLIST_SAVED, so only failures,
     * including an IOException, reach the tail.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status is kept in the field and persisted with commit, which writes synchronously, so
     * getStatus called from another component sees it once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    /**
     * Uses broadcastManager, which onCreate assigns, as every broadcast in this class does.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(
            final String key,
            final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().replaceAll("\\.$", ""),
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status as the reason. The file name and playlist id are added only when
     * non-null, so EXPAND errors carry just the id and an empty LOAD name carries neither.
     */
    private void broadcastError(
            final String fileName,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            intent.putExtra(
                    "com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.mivorio.dev442382.app434403.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can call them without reaching the service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled unless the status is SAVING, so a save in progress is not marked
     * cancelled; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread one intent at a time, so LOAD, EXPAND and SAVE jobs never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the name is checked, so isLoadingOrExpanding reports
                // true for the whole job.
                setStatus(LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Cancellation is checked after loading, so a CANCEL that arrives before or
                    // during the load wins over any result and gives CANCELLED_LOADING even if a
                    // playlist was read. A cancelled expander left from an earlier EXPAND job also
                    // counts.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev442382.app434403.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached with the status that loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING. A loader that returned no playlist without failing or
                        // cancelling leaves it at LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expands currentPlaylist by adding tracks from four parallel string-array
                // resources whose ids come in extras. Each id defaults to 0, so callers must
                // supply all four, because Resources.getStringArray throws NotFoundException for
                // an unknown id.
                setStatus(EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off here; a null name passes this check and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                                    intent.getBooleanExtra(
                                            "com.mivorio.dev442382.app434403.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the id and title through its constructor and
                            // album, artwork, artist and genre as fields, so the built playlist
                            // keeps the original metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypeValues[] = resources.getStringArray(trackTypesResId);

                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;

                                newPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypeValues).build();
                            }
                        }
                    }
                    // A cancellation during addTracks or build takes precedence over a built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced by newPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev442382.app434403.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast and
                        // moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, so a
     * CANCEL can stop work the worker is already doing. It then calls stopSelf, and super still
     * queues the intent, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
