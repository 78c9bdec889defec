/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound audio
 * service, sending it play, pause, stop, previous and next intents. The playlist is built straight
 * from resource arrays, or, when those describe an expandable list, is loaded, expanded and saved
 * by Audio54757_PlaylistManager, which hands the result back through its static loaded-playlist
 * slot and a local broadcast. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Context-menu actions set ringtones
 * after settings and storage permission round-trips, manage cached downloads and show track info
 * fetched by background tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: for the transport buttons, and for the
 * adapter's item clicks and context-menu requests, since refreshList passes this for both adapter
 * listener arguments.
 */
public class Audio54757 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean verbose = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last text put in the title view, including service error messages, so
     * onSaveInstanceState can store it and onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder's service reference and cleared in onDestroy. It
     * is null until the first connection arrives, which is why every use below checks it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Written both from the return value of bindService in onStart and from onServiceConnected;
     * onStop unbinds only while it is true, and onStart binds only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Null until the cache connection arrives. Context-menu download and delete actions fall back
     * to startService intents with DOWNLOAD or DELETE actions while it is null, so they work
     * before the bind completes.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so that a running scan stops touching the services the
     * activity is about to unbind.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections each time the
     * dialog is shown, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text. Each fresh result resets it to 0; a value restored
     * from the bundle is applied in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * This and the next five strings are exactly what dialog 2 displays. They are filled by
     * setShoutcastTrackInfo or a track-info callback before showDialog(2), and saved in the bundle
     * so the dialog can be rebuilt after recreation; a null or empty one hides its whole section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), because onPrepareDialog
     * reads it to choose a fetcher; it is also saved as "GettingTrackInfo", so a restore counts as
     * a track-info request in progress.
     */
    AudioItem pendingItem;

    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * each result path sets it back to null.
     */
    InfoTask pendingTask;

    /**
     * Volatile so that a value written by the metadata error callback, on whatever thread it runs,
     * is seen by the next isNewFailedUrl check on the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * Decides how the list is built: true sends loading through the playlist manager service,
     * false builds it from resources in onCreate. onStop saves and onRestart reloads only while it
     * is true, and it is kept in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is started as soon as both the service and the playlist are present;
     * onServiceConnected and refreshList clear it once it has been acted on.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. onDestroy and
     * onUserLeaveHint stop playback only while it is false, so a configuration change does not cut
     * the audio.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before the menu exists and when the refresh entry was
     * removed, in which case startRefreshProgress records its request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshItem;

    /**
     * A refresh-progress request made before the menu existed; onCreateOptionsMenu acts on it once
     * refreshItem is found, and it is saved in the bundle so a rotation mid-expansion keeps the
     * spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh entry in the options menu. It is set only when the playlist is expandable,
     * because only then can the manager re-expand it.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel clear it.
     * onPrepareDialog fills the view only while it is true, and onCreate uses it to load the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. PlaylistManagerReceiver can replace it, and
     * onServiceConnected swaps in the service's own object when both describe the same list, so
     * the screen and the service then share one instance and its current index.
     */
    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView titleView;

    /**
     * Set from onToolbarSwatchReady; a swatch color of -1 leaves the previous value.
     */
    private int toolbarColor;

    /**
     * -1 means no theme resolved yet; onCreate fills it from ThemeColors, and the share fallback
     * text uses it to get the app name.
     */
    int colorTheme = -1;

    /**
     * Together with pendingTrack this carries a ringtone request across the settings screen and
     * the permission dialog. Type 1 is ringtone, 2 notification and 3 alarm; -1 in either field
     * means nothing is pending, and every outcome resets both.
     */
    private int pendingType = -1;

    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    private int customColor = -536870913;

    private int customTextColor = -536870913;

    /**
     * serviceBound turns true when the connection arrives, and serviceBinding as soon as
     * bindService is called. onStart skips binding while either is set, and onStop unbinds if
     * either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; no code in this class reassigns them.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    /**
     * When true the share entry is forced onto the toolbar as an action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Blink state read and flipped by blinkRunner: true means the time view is currently
     * invisible.
     */
    private boolean timeHidden = false;

    /**
     * Created with the activity, so runnables posted to it from background callbacks run on the
     * thread that created the activity, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation recorded in onCreate; onPause stops playback only when the current rotation still
     * matches it.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once both the service and the playlist exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls it
            // directly instead of going through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Both are needed before a hand-over; if the playlist loads later, refreshList and the
            // manager receiver do the same work.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list the same as ours, ours is
                // replaced by the service's object so the adapter shows the service's current
                // track. A different non-empty list in the service is left alone, and an empty or
                // null one receives our playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 1 with auto-advance off is applied on every hand-over in
                        // this class, here and in playTrack and syncServicePlaylist.
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }
                // An explicit autoplay index wins over the generic pendingAutoPlay request and
                // clears both, so at most one track is started per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is switched to the shared cache file first, then the old per-screen
            // cache file is merged into it and deleted.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio54757_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader is tied to the cache service, so it is dropped when the connection goes.
            trackInfoLoader = null;
        }
    };

    // Toggles the visibility of the current time view.
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so until the first time
            // text is written the toggle does nothing.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // INVISIBLE rather than GONE, so the layout keeps its space and neighbouring
                // views do not shift on each toggle.
                if (timeHidden) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeHidden = !timeHidden;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself once a second only while the service reports playing, so after a
            // pause or stop it has to be posted again to restart the updates.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then shows
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio54757.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. With title "Song", artist "A" and year "1999" the text
     * is "Song (A, 1999)"; with only album "B" it is "Song (B)"; with no extras it is just "Song".
     * A remote item gets a space and its uri appended. Without a title the uri alone is used, and
     * a null item gives empty text. The result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // The opening parenthesis is added only when at least one of the three extras is
                // present, and the separators depend on which came first: a comma precedes album
                // or year only when something is already inside the parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title = (new StringBuilder(String.valueOf(title))).append(" (").toString();
                    if (hasArtist) {
                        title = (new StringBuilder(String.valueOf(title))).append(artist).toString();
                        if (hasAlbum) {
                            title = (new StringBuilder(String.valueOf(title))).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            title = (new StringBuilder(String.valueOf(title))).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        title = (new StringBuilder(String.valueOf(title))).append(album).toString();
                        if (hasYear) {
                            title = (new StringBuilder(String.valueOf(title))).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        title = (new StringBuilder(String.valueOf(title))).append(year).toString();
                    }
                    title = (new StringBuilder(String.valueOf(title))).append(")").toString();
                }
                text = title;
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = (new StringBuilder(String.valueOf(title))).append(" ").toString();
                    }
                    text = (new StringBuilder(String.valueOf(text))).append(audioItem.uri).toString();
                }
            } else {
                // Without a title the uri is used whether or not the item is remote, so there is
                // no duplicate uri append on this path.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request before anything else, because the permission result arrives later in
     * onRequestPermissionsResult and reads pendingTrack there. Without permission it either shows
     * the rationale dialog or asks directly using the type as the request code; with permission it
     * calls setSound at once, mapping type 1 to sound 1, 2 to 2 and 3 to 4.
     */
    private void requestStoragePermissionAndSet(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio54757.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, type);
            return;
        }
        switch (type) {
            case 1:
                setSound(track, 1);
                break;
            case 2:
                setSound(track, 2);
                break;
            case 3:
                setSound(track, 4);
                break;
            default:
                break;
        }
        // Cleared after the immediate path as well, so a stale request cannot run again from
        // onActivityResult.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The manager reads the named JSON file and answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles; the max age is
     * forwarded unchanged, and onCreate passes 0 while track info is involved.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.action.LOAD", null, this, Audio54757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54757_playlist.json");
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. The empty-info check is by reference against
     * ShoutcastInfo.empty(). With info present the title becomes the stream title, two line
     * separators and the song title, and the status block has five lines: online or offline,
     * current and unique listeners, peak, max and bitrate. Artist, album and year are always
     * blanked, so only title, stream status and description can show.
     */
    private void setShoutcastTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The pending fields are cleared at once, and the dialog swap is posted to the handler so
     * removeDialog and showDialog run on the activity's thread whichever thread delivers the
     * result.
     */
    private void onTrackInfoReady(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    // The playlist holds the mode, and the service shares it while it plays this list.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle is not written to preferences: getShuffleMode reads it back from this playlist,
        // so the value lasts only as long as the playlist object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pushes the mode to the service, the playlist and the shared preferences, which getRepeatMode
     * reads first; the enum name is stored so loadRepeatMode can turn it back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev442382.app434403.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode, even in the same click,
                // already sees the new value.
                editor.commit();
            }
        }
        // A null or empty message changes the mode silently; the options-menu items pass null.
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
     * The same click listener is attached to OK and Cancel and tells them apart by the button id;
     * the cancel listener covers back presses and taps outside, which invoke no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * path comes from the cache service and only its existence on disk is checked.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastFailedUrl. onPrepareDialog passes a stream URI
     * here, and lastFailedUrl is set after a metadata failure with error -1 or -3. Such a stream is
     * therefore skipped until a different value is stored.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Used when system settings cannot be written yet. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues with the storage check
     * once that screen returns.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev442382.app434403"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already plays the current list, only its playback state is
                // copied. When it plays a list that differs from both the current one and the new
                // one, nothing is handed over, so an unrelated list in the service is not
                // replaced.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item. Otherwise the new list is searched by item and then by uri;
                    // for example, if the service plays uri "b" and "b" now sits at position 3,
                    // the new current index becomes 3.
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
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it was.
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
     * The title view is looked up lazily because playTrack and onStop null it; the text is stored
     * first so it survives even when the view is missing.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist cursor, then reads the item from the adapter rather than the playlist, so
     * nothing plays before refreshList has attached an adapter. The playlist is handed to the
     * service before the play intent, whose track index tells the service where to start.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            titleView = null;
            // Binding with the same play intent covers the case where the service was not yet
            // bound; onServiceConnected then runs its own hand-over.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in a fixed order, each failure ending in a toast: external storage mounted, playlist
     * present, valid index, not a live stream, and telephony when the sound type is 1 (ringtone).
     * Only after all pass does SetRingtoneService get the item, the playlist folder and the sound
     * type.
     */
    private void setSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sound type 4 is the alarm, 1 the ringtone and 2 the notification sound; any other value
     * throws, so callers must pass the mapped sound type, not the menu type 3.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Always returns "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist carrying the current name, sort, shuffle and repeat settings and
     * puts it in the manager's static slot before the EXPAND request, which then adds the tracks
     * from the four resource arrays and saves the result to the JSON file. The answer comes as
     * PLAYLIST_EXPANDED, which stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio54757_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio54757/playlist_2";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio54757_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54757_track_files);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54757_track_titles);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54757_track_descriptions);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54757_track_types);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54757_playlist.json");
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise only swaps its playlist, then restores the
     * scroll position. Autoplay starts only when the service is stopped, or paused on a different
     * list; && binds tighter than ||, so a service paused on this same list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio54757));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when the service was busy and nothing
                // started, so it fires at most once.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The preference wins. loadRepeatMode returns null only when the preferences object is null,
     * and otherwise defaults to OFF, so the playlist and service fallbacks matter only in that
     * null case.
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
     * The local starts as null, so the mode always comes from the playlist, else the service, else
     * SEQUENTIAL.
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

    /**
     * Reads the name stored by setRepeatMode; valueOf throws IllegalArgumentException if the
     * stored text matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev442382.app434403.SoundBoardActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to 0
     * when none was saved; refreshList calls this after each adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty or not yet laid out list,
     * is saved as 0. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is playing from a list the same as the one shown; prev, next and
     * AudioServiceReceiver use it to decide whether service events concern this screen.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API 23 no separate grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists, otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        } else {
            startProgressWhenReady = true;
            return;
        }
    }

    /**
     * Clears any deferred request too, so a later menu build does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The current playlist is placed in the manager's static slot before the SAVE request, which
     * writes that object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.action.SAVE", null, this, Audio54757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54757_playlist.json");
        Audio54757_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the row position in its item id, which
     * onContextItemSelected decodes. The ringtone entry needs telephony as well as its flag;
     * nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio54757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // Other request codes are handled only by the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with player type 1.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving the mode
                // and showing a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog sees pendingItem
        // and starts the matching info fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 are ringtone, notification and alarm. The write-settings grant is
            // obtained first when missing, and the storage permission step follows from
            // onActivityResult.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // Group 4 shares one item; the app-name fallback is used when the built text is empty.
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ThemeColors.getAppName(this, colorTheme)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 11 downloads a cacheable, non-live item and plays it afterwards. A play
            // PendingIntent for SoundboardService carries the index, playlist id, manager
            // preference prefix, title and a nested PendingIntent that reloads the playlist, and
            // is handed to the cache service as the autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because the platform
                        // reuses an existing PendingIntent with the same code and an equal intent,
                        // which would return stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev442382.app434403.audio.action.PLAY", null, this, SoundboardService.class);
                        playIntent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_MANAGER_PREFIX", Audio54757_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev442382.app434403.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio54757_PlaylistManager.createLoadIntent(this, "Audio54757_playlist.json");
                        playIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without autoplay, through the bound service when available, else
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download and needs the bound cache service; nothing happens
            // without it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelItemDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both simply play the selected row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the row is the service's current track on
            // this same list, so they cannot interrupt another list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 releases the player's track when the row is the one playing, and sets its
            // cache priority to 0 when the cache service is bound; the list is redrawn only if one
            // of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.releaseCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass, and every handled group returns true.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The list and its layout manager are set up before any path below can call refreshList,
        // which needs recyclerView.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio54757_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1) {
            colorTheme = ThemeColors.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog state and flags. A saved pending item counts as restoring track info
        // even if the dialog was not showing, which affects the max age passed to the load below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded through it and a fixed list is
        // built from the resource arrays and shown at once. When the manager is busy, the screen
        // waits for its broadcast and shows the spinner only during an expansion.
        if (!Audio54757_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio54757_track_types, R.array.Audio54757_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is shown or being restored. Otherwise
                // one day is passed.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio54757/playlist_2";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio54757_track_files, R.array.Audio54757_track_titles, R.array.Audio54757_track_descriptions, R.array.Audio54757_track_types);
                withTracks.sortMode = Playlist.SortMode.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Only a fresh start needs this; after recreation both flags come from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio54757_track_types, R.array.Audio54757_track_files);
            }
            if (Audio54757_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded after setup; onPause compares against it to tell a rotation
        // from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 inflates the track info layout once and keeps the view in trackInfoView; OK
            // and cancel both clear showingTrackInfo so a later recreation does not reopen it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the request and
                // removes the dialog, so a new request builds it again; without a task the cancel
                // does nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The inner null check repeats the outer one; either way the share item is shown as an
        // action with the share icon.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner request made before
        // the menu existed is honored here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload takes the inflater and a flag; its result is returned as this
        // method's.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout that onCreate filled.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped on a real destroy but not during a configuration change, when
        // retainingInstance was set by the retain callback.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // The service reference is dropped after the stop intent was built, since the intent needs
        // the service's action and class.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // No current track is tracked on this screen, so this entry always answers with a
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is re-expanded, because the
            // PLAYLIST_EXPANDED handler calls refreshList, which restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat entries act only with a playlist and otherwise fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With an active service the share text comes from its now-playing text, skipping
                // the no_track placeholder, plus the current item's uri when remote. Without it
                // the playlist's current item is used, and with neither the app name fills in.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, colorTheme)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Any entry not handled here is offered to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the screen is paused for any reason other than a rotation; a
        // rotation changes getRotation, so playback survives it.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop only when the pause is not caused by a rotation.
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Reset here; during a configuration change the retain callback runs after this and sets
        // it again before onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog, not only the first, so the view is refilled with the current
        // strings each time.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown together or removed together,
            // so an empty field leaves no gap.
            if (showingTrackInfo && trackInfoView != null) {
                // The title falls back to track_has_no_title when empty, so the title line always
                // has text.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // The scroll is posted so it runs after the text has been laid out, when
                        // the restored offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The return only skips the last return; every section has been handled by
                        // this point.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the stored item. Live streams go to MetadataFetcher
            // unless the uri is the one that last failed, which shows only the basic info at once;
            // assets are read from the APK through AssetMetadataTask; anything else goes to
            // MetadataAsyncTask with the uri. Without a stored item the dialog is removed and a
            // toast shown.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewFailedUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetcher.MetadataListener metadataListener = new MetadataFetcher.MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo shoutcastInfo) {
                                onTrackInfoReady(audioItem, shoutcastInfo);
                            }

                            @Override
                            public final void onError(String url, int error) {
                                // Only these two errors record the value. Other errors leave
                                // lastFailedUrl as it was.
                                if (error == MetadataFetcher.ERROR_BAD_STATUS || error == MetadataFetcher.ERROR_NO_STATUS) {
                                    lastFailedUrl = url;
                                }
                            }
                        };
                        MetadataFetcher metadataFetcher = new MetadataFetcher(metadataListener);
                        pendingTask = metadataFetcher;
                        metadataFetcher.execute(new String[] {
                            audioItem.uri
                        });
                        return;
                    }
                    onTrackInfoReady(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                // The callback shares one path for all non-stream results: a null result blanks
                // artist, album and year, and the stream section is always empty here.
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(3);
                        pendingItem = null;
                        trackInfoTitle = audioItem.title;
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
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTask = null;
                        showDialog(2);
                    }
                };
                // Asset items are opened by path inside the playlist folder, or by the bare uri
                // when there is no folder.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                    pendingTask = assetMetadataTask;
                    try {
                        String fileName = audioItem.uri;
                        // A restored request can come before the playlist has loaded.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    pendingItem = null;
                                    pendingTask = null;
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataAsyncTask metadataAsyncTask = new MetadataAsyncTask(trackInfoCallback);
                pendingTask = metadataAsyncTask;
                metadataAsyncTask.execute(new String[] {
                    audioItem.uri
                });
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio54757.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current repeat mode; any mode other than ONE_TRACK and
        // ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types, mapped to sound types 1, 2 and 4; a denial
        // just drops the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list is refreshed from the manager's status:
        // EXPANDED triggers a new expansion, SAVED a load that accepts a file up to one day old;
        // other states do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio54757_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when set, so a restore sees null when no fetch was
        // running.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // field keeps its last value, which is not put in the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on each start because onStop clears it.
        seekBar = findViewById(R.id.seek_bar);
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the soundboard service with a START action and player type 1; the connection
        // callback then shares or hands over the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev442382.app434403.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value tells whether a bind was started; the connection callback sets the
            // flag again once connected.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442382.app434403.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev442382.app434403.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Audio54757_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, so the connection is not leaked if onStop
        // comes before onServiceConnected.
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so later lookups find the views again after the screen returns.
        titleView = null;
        seekBar = null;
        // Collapses the refresh view and drops any deferred spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 is treated as no color and leaves toolbarColor unchanged.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen, for example with the home key, stops playback unless a configuration
        // change is in progress.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        // The layout set here supplies the views that onCreate and the setters look up.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev442382.app434403.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED replace the playlist with the one in the
     * manager's slot, carry over the current repeat and shuffle modes and sync the service; only
     * LOADED saves afterwards, and only EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because it compares the service's list
                // with the old one; a service with no list also qualifies.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    updateService = true;
                }
                // The modes are read from the old list before the swap, so the freshly loaded list
                // keeps the user's settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio54757_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio54757_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev442382.app434403.Audio54757.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status text matches no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev442382.app434403.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev442382.app434403.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 0);
                // A state change only redraws the rows, so the adapter can show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev442382.app434403.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev442382.app434403.extra.SEEK_POSITION", 0);
                    // The maximum is set from the service's duration on each update before the
                    // progress, so a track change resizes the bar.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev442382.app434403.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev442382.app434403.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev442382.app434403.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio54757 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network conditions are read once per run and applied to every item.
                boolean storageAvailable = ConnectionState.isCacheAvailable();
                boolean autoDownloadAllowed = ConnectionState.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row is treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop's cancel stops
                    // the scan between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached item whose file is gone or whose storage is unavailable
                                // is unpinned. A downloaded but unpinned item is pinned when its
                                // file exists, else reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the snapshot read above, not from any
                                // update just made. Queued items are downloaded when downloading
                                // is allowed; PLAYING or STREAMING marks on rows that are not
                                // current are set to STOPPED.
                                CacheItem.DownloadStatus status = cacheItem.status;
                                if (autoDownloadAllowed && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; when stopped the row is left as it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.DownloadStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.DownloadStatus.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.DownloadStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.DownloadStatus.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; any item that needed a
                    // fix marks the result as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when at least one cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
