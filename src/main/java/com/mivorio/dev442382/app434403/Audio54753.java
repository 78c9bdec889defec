/*
 * Shows a fixed set of audio tracks in a RecyclerView and drives their playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cache state and a playlist
 * manager service that loads, expands and saves the list as JSON. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the service fields can be null at many points and most paths test them first.
 * List taps, context menu groups, buttons and options items become intents sent with startService
 * that carry a track index and player type 1. Ringtone, notification and alarm requests pass a
 * write-settings check and then a storage permission check, parking the request in
 * pendingRequestCode and pendingTrackIndex until a result comes back. Track info uses managed
 * dialogs 3 (progress while fetching) and 2 (details), and the fields behind them are saved in
 * onSaveInstanceState so a lookup or an open dialog survives recreation.
 */
package com.mivorio.dev442382.app434403;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio54753 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean logEnabled = true;

	/**
	 * Shared by all instances and consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last text put in the title view by setStatusText; saved as "StatusText" and shown again in
	 * onCreate after recreation.
	 */
	private String statusText;

	/**
	 * Set when the binding to the audio service completes and cleared in onDestroy;
	 * onServiceDisconnected leaves it set, so code tests it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True from the moment bindService succeeds in onStart, not just after connection, so onStop
	 * unbinds even if onServiceConnected has not run yet.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog's description, captured in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by dialog 2; the lookup callbacks fill them, onPrepareDialog reads them, and
	 * they travel through the saved-instance bundle. An empty or null value hides that section of
	 * the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the context menu request until the lookup
	 * result arrives, and stored as "GettingTrackInfo" so a recreated activity can resume the
	 * lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; kept so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	InfoTask metadataTask;
	/**
	 * Stream URI of the last metadata reply that failed with the status errors; marked volatile
	 * because it is written from a fetcher callback and read elsewhere.
	 */
	volatile String lastFailedUrl;

	/**
	 * True when the track list is built by the playlist manager service (load, expand, save)
	 * instead of synchronously from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList starts track 0 unless a specific
	 * auto-play index is waiting.
	 */
	private boolean refreshPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which is the
	 * window of a configuration change; onDestroy and onUserLeaveHint do not stop playback while
	 * it is set.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item, kept so showRefreshAction and hideRefreshAction can expand or
	 * collapse it; null when the menu has not been built or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand the item once it is created.
	 */
	private boolean progressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; set for manager-built playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private int toolbarSwatchColor;

	/**
	 * -1 means the theme has not been read yet; onCreate fills it from ThemeColors.
	 */
	int themeId = -1;

	/**
	 * Ringtone request waiting for a permission, with -1 meaning none. The code 1, 2 or 3 stands
	 * for ringtone, notification or alarm sound and is reused as the runtime permission request
	 * code.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;

	/**
	 * serviceBinding marks a bindService call whose connection has not arrived; together with
	 * serviceBound it stops onStart and playTrack from binding twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context menu entries are offered and whether their handlers act;
	 * allowShareMenuItem does the same for the share options item.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;

	private boolean allowShare = true;
	private boolean allowShareMenuItem = true;

	private boolean timeVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on that thread; used to move dialog
	 * changes out of callbacks and onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation when the activity was created; onPause compares against it to tell a
	 * rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;
	/**
	 * Track to start once both the playlist and the audio service are ready, taken from the
	 * launching intent's "AutoPlayTrack" extra; whichever of onServiceConnected or refreshList
	 * runs first with both available consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Reconciles this activity's playlist with the service's on connect, then starts any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; get() can yield null, which the
			// check below handles.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one is handed this activity's list
					// with auto-advance off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
					} else if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// An explicit auto-play index wins over refreshPending; for example
					// "AutoPlayTrack" = 4 plays track 4 and clears both markers, so refreshList
					// will not start track 0 afterwards.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						refreshPending = false;
					} else if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// On connect, the service is switched to the shared cache file and the cache file named
		// for this screen is merged into it and deleted.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio54753_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops trackInfoLoader, so a new one has to be obtained after a reconnect.
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Toggles the visibility of the current time view each time it runs.
	 */
	private DelayedRunner timeBlinker = new DelayedRunner(new Runnable() {
		// Flips timeVisible after applying it, so successive runs alternate. The first
		// run hides the time.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * This task is scheduled to be run once a second while the current track
	 * is playing, updating the current position (time).
	 */
	final private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Both the service and the seek bar are needed; onStop nulls seekBar, which stops the
			// loop on its next run.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the time then reads "0:00" and the
				// bar gets -1, which SeekBar clamps to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					// The time view is looked up lazily because it may not have been found yet
					// when the first update runs.
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Reschedules itself a second later only while the service reports playing, so
				// pausing or stopping ends the loop until something posts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Makes a row the current track and asks the service to play it. The playlist index is moved
	 * first even if the service is absent, but the play intent is sent only when the adapter has
	 * an item at that position and the service is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoAdvance(false);
			// The intent targets the service's own class with its play action; the TRACK_INDEX
			// extra tells it which entry of the playlist just handed over to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes setStatusText look the view up again.
			titleView = null;
			// If the binding has not completed, the same intent is used to bind, so
			// onServiceConnected runs the reconciliation later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request asks for index 0.
				intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two states, SEQUENTIAL and SHUFFLE, with a short toast
			// naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				CharSequence text = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(mode, text);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				CharSequence text = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(mode, text);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = false;
		if (position != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (allowRingtone) {
						// Without write-settings access the user is first sent to the system
						// settings screen; the result returns through onActivityResult with code
						// 50.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (allowShare) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackDescription = describeTrack(audioItem);
								// An empty description falls back to the "listening to" text with
								// the app name.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							} else {
								shareIntent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							shareIntent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams and items the cache cannot hold are not downloaded.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							// A fresh request code keeps this PendingIntent distinct from earlier
							// ones, since PendingIntent.getService returns an existing intent when
							// request code and intent match.
							int requestCode = IdGenerator.next();
							Playlist savedPlaylist = playlist;
							String title = audioItem.title;
							Intent serviceIntent = new Intent("com.mivorio.dev442382.app434403.audio.action.PLAY", null, this, SoundboardService.class);
							serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
							if (savedPlaylist != null) {
								serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_ID", savedPlaylist.id);
							}
							serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_MANAGER_PREFIX", Audio54753_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.TITLE", title);
							}
							// The download carries, inside the play intent, a second PendingIntent
							// that starts the playlist manager's load intent for the same JSON
							// file.
							Intent loadPlaylistServiceIntent = Audio54753_PlaylistManager.createLoadIntent(this, "Audio54753_playlist.json");
							serviceIntent.putExtra(
									"com.mivorio.dev442382.app434403.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadPlaylistServiceIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (pendingIntent != null) {
								// With a bound cache service the download is requested directly;
								// otherwise the cache service is started with a DOWNLOAD intent
								// carrying the same URI, autoplay flag and play intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheServiceIntent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", audioItem.uri);
									cacheServiceIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", true);
									cacheServiceIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheServiceIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							// Download without autoplay, again using the bound service when
							// present and a started DOWNLOAD intent otherwise.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback for it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelItemDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					handled = true;
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause applies only when the row is the current track of the playlist the
						// service holds; otherwise the choice is ignored.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
							handled = true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
							handled = true;
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Releases the service's current track when this row is it, and in both
						// branches resets the item's cache priority to 0 if the cache service is
						// bound; the list redraws when something was done.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							audioService.releaseCurrentTrack();
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deleting uses the bound cache service or, failing that, a
								// started DELETE intent with the item's URI.
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 *
	 * @param savedInstanceState saved activity state (may be null)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean restoringTrackInfo = false;
		setToolbarTitle(R.string.Audio54753_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = ThemeColors.getThemeId(this);
		}
		if (savedInstanceState != null) {
			// Restores the track info and refresh-action state written by onSaveInstanceState; a
			// non-null "GettingTrackInfo" item means a lookup was under way.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// If the manager is already loading or expanding, no new request is sent; a running
		// expansion only gets its progress indicator shown again, and the result arrives as a
		// broadcast.
		if (!Audio54753_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio54753_track_types, R.array.Audio54753_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 while a track-info dialog or lookup is being restored, otherwise one day.
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from four resource arrays with
				// manual sort order and the current modes, and shown right away.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio54753/playlist_0";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio54753_track_files, R.array.Audio54753_track_titles, R.array.Audio54753_track_descriptions, R.array.Audio54753_track_types);
				playlistExpander.sortMode = Playlist.SortMode.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio54753_track_types, R.array.Audio54753_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio54753_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		// Recorded for onPause, which compares the rotation at that point with this value.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Called to create Dialogs managed by the activity.
	 *
	 * @param id the id of the dialog to create
	 * @return the Dialog with the given id, or null if there is no such dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
						break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel acts only while a lookup task exists; a lookup that has finished
						// has already removed the dialog.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * @param menu menu to create
	 * @return true if menu was created successfully
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the options menu: share is shown as an action with its icon or removed, and
		// refresh is kept only when needRefreshAction is set. If refresh progress was requested
		// before the menu existed, the new item is expanded now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (allowShareMenuItem) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	/**
	 * Called when the activity is being destroyed. This is the final call that
	 * the activity will receive.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null) {
			if (!retainingInstance && audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles menu item selections.
	 *
	 * @param item the selected item
	 * @return true if the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				CharSequence text = getString(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before expanding so refreshList can scroll back to
				// it when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.share:
				handled = true;
				String currentTrackInfo = "";
				if (audioService != null && audioService.isActive()) {
					String trackDescription = audioService.getNowPlayingText();
					if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
						currentTrackInfo = getString(R.string.listening_to, trackDescription);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						trackDescription = "";
						if (currentTrackInfo.length() > 0) {
							trackDescription = currentTrackInfo + " ";
						}
						currentTrackInfo = trackDescription + audioItem.uri;
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						currentTrackInfo = describeTrack(audioItem);
					}
				}
				if (currentTrackInfo.length() == 0) {
					currentTrackInfo = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackInfo);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when activity is partially obscured. Stops playback unless the
	 * screen was only rotated.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
		}
		// Saves the scroll row, and clears retainingInstance so a later, real destroy stops
		// playback.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * @param id dialog id to prepare
	 * @param dialog dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted because the text was just set and the view has not been
					// laid out; scrolling immediately would use the old height.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Kept in a final local so the callbacks below refer to this item even after
			// pendingItem is cleared.
			final AudioItem pending = pendingItem;
			if (pending != null) {
				if (pending.trackType.isLiveStream()) {
					// isNewFailedUrl() compares the stream URI with lastFailedUrl. A stream whose last
					// metadata reply failed with -3 or -1 is not fetched again, and empty info is
					// shown instead.
					if (isNewFailedUrl(pending.uri)) {
						pendingItem = pending;
						// The fetcher reports either an error or parsed stream info; success is
						// handed to onTrackInfoLoaded, which closes the progress dialog and opens
						// dialog 2.
						MetadataFetcher metadataFetcher = new MetadataFetcher(new MetadataFetcher.MetadataListener() {
							@Override
							public void onError(String url, int errorCode) {
								// Only error codes -3 and -1 record the reply. Other errors leave
								// lastFailedUrl unchanged.
								if (errorCode == MetadataFetcher.ERROR_BAD_STATUS || errorCode == MetadataFetcher.ERROR_NO_STATUS) {
									lastFailedUrl = url;
								}
							}

							@Override
							public void onMetadataLoaded(ShoutcastInfo info) {
								onTrackInfoLoaded(pending, info);
							}
						});
						// Stored so cancelling dialog 3 or destroying the activity can cancel the
						// fetch.
						metadataTask = metadataFetcher;
						metadataFetcher.execute(new String[]{pending.uri});
					} else {
						// For a stream that failed before, empty info is shown without fetching
						// again.
						onTrackInfoLoaded(pending, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = pending;
					// Shared by the asset and remote lookups: it closes the progress dialog, fills
					// the title and description from the item and artist, album and year from the
					// result, with blanks when the result is null, and opens dialog 2.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
							pendingItem = null;
							trackInfoTitle = pending.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = pending.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							metadataTask = null;
							showDialog(2);
						}
					};
					if (pending.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
						metadataTask = assetMetadataTask;
						try {
							String path = pending.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "f" and uri "a.mp3" give "f/a.mp3". A restored request
							// can come before the playlist has loaded.
							String playlistFolder = playlist != null ? playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								path = playlistFolder + "/" + path;
							}
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										pendingItem = null;
										metadataTask = null;
										trackInfoTitle = pending.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = pending.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Non-asset items are looked up by URI in a background task; the local
						// variable shadows the field, so the field is assigned through this.
						MetadataAsyncTask metadataTask = new MetadataAsyncTask(callback);
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[]{pending.uri});
					}
				}
			} else {
				// With no pending item, for example after recreation without one, the progress
				// dialog is closed and a toast shown, posted so removal happens after preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							CharSequence text = getString(R.string.unable_to_get_track_info);
							Toast.makeText(Audio54753.this, text, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * @param menu menu to prepare
	 * @return true if menu was prepared
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when activity is being restored from background. This state
	 * transition always followed by onStart(). Called only if activity was
	 * backgrounded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio54753_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
				return;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when activity is resumed. This state transition always occurs
	 * after the activity is created, and after it has been restarted, but
	 * almost immediately before the activity is made interactive.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in onCreate(Bundle) or
	 * onRestoreInstanceState(Bundle) (the Bundle populated by this method will
	 * be passed to both).
	 *
	 * @param bundle bundle to store activity instance information
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Called when activity is becoming visible to the user. Followed by
	 * onResume().
	 */
	@Override
	public void onStart() {
		super.onStart();
		seekBar = findViewById(R.id.seek_bar);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev442382.app434403.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind is not unbound in
			// onStop.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442382.app434403.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev442382.app434403.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev442382.app434403.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev442382.app434403.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev442382.app434403.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev442382.app434403.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio54753_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding still in progress is unbound too; the connection was registered by bindService
		// even though onServiceConnected has not run.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int index) {
		if (color != -1) {
			toolbarSwatchColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text for a track. With a title, present artist, album and year are added in
	 * parentheses, for example title "T", artist "A", year "Y" gives "T (A, Y)"; a remote item
	 * then gets " " and its URI appended. Without a title the URI alone is used. The result is
	 * wrapped in the "listening to" string, and a null item gives that string around "".
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = title + " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					trackDescription = title;
				}
				if (audioItem.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += audioItem.uri;
				}
			} else {
				CharSequence url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackDescription = audioItem.uri;
				}
			}
		}
		trackDescription = getString(R.string.listening_to, trackDescription);
		return trackDescription;
	}

	/**
	 * Parks the request, then makes sure storage write permission is held. If a rationale should
	 * be shown, a confirm dialog asks first; otherwise the system prompt is requested with the
	 * sound type as request code, so onRequestPermissionsResult knows which type to set. With
	 * permission already granted the sound is set at once and the request cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio54753.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age in
	 * milliseconds; onCreate passes 0 while track info is being restored and one day otherwise.
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.action.LOAD", null, this, Audio54753_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54753_playlist.json");
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Finishes a stream lookup: the task and pending item are cleared at once, and the dialog
	 * change is posted to the handler. With real info the stream's song title is added under the
	 * item title, for example "Radio" and song "S" give "Radio", two line breaks, "S", and a
	 * status block lists online state, listeners, peak, maximum and bitrate. Null or empty info
	 * shows just the title.
	 */
	private void onTrackInfoLoaded(final AudioItem pending, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String newline = System.getProperty("line.separator");
					if (info != null && info != ShoutcastInfo.empty()) {
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								(pending.title + newline + newline + info.getSongTitle()) : pending.title;
						trackInfoShoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = pending.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pending.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(pending.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under
	 * "REPEAT_MODE", which getRepeatMode reads first. One toast is reused, so quick taps replace
	 * its text instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev442382.app434403.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// The playlist holds the mode, and the service shares it while it plays this list.
	private void setShuffleMode(Playlist.ShuffleMode mode, CharSequence message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/*
	 * Returns true if the given value differs from the last response that
	 * held no usable metadata.
	 */
	private boolean isNewFailedUrl(String url) {
		// A null URL returns false, so a stream item without a URI is not fetched.
		if (url != null && !url.equals(lastFailedUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Parks the request and asks, in a confirm dialog, for the system "modify settings" access. OK
	 * opens that settings screen for this package with request code 50, handled in
	 * onActivityResult; Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev442382.app434403"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Remembers the text for saving and shows it in the title view, looking the view up when the
	 * cached reference was cleared.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
	 * a playlist whose contents differ from this activity's, it must be the same list identity or
	 * nothing happens. The service's current index is kept when it still points at the playing
	 * item; otherwise the playing item is searched by item and then by URI. For example, a stale
	 * index 3 with the playing item found at 7 makes 7 current. The service's playlist state is
	 * then copied across.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getPlaylistState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
	 * the item, the playlist folder and the type. It refuses with a toast when external storage is
	 * not mounted, the index gives no item, the item is a live stream, or a ringtone is asked for
	 * on a device without telephony.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						String ringtoneDescription = ringtoneTypeLabel(ringtoneType);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, ringtoneDescription),
								Toast.LENGTH_LONG
							).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneDescription = ringtoneTypeLabel(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneDescription),
					Toast.LENGTH_LONG
				).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; setRingtone passes one
	 * of those in its error messages.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String analyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Starts a playlist expansion: the manager is given a playlist carrying only the name, sort
	 * mode, modes and owner class, and an EXPAND intent with the four resource array ids, the JSON
	 * file name and a request to save afterwards. The progress indicator shows until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio54753_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio54753/playlist_0";
		playlistExpander.sortMode = Playlist.SortMode.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio54753_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54753_track_files);
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54753_track_titles);
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54753_track_descriptions);
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54753_track_types);
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54753_playlist.json");
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its playlist
	 * later, then scrolls to the saved row. With the service bound, a waiting auto-play index or
	 * refreshPending starts a track only when the service is stopped, or paused on another
	 * playlist; a paused list that is this one, or anything playing, is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio54753));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrackIndex >= 0) {
			boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (refreshPending) {
			boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}
		refreshPending = false;
	}

	/**
	 * The stored preference comes first; loadRepeatMode returns OFF when nothing is stored, so the
	 * playlist and service fallbacks apply only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Takes the playlist's mode, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev442382.app434403.SoundBoardActivity", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text does not name a RepeatMode.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's private preferences, row 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int scrollRow = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollRow);
			}
		}
	}

	/**
	 * Saves the first completely visible row; when no row is completely visible, row 0 is saved
	 * instead.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstRowVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstRowVisible == RecyclerView.NO_POSITION) {
				firstRowVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstRowVisible);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * currently playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a separate grant from API 23 on; earlier versions report it as
	 * held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as telephony being present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Expands the refresh item into its progress view when the menu exists; otherwise flags the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean needToggleWhenActionReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needToggleWhenActionReady = false;
		}
		progressWhenActionReady = needToggleWhenActionReady;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.action.SAVE", null, this, Audio54753_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54753_playlist.json");
		Audio54753_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio54753_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for state, text, position, track and error broadcasts from the audio
	 * service; broadcasts are ignored while the service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Updates the list and the position display while this activity's
		 * playlist is the one being played.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (!isPlayingPlaylist()) {
		    	return;
			}
			if ("com.mivorio.dev442382.app434403.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev442382.app434403.extra.STATE");
				intent.getIntExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev442382.app434403.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev442382.app434403.extra.SEEK_POSITION", 0);
					// The maximum is reset from the service's duration on each position broadcast,
					// so the bar follows a change of track.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(progress);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(progress));
					}
				}
			} else if ("com.mivorio.dev442382.app434403.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev442382.app434403.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev442382.app434403.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text and are kept for instance saving.
				String error = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of the playlist's items with the files on disk, the network
	 * state and the player. doInBackground reads the activity field, which has to be assigned
	 * before execute. It returns whether any entry changed, and onPostExecute redraws the list in
	 * that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio54753 activity;

		/**
		 * Brings the cache states of the playlist's items in line with the
		 * files on disk and with the player's state.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean syncNeeded = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				return syncNeeded;
			}

			boolean cacheAllowed = ConnectionState.isCacheAvailable();
			boolean downloadAllowed = ConnectionState.canDownload();

			if (activity.audioService != null) {
				boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
				// When the service holds another list, the current-track handling below is skipped
				// through isPlayingPlaylist.
				AudioItem currentAudioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int listSize = activity.playlist.size();
				for (int i = 0; i < listSize && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String fromUri = audioItem.uri;
					boolean audioItemIsCurrentTrack = audioItem.matches(currentAudioItem);
					if (activity.audioCacheService.containsItem(fromUri)) {
						CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
						// A pinned entry whose file is missing, or whose cache is unavailable, is
						// unpinned. A DOWNLOADED entry is pinned when its file exists and reset to
						// NONE when it does not; both count as changes.
						if (item.cached) {
							boolean isCached = cacheAllowed && (activity.audioCacheService != null &&
									item.fileName != null &&
									item.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
							if (!isCached) {
								activity.audioCacheService.setItemPinned(fromUri, false);
								syncNeeded = true;
							}
						} else if (item.status == CacheItem.DownloadStatus.DOWNLOADED) {
							boolean isCached = cacheAllowed && (activity.audioCacheService != null &&
									item.fileName != null &&
									item.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
							if (isCached) {
								activity.audioCacheService.setItemPinned(fromUri, true);
							} else {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.DownloadStatus.NONE);
							}
							syncNeeded = true;
						}
						CacheItem.DownloadStatus status = item.status;
						// Queued entries start downloading when downloads are allowed and the item
						// can be cached. Entries still marked PLAYING or STREAMING that are no
						// longer the current track are set to STOPPED.
						if (downloadAllowed && status == CacheItem.DownloadStatus.QUEUED) {
							if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								activity.audioCacheService.downloadFile(audioItem.uri);
							}
						} else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) && (!isPlayingPlaylist || !audioItemIsCurrentTrack)) {
							activity.audioCacheService.setItemStatus(fromUri, CacheItem.DownloadStatus.STOPPED);
							syncNeeded = true;
						}
					}
					// For the current track of this playlist the status follows the service:
					// STREAMING or PLAYING while playing, PAUSED while paused.
					if (!isPlayingPlaylist || !audioItemIsCurrentTrack) {
						continue;
					}
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setItemStatus(fromUri, CacheItem.DownloadStatus.STREAMING);
							syncNeeded = true;
							continue;
						}
						activity.audioCacheService.setItemStatus(fromUri, CacheItem.DownloadStatus.PLAYING);
						syncNeeded = true;
						continue;
					}
					if (activity.audioService.isPaused()) {
						activity.audioCacheService.setItemStatus(fromUri, CacheItem.DownloadStatus.PAUSED);
						syncNeeded = true;
						continue;
					}
				}
			} else {
				// Without the audio service only the file checks run; no playback status is
				// touched.
				int listSize = activity.playlist.size();
				for (int i = 0; i < listSize && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String fromUri = audioItem.uri;
					if (activity.audioCacheService.containsItem(fromUri)) {
						CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
						if (item.cached) {
							boolean isCached = cacheAllowed && (activity.audioCacheService != null &&
									item.fileName != null &&
									item.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
							if (isCached) {
								continue;
							}
							activity.audioCacheService.setItemPinned(fromUri, false);
							syncNeeded = true;
						} else if (item.status == CacheItem.DownloadStatus.DOWNLOADED) {
							boolean isCached = cacheAllowed && (activity.audioCacheService != null &&
									item.fileName != null &&
									item.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
							if (isCached) {
								activity.audioCacheService.setItemPinned(fromUri, true);
							} else {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.DownloadStatus.NONE);
							}
							syncNeeded = true;
						}
					}
				}
			}
			return syncNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean syncNeeded = (Boolean)result;
			if (!isCancelled() && syncNeeded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED both replace the playlist
	 * with the manager's, keep this activity's repeat and shuffle modes, sync it with the service
	 * and redisplay it; LOADED also saves it, and EXPANDED hides the refresh progress. NOT_LOADED
	 * starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced: the service gets the new list when it
				// has none or holds the old one.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist target = Audio54753_PlaylistManager.getCurrentPlaylist();
				if (target != null) {
					playlist = target;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			}

			if ("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist target = Audio54753_PlaylistManager.getCurrentPlaylist();
				if (target != null) {
					playlist = target;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshAction();
				return;
			}

			if ("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev442382.app434403.Audio54753.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only an
					// expansion error hides the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshAction();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev442382.app434403.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
