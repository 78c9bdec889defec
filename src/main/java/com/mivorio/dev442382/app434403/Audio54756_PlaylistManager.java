/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, reporting each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through PlaylistLoader and rejects it when its timestamp is too old,
 * EXPAND builds a new playlist from four string-array resources plus fields of the static current
 * playlist, and SAVE writes that static playlist to a file. Each status change is kept in a
 * volatile field and also written to SharedPreferences, so the static helpers can report progress
 * to other components without a reference to the service. A CANCEL intent is seen first in
 * onStartCommand, which flags the live loader or expander so that the worker finds the
 * cancellation when its current step returns. sCurrentPlaylist is shared by all of these paths and
 * is replaced only after a successful load or expansion.
 */
package com.mivorio.dev442382.app434403;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev442382.app434403.Playlist.PlaylistExpander;
import com.mivorio.dev442382.app434403.Playlist.PlaylistLoader;
import com.mivorio.dev442382.app434403.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Being an IntentService, queued intents are handled serially on one worker thread, so a load,
 * expansion and save never overlap inside one instance.
 */
public class Audio54756_PlaylistManager extends IntentService {
	
	// ***** Constants *****
	
	// Receivable broadcasts ('send from PlaylistManager to external receiver')
	// Broadcast action
	// Extras
	private static final String BROADCAST_PREFIX = "com.mivorio.dev442382.app434403.";								
	private static final String PACKAGE_NAME = "com.mivorio.dev442382.app434403";									// For PlaylistManager
		/**
		 * Carries the filename for LOAD, EXPAND and SAVE requests; its key string is identical to
		 * EXTRA_FILENAME, so requests and result broadcasts use one key.
		 */
		private static final String EXTRA_LOAD_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";		// 	Filename of playlist to load
		/**
		 * A value of zero or less turns the age check in loadPlaylist off.
		 */
		private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	// Playlist loaded from file
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "Audio54756.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// No playlist was loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "Audio54756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Playlist expanded from resource .xml file; created and contained by PlaylistManager
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "Audio54756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// User saved playlist to file
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "Audio54756.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Error loading, expanding or saving playlist
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "Audio54756.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
		// 	Status string of the loader or the expander
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
		// 	Filename of playlist that was attempted to be loaded or saved or nothing if playlist came from resource
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
		//	ID of playlist that was loaded or expanded
						
	// Receivable commands ('send from external requester to PlaylistManager')
	// Command action
	// Extras
		// Expanding a playlist
	private static final String ACTION_EXPAND = BROADCAST_PREFIX + "Audio54756.PlaylistManager.action.EXPAND";	// For PlaylistManager
		private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = BROADCAST_PREFIX + "Audio54756.PlaylistManager.action.SAVE";			// For PlaylistManager
	// Cancelling PlaylistManager
	private static final String ACTION_CANCEL = BROADCAST_PREFIX + "Audio54756.PlaylistManager.action.CANCEL";	// For PlaylistManager
			
	// Persistable preferences
	private static final String PREFERENCES_NAME = BROADCAST_PREFIX + "Audio54756.PlaylistManager.";
	/**
	 * The status file name; it differs from PREFERENCES_NAME only by the missing trailing dot, and
	 * readStatus and putStatusPreference both use this one.
	 */
	private static final String SHARED_PREFERENCES_NAME = BROADCAST_PREFIX + "Audio54756.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
		
	private static final String ACTION_LOAD = BROADCAST_PREFIX + "Audio54756.PlaylistManager.action.LOAD";		// For PlaylistManager
	
	/**
	 * 24*3600*1000 = 86,400,000, which fits in an int before it is widened to long; used only when
	 * a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000;		// 24 hours in milliseconds
	
	// ***** PRIVATE data members *****
	
	private static Playlist sCurrentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load or save, and read from the main thread by onStartCommand and onDestroy
	 * to cancel it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;		// Of Android support library

	// ******************************************************************************************	

	static Intent createLoadIntent(final Context context, final String filename) {
		/*
		 * Returns an Intent to use with startService to cause PlaylistManager to load the playlist with the input filename
		 */
		Intent intent;
		
