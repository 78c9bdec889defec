/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records each
 * stage as a PlaylistStatus in private shared preferences, and reports each outcome as a local
 * broadcast. The action suffix of each intent selects LOAD, EXPAND, SAVE or CANCEL, and
 * onHandleIntent sends it on to loadPlaylist, the expander or savePlaylist. A static
 * currentPlaylist is shared across instances: the loaded and expanded broadcasts set it, and
 * EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main thread. It sets a
 * volatile flag and cancels the active loader or expander, and the worker checks these after each
 * operation.
 */
package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio54753_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so every instance and caller sees the same playlist. It stays null until
     * setCurrentPlaylist or a loaded or expanded broadcast sets it, and EXPAND ends in
     * ERROR_EXPANDING while it is null.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and every save, so after a save it refers to the saving loader.
     * CANCEL and onDestroy act on whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never cleared here, so any later LOAD or EXPAND handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // Constructors
    public Audio54753_PlaylistManager() {
        super("Audio54753_PlaylistManager");
    }

    /**
     * Action names are this prefix plus "action.X" and broadcast names are this prefix plus
     * "broadcast.X". Extra keys are spelled out in full and do not use it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service. Without the max-age extra, onHandleIntent
     * would default to one day and loadPlaylist could report STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD",
                null, context, Audio54753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", fileName);
        // Zero disables the age check
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status fresh on each call and returns UNKNOWN when the store or the
     * STATUS key is absent. valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String storeName = "com.mivorio.dev442382.app434403.Audio54753.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);

        if ((null != preferences) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio54753_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio54753_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other checks, this reads shared preferences again rather than the instance field,
     * so it works from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the status is SAVING the loader is left alone, so a save in progress is not marked
     * cancelled. The expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (null != this.loader) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    // Cancel running loader
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ((null != this.expander) && (this.expander.isRunning() || this.expander.isPending())) {
            // Cancel running expander
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the data is fresh.
     * Otherwise it returns null and leaves the status as NOT_FOUND, STALE or ERROR_LOADING, or
     * still LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before the load, so the time the load takes is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled()) && !(loader.isFailed())) {

                    // Successfully loaded at this point
                    long age = now - loader.timestamp;

                    // With maxAge equal to 86,400,000 ms and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the status becomes STALE. A timestamp in the future
                    // gives a negative age, which is also stale. A maxAge of zero skips both
                    // checks.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time. Unknown actions
     * and a null intent fall through without changing the status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty file name fails at once with ERROR_LOADING and skips the loader
                // entirely.
                if ((null == fileName) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load and takes precedence, so a playlist
                    // that was read is still discarded and reported as CANCELLED_LOADING.
                    boolean abort = cancelled ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()));
                    if (abort) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // Status is NOT_FOUND, STALE or ERROR_LOADING here.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }

            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio54753_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    // The four ids name string-array resources, which are passed to addTracks in
                    // the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test. If the extra is true,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) &&
                            intent.getBooleanExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;

                    // Checked before the expander is built, so a CANCEL that arrived earlier skips
                    // the resource reads altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title through its constructor, and
                            // description, image URL, artist and album are copied onto it next.
                            // The new playlist inherits all of them from the current one.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (this.expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descArray = resources.getStringArray(descResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypeResId);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.artist = currentPlaylist.artist;
                                expander.album = currentPlaylist.album;
                                newPlaylist = expander.addTracks(
                                        filesArray,
                                        titlesArray,
                                        descArray,
                                        trackTypeArray).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((null != this.expander) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the pre-expansion playlist held in the local
                        // variable. The broadcast that follows then replaces the static
                        // currentPlaylist with newPlaylist.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);

                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the persisted status
                            // moves from EXPANDED on to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // Saves the static currentPlaylist. A null playlist or a null or empty file name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audio54753_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while earlier
     * work is still running. The intent is still passed to super and reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancel current load/expand operation
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Success sets SAVED, broadcasts and returns. Every other path, including bad arguments and an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && ((null != fileName) && (!"".equals(fileName)))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(Audio54753_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the persisted copy in step. getStatus in other components reads only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    /**
     * This is where a loaded playlist becomes the shared currentPlaylist, and it happens just
     * before the broadcast is sent.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart, since the
        // same broadcast is sent for all three.
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name carries the reason for the error. The file name and playlist id are added
     * only when non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS", this.status.name());
        if (null != fileName) {
            intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId) {
            intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The store name must match the one getStatus reads. commit writes synchronously, so a status
     * query made after setStatus returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Shared preferences holding the manager's status
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager", MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
