/*
 * Shows a list of soundboard tracks from a Playlist and drives playback, caching, sharing,
 * ringtone setting and track-info dialogs for those tracks. onCreate either builds the playlist
 * straight from resource arrays or asks the Audio54756_PlaylistManager service to load or expand
 * it, and PlaylistManagerReceiver later installs that result and calls refreshList. onStart binds
 * the playback and cache services and registers three local broadcast receivers; onStop saves the
 * playlist, unbinds the services and unregisters the receivers. The playlist is handed to the
 * bound AudioService whenever a track is played, and audio broadcasts update the seek bar and rows
 * only while that service plays this same playlist.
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
import android.support.v4.content.ContextCompat;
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

import com.mivorio.dev442382.app434403.Playlist.RepeatMode;
import com.mivorio.dev442382.app434403.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Hears the transport buttons through onClick, and row taps and long presses through the two
 * AudioListAdapter interfaces; refreshList passes this activity three times when it builds the
 * adapter.
 */
public class Audio54756 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean soundboardFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Request codes for the permission checks made before setting a ringtone,
    // notification sound or alarm sound.
    private static final int MY_REQUEST_RINGTONE = 1;
    private static final int MY_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int MY_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet and
     * matched in onActivityResult; it stays apart from codes 1 to 3, which go to runtime
     * permission requests and come back through onRequestPermissionsResult.
     */
    private static final int CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Both pending fields are set together when a ringtone-type request starts and reset to -1
     * together when it completes, is refused or is cancelled. onActivityResult only retries when
     * both hold real values, and onRequestPermissionsResult takes the track from here because the
     * permission callback carries only the request code.
     */
    private int pendingRequestCode = -1; // request code of the pending permission check
    private int pendingTrackIndex = -1;  // track index of the pending permission check
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept so the title line survives recreation: onSaveInstanceState stores it under "StatusText"
     * and onCreate reapplies it through setStatusText.
     */
    private String statusText;
    /**
     * Only replaced when the reported vibrant colour is not -1, so a missing colour keeps the
     * previous value.
     */
    private int toolbarSwatch;
    /**
     * Holds STREAM until onStart reads the stored player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected of playbackConnection and cleared in onDestroy; handlers check it
     * for null because clicks and broadcasts can arrive before the service has connected.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, downloads and deletions are sent to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown in the RecyclerView. It stays null while an expandable playlist is still
     * being loaded, and it can be replaced by the service's copy on connect or by the manager's
     * copy when a load or expansion finishes.
     */
    private Playlist playlist;
    private int unusedX = -536870913;
    private int unusedY = -536870913;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors.getThemeId, and both share
     * actions use it to name the app when no track text is available.
     */
    int stationId = -1;

    /**
     * Content view of dialog 2, created in onCreateDialog and filled from the trackInfo fields in
     * onPrepareDialog; it is null until that dialog has been built once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, captured from the live ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog; every newly fetched track resets it to
     * 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status built by showTrackInfo; it is empty for non-stream tracks, which
     * hides the whole stream section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, and saved as a Parcelable so a recreated activity can request the info
     * again; it is cleared when a result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch task currently running for dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it with interruption.
     */
    InfoTask activeTask;
    /**
     * URL of the last live stream whose metadata request ended with a bad or missing status. A
     * later request for that same URL skips the network fetch and shows the track without stream
     * details. It is written from the metadata error callback and read when dialog 3 is prepared.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 should show track info; its OK button and cancel clear it, and
     * onPrepareDialog leaves the dialog untouched while it is false.
     */
    boolean trackInfoShowing;

    /**
     * serviceBound only turns true in onServiceConnected, while bindRequested marks that
     * bindService has already been called, so onStart does not issue a second bind while the first
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which Android calls after onPause and before
     * onDestroy when the activity is recreated for a configuration change, and cleared at the end
     * of onPause. onDestroy and onUserLeaveHint read it so that rotating the screen does not stop
     * playback.
     */
    private boolean configurationChanging;
    private boolean pendingAutoPlay;
    /**
     * True when the track resources need the PlaylistManager to expand them. It decides whether
     * onCreate loads through the manager, whether onStop saves the playlist and whether onRestart
     * reloads it, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * refreshInProgress records a refresh animation requested before that menu item existed, so
     * onCreateOptionsMenu can start it late; both are saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private TrackInfoLoader trackLoader;

    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
     * shown text instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * On connect, points the cache service at the shared "audio_cache.dat" file first and then
     * calls mergeAndDeleteCache with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be this app's ServiceBinder; a binder of another class throws a
            // ClassCastException here before any field is set.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio54756_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackLoader = null;
        }

    };

    /**
     * Tracks whether cacheConnection is bound. onStart sets it from the return value of
     * bindService and onStop unbinds only while it is true, since unbinding a connection that was
     * never bound throws IllegalArgumentException.
     */
    private boolean cacheBound;

    /**
     * Feature switches, all on here. The first four gate both the context menu entries added in
     * onCreateItemContextMenu and their handling in onContextItemSelected; shareMenuEnabled keeps
     * or removes the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Track index requested by the creating Intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, by onServiceConnected or refreshList, whichever first runs with both
     * the playlist and the service present, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Phase of the blinking current-time label: each blinker run shows the label while this is
     * true, hides it while false, then flips it, so successive runs alternate.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * fetch callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Wraps the runnable that makes the current-time label blink; each run does nothing until that
     * label has been found by the progress updater or a position broadcast.
     */
    private DelayedRunner blinker = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Decides which copy of the playlist both sides use. If the service holds a non-empty playlist
     * that isSame as this one, the activity adopts the service's object so both share one current
     * index and state; if the service holds nothing or an empty list, it receives this playlist;
     * if it holds a different non-empty list, neither side changes. Any requested track is then
     * started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is handled like a missing one, so this activity's list
                // replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // Adopt the service's copy of this playlist.
                        playlist = servicePlaylist;
                        // The same player type and auto-advance setting that playTrack applies
                        // whenever it hands a playlist over.
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Points the visible adapter at the adopted object so the rows read
                            // from the same playlist the service updates.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If there's no playlist in the service, use this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }

                // A track index provided by the caller starts playback with that track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Clearing both flags before returning keeps refreshList or a later reconnect
                    // from starting the same track again, and the return skips the first-track
                    // fallback below.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }

                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself with a
     * one-second delay for as long as the service reports playing; once playback stops, the loop
     * ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position to report; the label then shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    // The label is looked up lazily because the field starts out null; if the
                    // layout has no such view, only the text update is skipped.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeMessage = TimeFormatter.format(position);
                        currentTimeView.setText(timeMessage);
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
                // Keep the progress bar updated while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sends a LOAD request for "Audio54756_playlist.json" to the manager service. The answer
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver fall back to expandPlaylist. onCreate passes 0 as the maximum age
     * while a track-info dialog is involved and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the PlaylistManager service to load the saved playlist.
        Intent playlistIntent = new Intent("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.action.LOAD",
                null, this, Audio54756_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                "Audio54756_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    private String formatTrackLabel(AudioItem track) {
        // Builds the "listening to" text from the title, artist, album, year and URL.
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With title "Song", artist "Ann", no album and year "1999" the label becomes
                // "Song (Ann, 1999)"; with only album "Live" and year "2001" it becomes "Song
                // (Live, 2001)"; with none of the three the title is left bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else if (hasYear) {
                            label += year;
                        }
                    }
                    title = label + ")";
                }
                // For a remote track the URI follows the label after one space, as in "Song (Ann)"
                // followed by a space and the URI; a local track shows the label alone.
                if (track.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    description = title;
                }
            } else {
                // Without a title the URI alone is used, for local tracks too; a track with
                // neither gives an empty description that is still passed through
                // R.string.listening_to.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The intent carries only resource ids for the track files, titles, descriptions and types
     * plus the file name, so the empty playlist shell, with this activity's name, manual sort and
     * current modes, is handed to the manager through the static setCurrentPlaylist before the
     * service is started. The refresh animation then runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop stops it.
     */
    private void expandPlaylist() {
        // The PlaylistManager expands the playlist from the track resources and saves it
        // afterwards; the PlaylistManagerReceiver picks up the result.
        Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio54756_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio54756/playlist_1";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio54756_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio54756_track_files);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio54756_track_titles);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio54756_track_descriptions);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio54756_track_types);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                "Audio54756_playlist.json");
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping the
     * playlist into the existing one, then restores the saved scroll position. It then starts a
     * requested track, or the first track when pendingAutoPlay is set, but only if the service is
     * stopped or is paused on a different playlist; a service paused on this same list is left for
     * the user to resume. Nothing happens while recyclerView is null.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio54756));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A specific track was requested by the creating Intent.
                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                // Example: the service is paused on a different playlist and the intent asked for
                // track 2, so track 2 starts; had the service been paused on this list, nothing
                // would start. The request is cleared in both cases.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private RepeatMode currentRepeatMode() {
        // The saved preference wins, followed by the playlist and then the AudioService.
        RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffle has no stored preference here: the playlist's mode wins, then the service's, and
     * SEQUENTIAL is used when neither object exists.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "REPEAT_MODE" from the same preference file and key that setRepeatMode writes, so a
     * mode chosen once is used again the next time this screen builds or loads its playlist. A
     * missing key yields OFF, and a stored name that matches no constant makes RepeatMode.valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev442382.app434403.SoundBoardActivity", Context.MODE_PRIVATE);
        return preferences != null ? RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the index stored under "listIndex" in this activity's own preferences, or to the
     * top when nothing was saved; nothing happens before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int previousIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(previousIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row so the list reopens there. Example: if row 4 is half
     * hidden at the top and row 5 is the first complete one, 5 is stored. commit writes
     * synchronously, so the value is on disk before onPause returns or an expansion begins.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no item is laid out yet; don't record it.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences defaultPreferences = getPreferences(Context.MODE_PRIVATE);
            if (defaultPreferences != null) {
                SharedPreferences.Editor editor = defaultPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist isSame as
     * this one; the transport buttons and AudioServiceReceiver use it to decide whether they
     * concern this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(
                audioService.getPlaylist());
    }

    /**
     * From API level M the user must grant the right to change system settings, such as the
     * ringtone, explicitly; earlier levels need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as yes and
     * only PHONE_TYPE_NONE counts as no; that case removes the ringtone menu entry and refuses to
     * set a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, which is looked up
     * again after onStop or playTrack have dropped the cached reference.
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

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track over to a freshly loaded copy of its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Calls from PlaylistManagerReceiver assign the new list to playlist first, so
                // this compares the service's list with the new one. When they are equal the index
                // work is skipped; when the service plays an unrelated list the method returns and
                // the service keeps that list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own index, which is reused unchanged while it
                    // still points at the item the service is playing. Otherwise the playing item
                    // is searched in the new list, first as an item and then by URI, or -1 is used
                    // when nothing plays. Example: the service plays X but its index reads -1, and
                    // X sits at 7 in the new list, so 7 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index the new list cannot hold, including -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before that list
                // replaces the service's, so the handover keeps the state.
                newPlaylist.state = audioService.getPlaylistState();
            }
            // Also reached when the service had no playlist at all, which makes the new list the
            // service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio54756_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 signals that no vibrant colour was extracted, which keeps the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int regularColor) {
        if (vibrantColor != -1) {
            toolbarSwatch = vibrantColor;
        }
    }

    /**
     * Handles the return from the system write-settings screen. When the grant is now present and
     * a ringtone-type request is waiting, it moves on to the storage permission step with the same
     * request code and track; when the user declined, the waiting request is dropped. super runs
     * in every case so other request codes still reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Transport controls. Play hands this playlist to the service and starts it at the playlist's
     * current index, or 0 without a playlist; pause and stop only forward the service's own
     * actions. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat
     * indicator cycles through OFF, ONE_TRACK and ALL_TRACKS, each with a short message.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play needs a connected service; before the connection arrives the tap does
                // nothing.
                if (audioService != null) {
                    // Send this playlist to the service and start from the current position.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    String action = audioService.getPlayAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    // The index is the playlist's current one, which previous and next move while
                    // the service plays another list, so play then starts from the track picked
                    // that way.
                    serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent serviceIntent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent serviceIntent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays a different list, previous only steps this playlist's
                // cursor back and redraws the rows; the service keeps playing its own track. Next
                // behaves the same way going forward.
                if (isPlayingPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent serviceIntent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent serviceIntent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always leads from it
                // back to SEQUENTIAL.
                ShuffleMode fromMode = currentShuffleMode();
                if (fromMode == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode toMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(toMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    ShuffleMode toMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(toMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode fromMode = currentRepeatMode();
                // Example: from ONE_TRACK the next tap selects ALL_TRACKS, stores it and shows the
                // "repeating all songs" text; a third tap returns to OFF.
                switch (fromMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * The item id is the list position passed to ContextMenu.add, and the group id selects the
     * action. Groups 1 to 4 are the ones added in onCreateItemContextMenu. A handled group returns true
     * even when its feature flag turns it into a no-op. Unknown groups and an item id of -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            // item ID is the position of the track within the list adapter
            switch (item.getGroupId()) {
                // Ringtone path: without the write-settings grant, the user is first sent to the
                // system settings page and onActivityResult resumes from there; with the grant,
                // the storage permission is checked next, and setAsRingtone runs only after both.
                // Groups 2 and 3 follow the same route with another ringtone type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(MY_REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsThenSet(MY_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(MY_REQUEST_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsThenSet(MY_REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(MY_REQUEST_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsThenSet(MY_REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                // Shares the formatted track label as plain text through an ACTION_SEND activity;
                // an empty label falls back to the app name, and a missing playlist or track only
                // shows an error message.
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String description = formatTrackLabel(track);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ThemeColors.getAppName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Remembers the track and opens the progress dialog; onPrepareDialog then finds
                // pendingItem and starts the fetch for it.
                case 6:
                    // Show the track info dialog for this track.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download this track and start playing it once downloaded.
                    // Only remote tracks that aren't live streams can be downloaded.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            // Two PendingIntents are built, each with a fresh request code from
                            // IdGenerator, because PendingIntents whose intents differ only in
                            // extras and share a request code are treated as the same one and
                            // would keep the first extras. One reloads the saved playlist through
                            // the manager; the other asks SoundboardService to play this track
                            // index of this playlist.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev442382.app434403.audio.action.PLAY",
                                    null, this, SoundboardService.class);
                            serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio54756_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio54756_PlaylistManager.createLoadIntent(
                                    this, "Audio54756_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent servicePendingIntent = PendingIntent.getService(
                                    this, requestId, serviceIntent, 0);
                            if (servicePendingIntent != null) {
                                if (cacheService != null) {
                                    // Cache service is bound, so use it directly.
                                    cacheService.download(track.uri, false, true, servicePendingIntent);
                                } else {
                                    // Cache service is not bound, so send an intent
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT",
                                            servicePendingIntent);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download this track only. Do not start playing.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Same eligibility as group 11: only cacheable tracks that are not live
                        // streams are downloaded, and any other track is ignored without a
                        // message.
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                // Cache service is bound, so use it directly.
                                cacheService.downloadFile(track.uri);
                            } else {
                                // Cache service is not bound, so send an intent
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel an active download.
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound cache service; without it this selection does
                        // nothing.
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelItemDownload(track.uri);
                        }
                    }
                    break;

                // Both groups start the chosen track through playTrack, as a row tap does.
                case 14:
                case 15:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause applies only when the service plays this playlist and the chosen row
                    // is its current track; for any other row the selection does nothing. Group 17
                    // stops playback under the same condition.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);

                            String action = audioService.getPauseAction();
                            Intent serviceIntent = new Intent(action, null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);

                            String action = audioService.getStopAction();
                            Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentTrack = false;
                        boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                            isCurrentTrack = true;
                        }
                        // For the playing track the service releases it before the cache priority
                        // is set to 0; for any other track only the priority is set, which needs
                        // the bound cache service. The rows are redrawn only when something
                        // changed.
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);

                            audioService.releaseCurrentTrack();
                            if (cacheService != null) {
                                String url = playlist.getItemUri(itemId);
                                cacheService.setItemPriority(url, 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                String url = playlist.getItemUri(itemId);
                                cacheService.setItemPriority(url, 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService == null) {
                                // Cache service is not bound, so send an intent
                                Intent intent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                // Cache service is bound, so use it directly.
                                cacheService.deleteItem(track.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and menu state, then obtains the playlist. When the
     * manager is idle, an expandable playlist is loaded asynchronously and stays null until
     * PlaylistManagerReceiver delivers it, while a plain one is built straight from the resource
     * arrays and shown at once. When the manager is already busy, no new request is started and
     * only the expandable flag and the refresh animation are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio54756_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // The layout manager is installed here because refreshList, restoreScrollPosition and
        // saveScrollPosition all rely on it and on the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ThemeColors.getThemeId(this);
        }

        boolean recreateInfoDialog = false;
        // The track-info fields restored here feed onPrepareDialog when Android shows the managed
        // dialogs again after recreation; a restored pendingItem means a fetch was still running
        // and will be requested again.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                recreateInfoDialog = true;
            }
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // A negative index means no track is played automatically. A recreated screen has
            // used it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Checking the manager first keeps this activity from starting a second load or expansion
        // while one is still in progress.
        if (!Audio54756_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio54756_track_types,
                    R.array.Audio54756_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being shown.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (trackInfoShowing || recreateInfoDialog) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Without expandable resources the playlist is built synchronously from the four
                // resource arrays, with the same name, sort order, modes and owner that
                // expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio54756/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio54756_track_files,
                        R.array.Audio54756_track_titles,
                        R.array.Audio54756_track_descriptions,
                        R.array.Audio54756_track_types);
                resourceExpander.sortMode = Playlist.SortMode.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated activity has already restored
            // them from the saved state above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio54756_track_types, R.array.Audio54756_track_files);
            }
            if (Audio54756_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Record the rotation so onPause can tell a rotation from leaving the screen
            displayRotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate records the rotation; if no display was available there, onPause never
     * finds a matching rotation, so a pause then leaves playback running.
     */
    private int displayRotation = -1;

    /**
     * Builds "soundboard_event" by lower-casing the analytics activity type.
     */
    private static String eventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate
     * progress dialog. Android calls this once per id and reuses the dialog afterwards, so
     * per-show content belongs in onPrepareDialog, and removeDialog(3) is used so the next
     * showDialog(3) builds and prepares a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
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
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling just closes the dialog; with a task,
                        // the task is interrupted, the request forgotten and the dialog removed so
                        // it is rebuilt next time.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Trims the options menu to the enabled features: the share action is either pinned to the
     * toolbar with its icon or removed, and the refresh action is kept only when needRefreshAction
     * is set. A refresh animation requested before the menu existed is started here, once
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop playback unless the activity is only being recreated for a configuration change.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }

        // During a configuration change onSaveInstanceState has already stored pendingItem, so
        // clearing it and cancelling the task here does not stop the recreated activity from
        // fetching again.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Android calls this when the user leaves the activity on purpose, for example with the Home
     * key, before onPause.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playback unless the activity is only being recreated for a configuration change.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }
    }

    /**
     * Returns true for items handled here and passes the rest to super; the repeat items return
     * false without a playlist, which also hands them to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // This item only reports that there is no current track; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is stored first because the expansion replaces the playlist,
                // and refreshList then restores the stored position.
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Prefers what the service reports, while it is active: its now-playing text unless
            // that is empty or equals the "no track" string, followed by the URI of a remote
            // current item. Example: text "Track A" with a remote item gives the listening_to text
            // for "Track A", a space and the URI. Otherwise the playlist's current track is
            // formatted, and the app name is used when nothing else yields text.
            case R.id.share:
                String content = "";
                if (audioService != null && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null && serviceTrack.isRemote()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += serviceTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = formatTrackLabel(playlist.getCurrentItem());
                }
                if (content.length() == 0) {
                    content = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Example: created at rotation 0 and paused at rotation 1 means the screen turned, so playback
     * continues; paused at rotation 0 means the user left, so the stop action is sent. The scroll
     * position is saved and configurationChanging cleared afterwards, whether or not anything was
     * playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // If the rotation is unchanged the screen did not rotate, so stop playback.
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (displayRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
            }
        }
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * True for a non-null URL other than the last failed one; a null URL counts as not new, so no
     * fetch is ever started for it.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Called by the stream metadata listener. The task and request are cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread after the progress dialog
     * is removed. Without usable info, or with the shared empty info, only the item title is
     * shown; otherwise the current song is added below the title and a status block lists state,
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared for streams.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Tune" become "Radio
                            // One", an empty line, then "Tune".
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        description = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + line;
                        description += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + line;
                        description += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + line;
                        description += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + line;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog fills nothing while this
                    // flag is false.
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, each optional section's heading,
     * divider and text are shown or hidden together depending on whether the field has text, and
     * the restored scroll offset is posted so it applies after the text has been laid out. For
     * dialog 3 the fetch for pendingItem is started, so a progress dialog shown again after
     * recreation restarts the request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog was closed or its view was never inflated.
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the "no title" text instead.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView == null) {
                        return;
                    }
                    // Restore the saved scroll position
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Start fetching the info for the requested track.
            if (pendingItem != null) {
                final AudioItem requestedItem = pendingItem;
                // Live streams get stream metadata; a URL that failed last time skips the fetch
                // and shows the plain item at once.
                if (requestedItem.trackType.isLiveStream()) {
                    if (isNewFailedUrl(requestedItem.uri)) {
                        // Fetch the Shoutcast metadata unless this URL already failed.
                        pendingItem = requestedItem;
                        MetadataFetcher.MetadataListener metadataListener =
                                new MetadataFetcher.MetadataListener() {
                                    @Override
                                    public void onMetadataLoaded(ShoutcastInfo info) {
                                        showTrackInfo(requestedItem, info);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                        // Remember the URL so later requests skip the fetch
                                        if (errorCode == MetadataFetcher.ERROR_BAD_STATUS
                                                || errorCode == MetadataFetcher.ERROR_NO_STATUS) {
                                            // Only bad-status and no-status errors mark the URL;
                                            // other error codes leave it open for another attempt.
                                            lastFailedUrl = url;
                                        }
                                    }
                                };
                        MetadataFetcher fetcher = new MetadataFetcher(metadataListener);
                        // activeTask points at the fetcher so that cancelling the progress dialog
                        // can interrupt it.
                        activeTask = fetcher;
                        fetcher.execute(requestedItem.uri);
                    } else {
                        showTrackInfo(requestedItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = requestedItem;
                    // Shared by both file-based tasks: it closes the progress dialog and shows the
                    // item's title and description with the artist, album and year from the
                    // result, or empty strings when the result is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            pendingItem = null;
                            trackInfoTitle = requestedItem.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = requestedItem.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            activeTask = null;
                            showDialog(2);
                        }
                    };
                    // Ordinary files and URLs are read through their URI, while bundled assets
                    // need an AssetFileDescriptor opened through the AssetManager.
                    if (!requestedItem.isAsset()) {
                        MetadataAsyncTask metadataTask = new MetadataAsyncTask(callback);
                        activeTask = metadataTask;
                        metadataTask.execute(requestedItem.uri);
                    } else {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                        activeTask = metadataTask;
                        try {
                            String url = requestedItem.uri;
                            // Assets are looked up under the playlist's folder. For example, a
                            // folder "sounds" and a URL "a.mp3" give "sounds/a.mp3". An empty or
                            // null folder, or a restored request before the playlist has loaded,
                            // uses the URL unchanged.
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                url = assetsFolder + "/" + url;
                            }
                            // openFd works only for assets stored uncompressed in the package; a
                            // compressed or missing asset throws an IOException, handled below.
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            metadataTask.execute(fd);
                        } catch (IOException e) {
                            // A failed asset still opens the info dialog, with title and
                            // description but no tag fields, posted to the handler like the other
                            // results.
                            e.printStackTrace();
                            activeTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        activeTask = null;
                                        trackInfoTitle = requestedItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // Reached when dialog 3 is prepared without a pending track; the progress dialog
                // is removed and a message shown instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio54756.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF and any unlisted mode
     * select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. With the storage permission
     * granted the sound is set at once and the pending request cleared. Without it, a rationale
     * dialog comes first when Android asks for one, and its OK button requests the permission with
     * the stored request code; otherwise the permission is requested directly. Either way the
     * answer arrives in onRequestPermissionsResult.
     */
    private void requestPermissionThenSet(int requestCode, int itemIndex) {
        // Check and, if needed, request the storage permission at runtime.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio54756.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted.
            switch (requestCode) {
                case MY_REQUEST_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_REQUEST_ALARM_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes the storage permission step started by requestPermissionThenSet. Only one
     * permission is requested, so only the first result is checked, and the track comes from
     * pendingTrackIndex. The pending request is cleared for every code, including codes passed on
     * to super, and a refusal sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MY_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not yet change system settings: a confirmation dialog explains
     * the need, and its OK button opens the system page for this package. The negative button or
     * dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev442382.app434403"));

                        // The result is checked in onActivityResult, which retries the operation.
                        startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands a track to SetRingtoneService after checks that each end with a message when they
     * fail: external storage must be mounted, the playlist must exist and hold the index, live
     * streams are refused, and a ringtone, though not a notification or alarm sound, needs a phone
     * radio. The service receives the item, the playlist's folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Only the fully mounted state counts; a read-only or absent card reports as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only expandable playlists are refreshed on return to the screen: a manager status of
     * EXPANDED starts a new expansion, SAVED reloads the saved copy up to a day old, and any other
     * status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio54756_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads. The scroll offset is read from the live ScrollView only
     * while the info dialog is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Looks up the seek bar again, since onStop drops it, and binds the playback and cache
     * services unless they are already bound; BIND_AUTO_CREATE creates a service that is not yet
     * running. Each of the three local receivers is registered only while its field is null, which
     * pairs every registration with one unregister call in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = findViewById(R.id.seek_bar);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev442382.app434403.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so onStop does not unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442382.app434403.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops view references and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio54756_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or lost binding is unbound too. bindRequested is reset together with
        // serviceBound so that the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that onStart and setStatusText look the views up again instead of holding
        // them across a stop.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Expanding the refresh item's action view is the animation; once it has started,
     * refreshInProgress is cleared so onCreateOptionsMenu does not start it a second time.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start once the menu item is available.
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when the menu exists and also clears any deferred request,
     * so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    // The playlist holds the mode, and the service shares it while it plays this list.
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Without a playlist the mode is kept nowhere and only the message is shown.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the mode in the service, the playlist and the shared preferences; the preference is
     * what currentRepeatMode reads first, so the choice outlives both objects. A null or empty
     * message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev442382.app434403.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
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

    /**
     * Hands the playlist to the manager through the static setter, since the SAVE intent carries
     * only the file name, then asks it to write "Audio54756_playlist.json".
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.action.SAVE",
                null, this, Audio54756_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME",
                "Audio54756_playlist.json");
        Audio54756_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the playlist's cursor to the index first, so the cursor changes even when nothing can
     * be played. Playback starts only when the adapter has an item at that index and the service
     * is connected: the playlist is handed over with auto-advance off, the play action carries the
     * index, and the cached title view is dropped. When serviceBound is false, the service is
     * bound again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the entries for groups 1 to 4, using the row position as the item id so
     * onContextItemSelected knows the track. Invalid positions get no entries at all, a missing
     * track gets the generic header, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // ---------------------------------------- //
    // Broadcast receiver for PlaylistManager   //
    // ---------------------------------------- //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs playlists that the manager has loaded or expanded. The service check and both
         * modes are read before the playlist field is replaced, because each compares against or
         * reads from the old list; the new list then takes over the activity's repeat and shuffle
         * modes, is synced to the service, shown and, after a load, saved again. A failed load
         * falls back to expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Counts as playing this playlist also when the service has no playlist at all, so
                // a service without a list receives the new one below.
                boolean serviceIsPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                RepeatMode activityRepeatMode = currentRepeatMode();
                ShuffleMode activityShuffleMode = currentShuffleMode();
                Playlist managerPlaylist = Audio54756_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Keep the activity's repeat and shuffle modes
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceIsPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                RepeatMode activityRepeatMode = currentRepeatMode();
                ShuffleMode activityShuffleMode = currentShuffleMode();
                Playlist managerPlaylist = Audio54756_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Keep the activity's repeat and shuffle modes
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The animation started by expandPlaylist ends here whether or not the manager
                // supplied a playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev442382.app434403.Audio54756.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Expanding failed, so stop the refresh animation.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ---------------------------------------- //
    // Broadcast receiver for SetRingtone...    //
    // ---------------------------------------- //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev442382.app434403.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ---------------------------------------- //
    // Broadcast receiver for audio service     //
    // ---------------------------------------- //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the rows, seek bar and status line in step with the playback service, but only for
     * broadcasts that arrive while the service plays this playlist. State changes redraw the rows,
     * position changes set the seek bar's maximum from the service's duration before the progress
     * and time label, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about this playlist are of interest.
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
                    int seekPosition = intent.getIntExtra("com.mivorio.dev442382.app434403.extra.SEEK_POSITION", 0);
                    // The maximum is set before the progress because a progress bar clamps
                    // progress to its current maximum.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeMessage = TimeFormatter.format(seekPosition);
                        currentTimeView.setText(timeMessage);
                    }
                }

            } else if ("com.mivorio.dev442382.app434403.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // ------------------------------------------------- //
    //  Cache synchronization task                       //
    // ------------------------------------------------- //

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reconciles the cache service's records with the files on disk and with playback for each
         * track of the activity's playlist, on a background thread. activity must be assigned
         * before execute, because doInBackground reaches the playlist and both services through
         * it. Cancellation is checked before each track, and onPostExecute redraws the rows only
         * when something changed and the task was not cancelled.
         */
        Audio54756 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = ConnectionState.isCacheAvailable();
                boolean downloadingAllowed = ConnectionState.canDownload();
                // With the playback service connected, the playing statuses and queued downloads
                // are handled too; without it only the cached and downloaded checks in the else
                // branch run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead;
                    // every update below that needs a playing track also requires
                    // playingThisPlaylist.
                    AudioItem currentTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String urlString = track.uri;
                            boolean trackIsPlaying = track.matches(currentTrack);
                            if (activity.cacheService.containsItem(urlString)) {
                                CacheItem item = activity.cacheService.getCacheItem(urlString);
                                // A cached entry stays pinned only while caching is available and
                                // its file name resolves through getItemPath to an existing file.
                                // Example: an entry whose file was deleted is unpinned and the run
                                // is marked as changed.
                                if (item.cached) {
                                    boolean pinned = true;
                                    if (!cachingAllowed || activity.cacheService == null) {
                                        pinned = false;
                                    } else {
                                        String cacheFileName = item.fileName;
                                        if (cacheFileName == null || cacheFileName.length() == 0) {
                                            pinned = false;
                                        } else {
                                            String path = activity.cacheService.getItemPath(cacheFileName);
                                            File audioFile = new File(path);
                                            if (!audioFile.exists()) {
                                                pinned = false;
                                            }
                                        }
                                    }
                                    if (!pinned) {
                                        activity.cacheService.setItemPinned(urlString, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    // A downloaded entry whose file exists is pinned; one whose
                                    // file is gone, or any entry while caching is unavailable, is
                                    // reset to NONE. Both outcomes count as a change.
                                    boolean exists = true;
                                    if (!cachingAllowed || activity.cacheService == null) {
                                        exists = false;
                                    } else {
                                        String cacheFileName = item.fileName;
                                        if (cacheFileName == null || cacheFileName.length() == 0) {
                                            exists = false;
                                        } else {
                                            String path = activity.cacheService.getItemPath(cacheFileName);
                                            File audioFile = new File(path);
                                            if (!audioFile.exists()) {
                                                exists = false;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setItemPinned(urlString, true);
                                    } else {
                                        // The cached file is gone, so reset the item.
                                        activity.cacheService.setItemStatus(urlString,
                                                CacheItem.DownloadStatus.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.DownloadStatus status = item.status;
                                // Queued downloads start only while downloading is allowed and the
                                // track is cacheable and not a live stream.
                                if (downloadingAllowed && status == CacheItem.DownloadStatus.QUEUED) {
                                    boolean downloadable = track.isCacheable()
                                            && !track.trackType.isLiveStream();
                                    if (downloadable) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if (status == CacheItem.DownloadStatus.PLAYING
                                        || status == CacheItem.DownloadStatus.STREAMING) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track of this list is marked STOPPED.
                                    if (!playingThisPlaylist || !trackIsPlaying) {
                                        activity.cacheService.setItemStatus(urlString,
                                                CacheItem.DownloadStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // status as it was.
                            if (playingThisPlaylist && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(urlString,
                                                CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(urlString,
                                                CacheItem.DownloadStatus.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(urlString,
                                            CacheItem.DownloadStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // AudioService is not bound.
                    int size = activity.playlist.size();
                    // Same cached and downloaded checks as above, without any playing statuses or
                    // queued downloads.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String urlString = track.uri;
                            if (activity.cacheService.containsItem(urlString)) {
                                CacheItem item = activity.cacheService.getCacheItem(urlString);
                                if (item.cached) {
                                    boolean pinned = true;
                                    if (!cachingAllowed || activity.cacheService == null) {
                                        pinned = false;
                                    } else {
                                        String cacheFileName = item.fileName;
                                        if (cacheFileName == null || cacheFileName.length() == 0) {
                                            pinned = false;
                                        } else {
                                            String path = activity.cacheService.getItemPath(cacheFileName);
                                            File audioFile = new File(path);
                                            if (!audioFile.exists()) {
                                                pinned = false;
                                            }
                                        }
                                    }
                                    if (!pinned) {
                                        activity.cacheService.setItemPinned(urlString, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    boolean exists = true;
                                    if (!cachingAllowed || activity.cacheService == null) {
                                        exists = false;
                                    } else {
                                        String cacheFileName = item.fileName;
                                        if (cacheFileName == null || cacheFileName.length() == 0) {
                                            exists = false;
                                        } else {
                                            String path = activity.cacheService.getItemPath(cacheFileName);
                                            File audioFile = new File(path);
                                            if (!audioFile.exists()) {
                                                exists = false;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setItemPinned(urlString, true);
                                    } else {
                                        // The cached file is gone, so reset the item.
                                        activity.cacheService.setItemStatus(urlString,
                                                CacheItem.DownloadStatus.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCache = activity.cacheService;
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, where the adapter may be notified; a cancelled task changes no
         * views.
         */
        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter theAdapter = activity.recyclerView.getAdapter();
                    if (theAdapter != null) {
                        theAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