		// An explicit component intent, so startService delivers it to this class regardless of
		// the action string.
		intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio54756_PlaylistManager.class);
		intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        // Zero disables the age check, so a playlist loaded this way is accepted whatever its
        // timestamp.
        intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null, leaving the reason in status; the caller decides which
	 * broadcast to send.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
                // Time is sampled before loading, so the load's own duration does not add to the
                // age.
                final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
                // A cancelled load that did not fail leaves status at LOADING; onHandleIntent
                // detects it through loader.isCancelled.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Load was cancelled in loader, or failed without throwing
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillis;
                    ageMillis = nowMillis - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms old gives
                    // STALE and null; a timestamp in the future makes ageMillis negative and is
                    // also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The playlist is read only after the age check passes.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} else {
            return null;
        }
	}
	
	/**
	 * Reads the last persisted status, or UNKNOWN when none has been written; valueOf would throw
	 * if the stored text were not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;
		
		sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns the dotted name, not the file name where the status is stored.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		sCurrentPlaylist = newCurrentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return; // *** EXIT POINT
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast reports ERROR_SAVING because setStatus ran just before it; filename may be
        // null here.
        broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, which blocks
	 * only the worker thread when called from onHandleIntent.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference(PREFS_KEY_STATUS, newStatus);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPreference(final String key, final PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor;
			sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so callers set the final status before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	/**
	 * These static helpers reflect the last status written to preferences, not whether the service
	 * is currently running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	// ******************************************************************************************	

	public Audio54756_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio54756_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate()

	@Override
	public void onDestroy() {
		// A loader is left alone while saving so that a file write is not cancelled midway; the
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action;
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				Intent broadcastIntent;
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);
				
				// Load the playlist file provided
				filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
				// Falls back to 24 hours when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// An expander left from an earlier cancelled EXPAND also makes this load
					// report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						// Playlist loaded
						if (playlist != null) {
	                        broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The shared playlist is replaced only after a successful load.
	                        sCurrentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						// Playlist not loaded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}

				} // Load the playlist file provided

				// No filename provided
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Reached only when the filename extra is null or empty.
				broadcastError(filename, null);
				return;
				
			} // Load filename to be loaded
			
			if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
				
				// Expanding an .xml resource into a playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken into a local so that a later change to the static field cannot affect this
				// expansion.
				final Playlist currentPlaylist = sCurrentPlaylist;
				if (currentPlaylist == null) {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				
				playlist = null;
				final int filesResId;
				// Each resource ID defaults to 0 when its extra is absent.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId;
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId;
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId;
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final Resources resources;
		
				final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
				final boolean saveAfterExpanding;
				// A null filename passes this test, so saving is attempted and savePlaylist then
				// reports ERROR_SAVING.
				saveAfterExpanding = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (currentPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// The new playlist keeps the id and title of the one it is expanded
							// from.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] filesTemp;
								filesTemp = resources.getStringArray(filesResId);
								final String[] titlesTemp;
								titlesTemp = resources.getStringArray(titlesResId);
								final String[] descriptionsTemp;
								descriptionsTemp = resources.getStringArray(descriptionsResId);
								final String[] trackTypesTemp;
								trackTypesTemp = resources.getStringArray(trackTypesResId);
								// Transfer forward certain fields from input playlist
								expander.currentPosition = currentPlaylist.currentPosition;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.lastPlayedTrack = currentPlaylist.lastPlayedTrack;
								// Builds a fresh playlist from the four parallel resource arrays.
								playlist 
									= expander.addTracks(	filesTemp,
													titlesTemp, 
													descriptionsTemp, 
													trackTypesTemp)
											.build();
							}
						}
					}
				}
				
				// onStartCommand can cancel the expander while addTracks is running, so this is
				// checked after building.
				if (expander != null && expander.isCancelled()) {
					// Canceled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					// Expanded ok
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist that was expanded from, before
					// sCurrentPlaylist is replaced.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					// Broadcast playlist created to receiver
					if (playlist != null) {
						Intent broadcastIntent;
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sCurrentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// If requested, save the playlist to a file
					if (saveAfterExpanding) {
						// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
						// which is the value left in preferences.
						savePlaylist(playlist, filename);
					}
				} else {
					// Unable to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				return;
					
			} // Expanding an .xml resource into a playlist
			
			if (ACTION_SAVE.equals(action)) {
				
				// Saving expanded playlist to a file
				setStatus(PlaylistStatus.SAVING);
				// See what filename was requested to be saved
				final String filename;
				// Uses the same filename key as LOAD; savePlaylist sets SAVING again and validates
				// the name.
				filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
				
				savePlaylist(sCurrentPlaylist, filename);

				return;

			} // Saving expanded playlist to a file
			
			// CANCEL intents are still queued by super.onStartCommand and arrive here, where
			// nothing is left to do.
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
				return;
			}
			
		}
	} // onHandleIntent

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job the worker is still running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any pending or running loader or
				// expander again.
				stopSelf();
			}
		}
        // The superclass queues the intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

} // class Audio54756_PlaylistManager
