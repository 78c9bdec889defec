/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Requests arrive as intents with load, expand, save or cancel actions,
 * and onHandleIntent runs them one at a time; cancel is caught earlier in onStartCommand on the
 * main thread so it can flag the loader or expander already in progress. The current playlist sits
 * in a static field shared by every instance: a successful load or expand replaces it, while
 * expand and save read from it, so expand and save have nothing to work on until a load has
 * succeeded. Each status change is written to SharedPreferences, so other components can query
 * progress through the static read helpers without holding the service.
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

public class Audio54757_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also replaces it with a loader wrapping the playlist being
     * saved.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and nothing shown clears it, so later load or expand
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Audio54757_PlaylistManager() {
        super("Audio54757_PlaylistManager");
    }

	private static final String ROOT = "com.mivorio.dev442382.app434403.Audio54757.PlaylistManager";
	private static final String EXTRA_ROOT = "com.mivorio.dev442382.app434403.PlaylistManager.extra.";
	private static final String BROADCAST_PLAYLIST_LOADED = ROOT + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ROOT + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ROOT + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ROOT + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ROOT + ".broadcast.ERROR";
	private static final String ACTION_LOAD = ROOT + ".action.LOAD";
	private static final String ACTION_EXPAND = ROOT + ".action.EXPAND";
	private static final String ACTION_SAVE = ROOT + ".action.SAVE";
	private static final String ACTION_CANCEL = ROOT + ".action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_ROOT + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_ROOT + "STATUS";
	private static final String PREFS_NAME = ROOT;
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Shared by all callers through the static accessors; broadcastPlaylistLoaded and
	 * broadcastExpandedPlaylist set it before sending, so receivers that read it see the new
	 * playlist.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a status read from another component after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		writeStatus(PREFS_KEY_STATUS, aStatus);
	}

	/**
	 * Returns UNKNOWN when there is no preference file or no stored key; a stored name that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_KEY_STATUS)) {
				String statusName = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component with a
	 * context, even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper aContext)
	{
		return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every caller runs on the worker thread, so the blocking commit does not stall the main
	 * thread.
	 */
	private void writeStatus(String aName, PlaylistStatus aStatus)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(aName, aStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued; handling cancel here reaches a task
     * that is still running, which a queued intent could not. The cancel intent is still passed to
     * super, so it later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

				if (expander != null)
				{
					expander.cancel();
				}

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, because a cancel
					// can land at any point during the load; an expander left from an earlier
					// expand on this instance also counts.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist kept by the last successful load or expand.
				Playlist preExpandPlaylist = getLoadedPlaylist();
				Playlist postExpandPlaylist = null;
				if (preExpandPlaylist != null) {
					String preExpandPlaylistId = preExpandPlaylist.id;
					// Missing extras leave 0, which getStringArray rejects by throwing
					// Resources.NotFoundException, and nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist is still called and then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandPlaylist.id);
						return;
					} else {
						if (preExpandPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(preExpandPlaylist.id, preExpandPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descs = resources.getStringArray(descsResId);
									String[] types = resources.getStringArray(typesResId);
									// A local reference keeps the whole builder chain on one
									// expander object even if the volatile field is reassigned.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.description = preExpandPlaylist.description;
									currentExpander.author = preExpandPlaylist.author;
									currentExpander.imageUrl = preExpandPlaylist.imageUrl;
									currentExpander.link = preExpandPlaylist.link;
									postExpandPlaylist = currentExpander.addTracks(
											files, titles, descs, types).build();
								}
							}
						}
					}
					// Checked again after build, because a cancel from the main thread can arrive
					// while addTracks is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandPlaylistId);
					} else {
						if (postExpandPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the pre-expansion playlist; the static playlist is
							// replaced only afterwards by broadcastExpandedPlaylist.
							AudioService.onPlaylistExpanded(preExpandPlaylist);
							broadcastExpandedPlaylist(postExpandPlaylist);
							if (saveAfterExpanding)
								savePlaylist(postExpandPlaylist, saveFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, preExpandPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs, so onDestroy leaves the loader alone for
				// the whole save request.
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = getLoadedPlaylist();
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
    }

    /**
     * Ignores a null playlist and sends nothing; filename and playlist id let receivers match the
     * result to their request.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

			Audio54757_PlaylistManager.setLoadedPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the reason the load produced nothing, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist aPlaylist)
    {
		if (aPlaylist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			Audio54757_PlaylistManager.setLoadedPlaylist(aPlaylist);

			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
    }

	private void broadcastSaved(String aFilename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, aFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status so receivers can tell a cancellation from a failure; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (aFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, aFilename);
		}

		if (aPlaylistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Returns null for stale, missing, failed or cancelled loads, and the caller tells these apart
     * by status. A cancelled load that did not also fail leaves the status at LOADING, and
     * onHandleIntent then reports it as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
				// The time is taken before loading, so time spent reading the file does not count
				// towards the age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.isFailed())
				{
					long ageMillisecs = now
							- fileHandler.timestamp;
					// With a one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms ago,
					// the age exceeds the limit and the result is STALE, so the playlist is never
					// read. A timestamp in the future gives a negative age and is also stale, and
					// a limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (fileHandler.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

	/**
	 * Wraps the playlist in a new loader that replaces fileHandler. A null playlist or a null or
	 * empty filename skips writing and reports ERROR_SAVING with a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(saveFilename);
				} catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader in use while saving is left to finish so the file write completes, but a pending or
	 * running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Cancel audio expansion and/or loading
		// Do not cancel saving
		if (status != PlaylistStatus.SAVING)
		{
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public static String getPrefsName() {
		return ROOT + ".";
	}

	/**
	 * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so a saved
	 * file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(Audio54757_PlaylistManager.ACTION_LOAD, null, context, Audio54757_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
