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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the list screen and as its own listener: refreshList passes this activity to
 * AudioListAdapter three times, so row taps come back through onItemClick and long presses through
 * onCreateItemContextMenu, while onClick dispatches on view ids for the transport and mode
 * buttons.
 */
public class Audio54760
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    /**
     * Bound playback service, set in playbackConnection and cleared in onDestroy. It is not
     * cleared on disconnect, so a non-null value does not by itself mean the binding is live;
     * serviceBound tracks that.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * nulled in onStop; the null check in onStart keeps a second onStart from registering a second
     * copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound cache service from cacheConnection. When it is null, cacheAudioItem and the delete
     * action fall back to sending intents to AudioCacheService, while uncacheAudioItem and the
     * cancel action leave the cache untouched.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService from onStart; onStop unbinds only when it is true, so a bind
     * that bindService reported as failed is not unbound.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check, cancelled and dropped in onStop so it does not outlive the bindings
     * it reads through.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 is meant to be on screen; saved as ShowingTrackInfo so onCreate knows
     * details are being restored, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Text for dialog 2, filled by fillShoutcastInfo or the track-info callbacks and read by
     * onPrepareDialog. Each field is saved and restored on its own, so a rebuilt dialog shows the
     * same text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; null when no fetch is
     * pending. It is saved as a parcelable so a recreated screen can prepare dialog 3 again for
     * the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * Vertical scroll of the details dialog, read from its scroll view when state is saved and
     * applied again when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose metadata fetch failed with a bad or missing status;
     * isNewFailedUrl compares against it. volatile makes a write from the metadata listener
     * visible to reads made on another thread.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the resource arrays describe a playlist the playlist manager must expand; decides
     * whether the list goes through load, expand and save or is built at once in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the playback connection plays track 0 once the playlist and service
     * are both present, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that refresh progress should show while no refresh menu item exists yet;
     * onCreateOptionsMenu starts the progress when it finds this set.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when false.
     */
    private boolean needsRefresh;
    /**
     * Refresh menu item whose action view is expanded to show progress; null before the menu is
     * created or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change; onDestroy and onUserLeaveHint leave playback running while it is set.
     */
    private boolean retainingInstance;
    private Playlist playlist; // our current playlist
    private TrackInfoLoader trackInfoLoader;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode, so quick repeated taps replace the shown text instead
     * of queueing a new toast for each.
     */
    private Toast toast = null;
    /**
     * Display rotation read at the end of onCreate; -1 until then. onPause compares it with the
     * current rotation.
     */
    private int rotationAtCreate = -1;
    private int mask1 = -536870913;
    private int mask2 = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set just
     * before bindService. onStop unbinds when either is set, so a bind still in flight is released
     * too, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private String statusText;

    /**
     * Each flag gates one context-menu entry and the matching handler in onContextItemSelected;
     * showShareAction decides whether the share menu item is shown as an action or removed.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * -1 until onCreate reads the theme; used to get the app name for the fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled by onPrepareDialog each
     * time the dialog is shown; onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound-setting
     * request waiting on an explanation dialog, the system permission prompt or the write-settings
     * screen; -1 in both means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Seek bar and time views are looked up lazily; seekBar and titleView are dropped in onStop so
     * later updates look them up again or stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Flipped by timeBlinker on each run to alternate the current-time view between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the activity; dialog work from metadata callbacks is posted through it.
     */
    private final Handler broadcastHandler = new Handler();
    /**
     * Track index from the AutoPlayTrack extra, or -1. Consumed by refreshList or the playback
     * connection, whichever first sees both the playlist and the service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Builds the share text for one track: the title, then any non-empty artist, album and year in
     * parentheses joined by commas, then the URI for remote items. For title Bells, artist Ann, no
     * album and year 1999 the inner text is Bells (Ann, 1999). Without a title only the URI is
     * used, and a null item gives empty inner text. The result is always wrapped in the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        StringBuilder selTrackBuilder = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                selTrackBuilder.append(item.title);
                // first stays true until a field is written, so a comma goes only between fields;
                // with only a year the parentheses hold just the year.
                boolean first = true;
                boolean artist = (item.artist != null && item.artist.length() > 0);
                boolean album = (item.album != null && item.album.length() > 0);
                boolean year = (item.year != null && item.year.length() > 0);
                if (artist || album || year) {
                    selTrackBuilder.append(" (");
                    if (artist) {
                        selTrackBuilder.append(item.artist);
                        first = false;
                    }
                    if (album) {
                        if (!first) selTrackBuilder.append(", ");
                        selTrackBuilder.append(item.album);
                        first = false;
                    }
                    if (year) {
                        if (!first) selTrackBuilder.append(", ");
                        selTrackBuilder.append(item.year);
                    }
                    selTrackBuilder.append(")");
                }
                // Remote items get their URI after a space, so the shared text includes the
                // address.
                if (item.isRemote()) {
                    selTrackBuilder.append(" ");
                    selTrackBuilder.append(item.uri);
                }
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    selTrackBuilder.append(item.uri);
            }
        }
        return getString(R.string.listening_to, selTrackBuilder.toString());
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE before calling setAsSound. With the
     * permission held it sets the sound at once and clears the pending request. Without it the
     * system prompt is shown, first behind an explanation dialog when Android says a rationale is
     * due; the answer arrives in onRequestPermissionsResult, which reads pendingItemIndex because
     * the prompt carries only the request code. Codes 1, 2 and 3 match the context-menu groups.
     */
    private void requestSetTone(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        boolean havePermission =
                (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
        if (!havePermission) {
            // Android returns true here after the user has declined the permission before without
            // choosing not to be asked again, so the request is explained first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio54760.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Declining in the explanation dialog drops the request,
                                        // so no later prompt result can act on this index.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the prompt goes straight up; pendingItemIndex stays set
                // until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: map the request code to a RingtoneManager type; any other
            // code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here keeps a later permission or settings callback from repeating a request
            // that has already run.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio54760_PlaylistManager to load the saved playlist file, passing cacheMillis as the
     * maximum age extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver; the second starts expandPlaylist.
     */
    private void loadPlaylist(long cacheMillis) {
        Intent service = new Intent("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.action.LOAD", null, this, Audio54760_PlaylistManager.class);
        service.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54760_playlist.json");
        service.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(service);
    }

    /**
     * Fills the dialog 2 fields for a live stream. Only a non-null info that is not the very
     * ShoutcastInfo.empty() object, compared by reference, adds the song title and the status
     * block. With item title Radio One and song title Blue, the title becomes Radio One, a blank
     * line, then Blue; an empty song title leaves just Radio One. Artist, album and year are
     * cleared because this path has no source for them, and the description comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            StringBuilder sb = new StringBuilder();
            // A non-zero status is reported as online, zero as offline.
            String status = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            sb.append(status).append(sep);
            // Each statistic goes on its own line, with no separator after the bitrate so the
            // block has no trailing blank line.
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a live-stream lookup: clears the task and pending item at once, then posts the
     * dialog switch to broadcastHandler, where progress dialog 3 is removed, the fields are filled
     * and dialog 2 is shown with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo radioInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (broadcastHandler != null) {
            broadcastHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards dialog 3 rather than hiding it, so the next
                    // showDialog(3) runs onCreateDialog and onPrepareDialog afresh and starts a
                    // new fetch.
                    removeDialog(3);
                    fillShoutcastInfo(item, radioInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    // The playlist holds the mode, and the service shares it while it plays this list.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Unlike repeat mode, shuffle is not written to preferences or set on the service here;
        // with no playlist only the toast appears.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        // Applies the mode in three places: the service, the playlist and shared preferences under
        // REPEAT_MODE. getRepeatMode reads preferences first, so the stored value is what the
        // repeat button and menu see next.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        final SharedPreferences sp = getSharedPreferences("com.mivorio.dev442382.app434403.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning; its success result is not checked.
                editor.commit();
            }
        }
        // A null or empty message skips the toast, which is how the menu handlers set the mode
        // silently.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
        return;
    }

    /**
     * Both buttons share clickListener, so callers switch on which to tell OK from Cancel;
     * dismissing without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-null URL different from lastFailedUrl; with lastFailedUrl null any
     * non-null URL counts as new, and a null URL is never new.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && !url.equals(this.lastFailedUrl));
    }

    /**
     * Asks the user to allow changing system settings. On OK it opens the system write-settings
     * screen for this package with request code 50; onActivityResult checks canWriteSettings on
     * return and, if allowed, continues with requestSetTone for the stored request. Cancel or
     * dismiss clears the stored request.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev442382.app434403"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the text in statusText, which is saved with the instance state and reapplied in
     * onCreate, then writes it to the title view when the layout has one.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
        return;
    }

    /**
     * Moves the playlist's current index to the track, then, when the adapter has that item and
     * the service is bound, gives the service this playlist, turns off auto-advance and sends the
     * play action with TRACK_INDEX. With no service the index still moves but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, whose playlist refreshList and the playback connection
        // keep pointed at the current list.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            titleView = null;
            // audioService stays set after onServiceDisconnected clears serviceBound, so this
            // rebinds with the same play intent in that case.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
        return;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and that a ringtone is not being set on a device
     * without a phone radio; the first failure shows a toast. Otherwise SetRingtoneService is
     * started with the item, the playlist's folder and the type, and its answer comes back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives null and the could-not-get-item toast rather than an
                // exception.
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; each call site here passes TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio54760_activity_title);
    }

    /**
     * Lowercases Soundboard and appends _event, giving soundboard_event.
     */
    private static String getAnalyticsEventName() {
        String s = "Soundboard".toLowerCase();
        return s + "_event";
    }

    /**
     * Refreshes the playlist from resources through the manager. It first publishes, through
     * setCurrentPlaylist, a playlist built from only the list name, manual sort, current shuffle
     * and repeat modes and this class as owner, then passes the four resource array ids, the file
     * name and a save flag. A PLAYLIST_EXPANDED broadcast, or ERROR with status ERROR_EXPANDING,
     * stops the progress started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio54760_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio54760/playlist_3";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The modes are read from the current list and preferences before publishing, so the
        // refreshed list keeps the user's shuffle and repeat settings.
        Audio54760_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54760_track_files);
        serviceIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54760_track_titles);
        serviceIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54760_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54760_track_types);
        serviceIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54760_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. When both playlist and service exist it also serves a pending auto-play:
     * the requested index, or track 0 for autoPlayPending, plays only when the service is stopped,
     * or paused on a different list; a session of this same list, or playback of another list, is
     * left alone. The pending request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio54760));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after the adapter has its playlist, so the stored position has rows to scroll to.
        restoreScrollPosition();

        // Auto-play a requested track once both the playlist and the service are available
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean useThisPlaylist = playlist.isSame(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !useThisPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared even when nothing played, so a later refreshList or reconnection does
                // not replay the request.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean useThisPlaylist = playlist.isSame(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !useThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preference value first, then the playlist, then the service, then OFF. loadRepeatMode
     * returns null only when getSharedPreferences gives null, and a missing key yields OFF, so in
     * practice the stored value or OFF decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Playlist first, then the service, then SEQUENTIAL; shuffle has no stored preference.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string is written only by setRepeatMode as an enum name, which valueOf maps back;
     * a missing key reads as OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev442382.app434403.SoundBoardActivity", Context.MODE_PRIVATE);
        return (sp != null) ?
                Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the index saved under listIndex in this activity's private preferences, or to 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, returned for an empty list or when no row is
     * fully visible, is stored as 0 so restoreScrollPosition gets a non-negative index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
        return;
    }

    /**
     * True only when the bound service's playlist is the same list as this screen's by isSame;
     * false while either is absent.
     */
    private boolean isPlayingOurPlaylist() {
        boolean useThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            useThisPlaylist = playlist.isSame(currentPlaylist);
        }
        return useThisPlaylist;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes telephony when the manager is unavailable; PHONE_TYPE_NONE marks a device with no
     * phone radio, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean doesHaveTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            doesHaveTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return doesHaveTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The menu may not exist yet, for example during onCreate; then progressActive records the
     * request and onCreateOptionsMenu replays it once the refresh item is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else
            progressActive = true;
    }

    /**
     * Also clears progressActive so a later menu creation does not restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
        return;
    }

    /**
     * Hands the current playlist over through the manager's static setCurrentPlaylist before the
     * SAVE intent is sent, since the intent carries only the file name; the PLAYLIST_SAVED
     * broadcast that follows needs no action.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.action.SAVE", null, this, Audio54760_PlaylistManager.class);
        service.putExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.FILENAME", "Audio54760_playlist.json");
        Audio54760_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    // from AudioListAdapter.ItemClickListener interface
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // from AudioListAdapter.ContextMenuListener interface
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int index) {
        // Adds up to four entries. The group id names the action (1 ringtone, 2 notification, 3
        // alarm, 4 share) and the item id carries the playlist index, which onContextItemSelected
        // reads back. The ringtone entry also needs a phone radio, matching the check in
        // setAsSound. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                // A null item at a valid index still gets a menu, under the generic title.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // from MivorioActivity
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // from MivorioActivity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // from MivorioActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the key material, whether the parent can be
        // reached.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestSetTone(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    // from View.OnClickListener interface
    @Override
    public void onClick(View v) {
        // Dispatches the transport and mode buttons by view id; taps on other views do nothing.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play resumes at the playlist's current index, or 0 without a playlist, after
                    // handing this playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int resumeIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", resumeIndex);
                    intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list it moves the track itself; otherwise only
                // the playlist's current index moves and the list is redrawn so the highlight
                // follows.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                // Same split as for previous, with a MANUAL advance reason for the local move.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, msg);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, msg);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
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
        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 means the entry
        // carries no index and goes to the superclass. Groups 1 to 3 set a sound, asking for
        // write-settings access first when it is lacking, 4 shares, 6 opens track details, and 11
        // to 19 act on caching and playback of that index. Unknown groups go to the superclass.
        Intent intent;
        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1:
                    if (showRingtoneOption) {
                        // Without write-settings access the request detours through the system
                        // settings screen and resumes from onActivityResult.
                        if (canWriteSettings())
                            requestSetTone(1, index);
                        else
                            requestWriteSettingsThenSet(1, index);
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            requestSetTone(2, index);
                        else
                            requestWriteSettingsThenSet(2, index);
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            requestSetTone(3, index);
                        else
                            requestWriteSettingsThenSet(3, index);
                    }
                    break;
                case 4:
                    intent = null;
                    // Shares plain text built by buildTrackLabel; an absent playlist or item shows
                    // a toast instead and no share sheet opens.
                    if (showShareOption) {
                        int error = 0;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(index);
                            if (itemToShare != null) {
                                String selTrackName = buildTrackLabel(itemToShare);
                                if (selTrackName.length() == 0)
                                    selTrackName = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, selTrackName);
                            } else
                                error = R.string.error_could_not_get_selected_item;
                        } else
                            error = R.string.error_no_playlist;
                        if (error != 0) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    // Stores the item and shows progress dialog 3; onPrepareDialog starts the
                    // fetch, so no work starts here.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Cache and play
                    cacheAudioItem(index, true);
                    return true;
                case 12: // Cache only
                    cacheAudioItem(index, false);
                    return true;
                case 13: // Uncache
                    uncacheAudioItem(index);
                    return true;
                case 14: // play
                case 15: // stream
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause
                    // Pause and stop act only when the service holds this list and the index is
                    // its current track; other rows are ignored.
                    if ((audioService != null && playlist != null &&
                            (playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))))) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17: //stop
                    if ((audioService != null && playlist != null &&
                            (playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))))) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 18: // cancel
                    // If the row is the track the service holds, the current track is released; in
                    // either case, with the cache service bound, the row's download priority is
                    // set to 0, and the list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            audioService.releaseCurrentTrack();
                            if (audioCacheService != null)
                                audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19: // Delete
                    // Deletes the cached copy, directly through the bound cache service or else by
                    // a DELETE intent carrying the URI.
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(index);
                        if (itemToDelete != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(itemToDelete.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups 1, 2, 3, 4 and 6 break out of the switch and report the item as handled.
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    /**
     * Only cacheable items that are not live streams are acted on; others and absent items are
     * skipped silently. Cache-only downloads go through the bound service or a DOWNLOAD intent.
     * Cache-and-play builds a play intent for SoundboardService with the index, player type,
     * playlist id, manager prefix, optional title and a pending playlist load intent, and hands it
     * to the download as the autoplay intent.
     */
    private void cacheAudioItem(final int index, boolean andPlay) {
        if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null &&
                    selectedItem.isCacheable() && !(selectedItem.trackType.isLiveStream())) {
                if (andPlay) {
                    // PendingIntent matching ignores extras, so each PendingIntent here gets its
                    // own request code from IdGenerator.next(); with flags 0 an existing match
                    // would be returned with its old extras.
                    int requestCode = IdGenerator.next();
                    String title = selectedItem.title;
                    Intent playActionIntent =
                            new Intent("com.mivorio.dev442382.app434403.audio.action.PLAY",
                                    null, this, SoundboardService.class);
                    playActionIntent.putExtra("com.mivorio.dev442382.app434403.extra.TRACK_INDEX", index);
                    playActionIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
                    if (playlist != null)
                        playActionIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_ID", playlist.id);
                    playActionIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio54760_PlaylistManager.getActionPrefix());
                    if (title != null &&
                            !(title.isEmpty()))
                        playActionIntent.putExtra("com.mivorio.dev442382.app434403.extra.TITLE",
                                title);
                    // The load intent is wrapped in its own PendingIntent under a separate request
                    // code and carried inside the play intent.
                    Intent loadActionIntent =
                            Audio54760_PlaylistManager.createLoadIntent(this, "Audio54760_playlist.json");
                    playActionIntent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadActionIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(
                            this, requestCode, playActionIntent, 0);
                    // A null PendingIntent is reported as unable to start the audio service, and
                    // no download starts.
                    if (autoPlayIntent != null) {
                        if (audioCacheService != null) {
                            // The bound service takes the pending intent directly; otherwise the
                            // same request travels as extras of a DOWNLOAD intent.
                            audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(selectedItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev442382.app434403.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev442382.app434403.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev442382.app434403.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
        return;
    }

    /**
     * Cancels the item's download; it needs the bound cache service and does nothing without it.
     */
    private void uncacheAudioItem(final int index) {
        if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(index);
            if ((item != null)) {
                audioCacheService.cancelItemDownload(item.uri);
            }
        }
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio54760_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }
        // Set when the details dialog was showing or a details fetch was pending when the screen
        // was saved; it makes the load below use a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text from the previous instance, including any error message set
            // from a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested, or a recreated screen has used it already. Otherwise
            // refreshList or the service connection plays that index once both the playlist and the
            // service are available.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expand already running will broadcast its result; on a fresh start the
        // expandable flag is recomputed so the refresh action shows, and progress shows while
        // expanding.
        if (Audio54760_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio54760_track_types,
                                R.array.Audio54760_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio54760_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Is it expandable?
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio54760_track_types,
                            R.array.Audio54760_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // one day unless track info is being restored
                loadPlaylist(restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not expandable, just load it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the list straight from the four resource arrays with the same name, sort
                // and mode choices that expandPlaylist uses, and shows it at once with
                // refreshList.
                expander.name = "Audio54760/playlist_3";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio54760_track_files,
                        R.array.Audio54760_track_titles,
                        R.array.Audio54760_track_descriptions,
                        R.array.Audio54760_track_types);
                loaded.sortMode = Playlist.SortMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // Stored for onPause's rotation comparison; a null display leaves it at -1, which no
        // rotation value equals, so onPause then does not stop playback.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationAtCreate = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so
                                        // onPrepareDialog and the saved state no longer treat the
                                        // details as shown.
                                        showingTrackInfo = false;
                                    }
                                });
                dialogBuilder = dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
            }
            break;

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes dialog 3, so the
                        // next request builds a fresh one; with no task running, cancel only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startRefreshProgress();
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

    @Override
    public void onDestroy() {
        if (audioService != null &&
                !retainingInstance && audioService.isPlaying())
            startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        String msg = "";
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets refreshList return to the same rows once
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                rv = true;
                break;
            case R.id.share: {
                // While the service is active, share text is the service's now-playing text,
                // unless it is empty or the no_track string, plus the URI of a remote current
                // item. Otherwise the playlist's current item is labelled by buildTrackLabel.
                // Empty text falls back to listening to the app name.
                if (audioService != null && audioService.isActive()) {
                    String selTrackName = audioService.getNowPlayingText();
                    if (selTrackName != null && selTrackName.length() > 0 && !(selTrackName.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, selTrackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        msg = buildTrackLabel(selectedItem);
                    }
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
            }
            rv = true;
            break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist and are reported as unhandled without one;
                // shuffle choices are always reported as handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rv = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rv = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rv = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rv = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rv = true;
            }
            break;

            case R.id.goto_current_track:
                if (rv == false) {
                    msg = getString(R.string.no_current_track);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    rv = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rv = true;
                break;
        }
        return rv || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // keep playing when the pause comes from a rotation
                if (rotationAtCreate == rotation) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        // Reset here because onRetainCustomNonConfigurationInstance runs between onStop and
        // onDestroy during a configuration change; after an ordinary pause the flag stays false
        // for onUserLeaveHint and onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView dialogTitleView = trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitleView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        String dialogTitle = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        dialogTitleView.setText(dialogTitle);
                    }
                    View artistHeadingFrame = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingBorder = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistInfoView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingFrame != null)
                            artistHeadingFrame.setVisibility(View.VISIBLE);
                        if (artistHeadingBorder != null)
                            artistHeadingBorder.setVisibility(View.VISIBLE);
                        if (artistInfoView != null) {
                            artistInfoView.setText(trackInfoArtist);
                            artistInfoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingFrame != null)
                            artistHeadingFrame.setVisibility(View.GONE);
                        if (artistHeadingBorder != null)
                            artistHeadingBorder.setVisibility(View.GONE);
                        if (artistInfoView != null)
                            artistInfoView.setVisibility(View.GONE);
                    }
                    View albumHeadingFrame = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingBorder = trackInfoView.findViewById(R.id.album_line);
                    TextView albumInfoView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingFrame != null)
                            albumHeadingFrame.setVisibility(View.VISIBLE);
                        if (albumHeadingBorder != null)
                            albumHeadingBorder.setVisibility(View.VISIBLE);
                        if (albumInfoView != null) {
                            albumInfoView.setText(trackInfoAlbum);
                            albumInfoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingFrame != null)
                            albumHeadingFrame.setVisibility(View.GONE);
                        if (albumHeadingBorder != null)
                            albumHeadingBorder.setVisibility(View.GONE);
                        if (albumInfoView != null)
                            albumInfoView.setVisibility(View.GONE);
                    }
                    View yearHeadingFrame = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingBorder = trackInfoView.findViewById(R.id.year_line);
                    TextView yearInfoView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingFrame != null)
                            yearHeadingFrame.setVisibility(View.VISIBLE);
                        if (yearHeadingBorder != null)
                            yearHeadingBorder.setVisibility(View.VISIBLE);
                        if (yearInfoView != null) {
                            yearInfoView.setText(trackInfoYear);
                            yearInfoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingFrame != null)
                            yearHeadingFrame.setVisibility(View.GONE);
                        if (yearHeadingBorder != null)
                            yearHeadingBorder.setVisibility(View.GONE);
                        if (yearInfoView != null)
                            yearInfoView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingFrame = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingBorder = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfoView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingFrame != null)
                            shoutcastHeadingFrame.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingBorder != null)
                            shoutcastHeadingBorder.setVisibility(View.VISIBLE);
                        if (shoutcastInfoView != null) {
                            shoutcastInfoView.setText(trackInfoShoutcast);
                            shoutcastInfoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingFrame != null)
                            shoutcastHeadingFrame.setVisibility(View.GONE);
                        if (shoutcastHeadingBorder != null)
                            shoutcastHeadingBorder.setVisibility(View.GONE);
                        if (shoutcastInfoView != null)
                            shoutcastInfoView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingFrame = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingBorder = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionInfoView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingFrame != null)
                            descriptionHeadingFrame.setVisibility(View.VISIBLE);
                        if (descriptionHeadingBorder != null)
                            descriptionHeadingBorder.setVisibility(View.VISIBLE);
                        if (descriptionInfoView != null) {
                            descriptionInfoView.setText(trackInfoDescription);
                            descriptionInfoView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling earlier would have no content height to move through.
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeadingFrame != null)
                            descriptionHeadingFrame.setVisibility(View.GONE);
                        if (descriptionHeadingBorder != null)
                            descriptionHeadingBorder.setVisibility(View.GONE);
                        if (descriptionInfoView != null)
                            descriptionInfoView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Dialog 3 starts its lookup here, so each showing, including one rebuilt after
                // recreation, fetches again. Live streams go to MetadataFetcher, other items to
                // MetadataAsyncTask, or to AssetMetadataTask when the item is a bundled asset.
                final AudioItem infoItem = this.pendingTrackItem;
                if (infoItem != null) {
                    if (infoItem.trackType.isLiveStream()) {
                        // A live stream is fetched again only when its URI differs from
                        // lastFailedUrl. onError stores its url argument there for error codes -3
                        // and -1. For a repeated URI the dialog shows the item's own details
                        // without a fetch.
                        if (isNewFailedUrl(infoItem.uri)) {
                            this.pendingTrackItem = infoItem;
                            MetadataFetcher.MetadataListener listener = new MetadataFetcher.MetadataListener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo info) {
                                    showTrackInfo(infoItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    if (errorCode == MetadataFetcher.ERROR_BAD_STATUS || errorCode == MetadataFetcher.ERROR_NO_STATUS) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            MetadataFetcher fetcher = new MetadataFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{infoItem.uri});
                        } else {
                            // Passing ShoutcastInfo.empty() makes fillShoutcastInfo take its plain
                            // branch: item title and description only.
                            this.showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = infoItem;
                        // On completion it replaces spinner 3 with dialog 2, filling artist, album
                        // and year from the result, or blanks when the result is null.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                pendingTrackItem = null;
                                trackInfoTitle = infoItem.title;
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
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };
                        if (!infoItem.isAsset()) {
                            MetadataAsyncTask loader = new MetadataAsyncTask(callback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{infoItem.uri});
                        } else { // read the metadata from the bundled asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String selectedFilePath;
                                String selectedFile = infoItem.uri;
                                // With a folder the asset path is folder + '/' + file, for example
                                // "sounds" and "a.mp3" give "sounds/a.mp3". A null or empty folder
                                // uses the file name alone, as does a restored request before the
                                // playlist has loaded.
                                if (playlist == null || playlist.folder == null || "".equals(playlist.folder))
                                    selectedFilePath = selectedFile;
                                else
                                    selectedFilePath = playlist.folder + '/' + selectedFile;
                                // openFd throws IOException when the asset is absent or stored
                                // compressed; the catch below then shows the item's own title and
                                // description without metadata.
                                AssetFileDescriptor fd = getAssets().openFd(selectedFilePath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (broadcastHandler != null) {
                                    broadcastHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingTrackItem = null;
                                            trackInfoTask = null;
                                            trackInfoTitle = infoItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // With no pending item, the spinner is removed and a toast reports that
                    // details are unavailable.
                    if (broadcastHandler != null) {
                        broadcastHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio54760.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem mi = repeatMenu.findItem(menuId);
                if (mi != null)
                    mi.setChecked(true);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:  // Make it my ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Make it my notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Make it my alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            switch (Audio54760_PlaylistManager.getStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                    break;

                default:
                    // do nothing
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        seekBar = findViewById(R.id.seek_bar);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev442382.app434403.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev442382.app434403.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442382.app434403.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        return;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !(Audio54760_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Either flag means bindService was called with playbackConnection, so the connection
            // is released even if onServiceConnected never arrived.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
        return;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null &&
                !retainingInstance &&
                audioService.isPlaying()) {
            Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Takes the service from the binder's serviceRef, switches it to the shared audio_cache.dat
     * file and then loads this screen's own cache file, in that order on each connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.loadCache("Audio54760_cache.dat");
        }

        // On disconnect audioCacheService keeps its last value; only the bound flag and
        // trackInfoLoader are reset.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * On connect, reconciles lists: when the service already has a non-empty playlist that isSame
     * as this one, the screen adopts the service's copy, keeping its current track and state, and
     * points the adapter at it; when the service has none or an empty one, it gets this list. A
     * different non-empty list is left playing. A pending auto-play then runs unconditionally,
     * unlike in refreshList. Without a loaded playlist nothing happens and refreshList handles
     * auto-play later.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Toggles the time view between visible and invisible on each run; how often it runs is up to
     * DelayedRunner.
     */
    private DelayedRunner timeBlinker = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, showing 0:00 for -1, and posts
     * itself again after 1000 ms while the service is playing. The loop ends when playback stops,
     * the service reference is gone, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        // ProgressBar clamps the -1 to the bar's minimum.
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            return;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the screen from playback broadcasts, but only while the service holds this list.
     * STATE_CHANGED redraws the rows; POSITION_CHANGED sets the seek bar range from the service's
     * duration and moves it to SEEK_POSITION; ERROR puts the error message in the title. The
     * now-playing and track-changed actions change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Anything below here only applies if this playlist is playing
            if (!isPlayingOurPlaylist()) return;

            if ("com.mivorio.dev442382.app434403.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev442382.app434403.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442382.app434403.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev442382.app434403.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev442382.app434403.extra.SEEK_POSITION", 0);
                    // isPlayingOurPlaylist has already required audioService to be non-null, so
                    // getDuration is called on a bound reference.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev442382.app434403.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442382.app434403.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442382.app434403.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev442382.app434403.extra.ERROR_MESSAGE");
                if (title != null)
                    setTrackTitle(title);
            }
            return;
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442382.app434403.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442382.app434403.SetRingtoneService.ERROR".equals(action)) {
            }
            return;
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED take the manager's current
     * playlist, keep the old shuffle and repeat modes, sync it with the service and redraw; LOADED
     * also saves it again. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * status ERROR_EXPANDING ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: when the service has no list or holds
                // the old one, the service is given the new list below.
                boolean audioPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSame(playlist)));
                // Modes are read before the swap, so shuffle comes from the old list and repeat
                // from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio54760_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistForManager(playlist);
                    refreshList();
                    savePlaylist();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio54760_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistForManager(playlist);
                    refreshList();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev442382.app434403.Audio54760.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev442382.app434403.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING has an action; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Hands a new copy of the list to the service without losing its place. When the service's
     * list no longer isEqualTo the screen's and isSame as the new one, the current track is kept:
     * the service's index is reused if it still points at the service's current item, or that item
     * is looked up in the new list by item and then by URI. Example: the playing item sat at index
     * 2 and is at 3 in the new list, so index 3 becomes current. A service list that is not isSame
     * returns early, leaving the service untouched.
     */
    private void setCurrentPlaylistForManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both call sites assign newPlaylist to the playlist field before calling, so this
                // compares the service's list with the new list as well.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    } else {
                        int index = servicePlaylist.getCurrentIndex();
                        if (index != -1 &&
                                AudioItem.areSame(servicePlaylist.getItem(index),
                                        audioService.getCurrentItem())) {
                            // Position already matches
                        } else {
                            // Try to set position to the old track
                            AudioItem oldItem = audioService.getCurrentItem();
                            if (oldItem != null) {
                                index = newPlaylist.indexOf(oldItem);
                                if (index == -1)  // Try by URI
                                    index = newPlaylist.indexOfUri(oldItem.uri);
                            } else
                                index = -1;
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                }
                // The new list takes over the service's playlist state before the service receives
                // it.
                newPlaylist.state = audioService.getPlaylistState();
            }
            // With no playlist in the service the new one is set directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // Async task for checking the cache status
    final class CacheSyncTask extends AsyncTask {
        Audio54760 activity;

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                boolean alreadyCached;
                boolean cacheAllowed = ConnectionState.isCacheAvailable();
                boolean downloadAllowed = ConnectionState.canDownload();
                if (activity.audioService != null) {
                    boolean servicePlaying =
                            activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are matched against
                    // AudioItem.empty() rather than a real current item.
                    AudioItem nowPlaying = servicePlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int length = activity.playlist.size();
                    // Checks isCancelled on every row so a cancel from onStop ends the pass early.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean nowPlayingItem = item.matches(nowPlaying);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item is unpinned when its file is gone, it has no file
                                // name, or caching is unavailable; for example cacheAllowed false
                                // unpins every pinned row.
                                if (ci.cached) {
                                    alreadyCached = false;
                                    if (cacheAllowed && activity.audioCacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File cachedFile =
                                                    new File(activity.audioCacheService.getItemPath(ci.fileName));
                                            alreadyCached = cachedFile.exists();
                                        }
                                    }
                                    if (!alreadyCached) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    CacheItem.DownloadStatus status = ci.status;
                                    // A finished download is pinned when its file exists and reset
                                    // to NONE otherwise; both count as a change.
                                    if (status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        alreadyCached = false;
                                        if (cacheAllowed && activity.audioCacheService != null) {
                                            if (ci.fileName != null && ci.fileName.length() > 0) {
                                                File cachedFile =
                                                        new File(
                                                                activity.audioCacheService.getItemPath(ci.fileName));
                                                alreadyCached = cachedFile.exists();
                                            }
                                        }
                                        if (alreadyCached) {
                                            activity.audioCacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.DownloadStatus status = ci.status;
                                // Queued downloads start only when downloading is allowed and the
                                // item is cacheable and not a live stream; a PLAYING or STREAMING
                                // mark on any row other than the service's current track becomes
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isCacheable() && !(item.trackType.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING ||
                                        status == CacheItem.DownloadStatus.STREAMING)) {
                                    if (!servicePlaying || !nowPlayingItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (servicePlaying && nowPlayingItem) {
                                CacheItem.DownloadStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.DownloadStatus.STREAMING;
                                    } else {
                                        status = CacheItem.DownloadStatus.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.DownloadStatus.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else  // No audio service
                {
                    // Without a playback service only the pin and downloaded-file checks run;
                    // queued downloads and playback marks are left as they are.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    alreadyCached = false;
                                    if (cacheAllowed && activity.audioCacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File cachedFile =
                                                    new File(activity.audioCacheService.getItemPath(ci.fileName));
                                            alreadyCached = cachedFile.exists();
                                        }
                                    }
                                    if (!alreadyCached) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    alreadyCached = false;
                                    if (cacheAllowed && activity.audioCacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File cachedFile =
                                                    new File(activity.audioCacheService.getItemPath(ci.fileName));
                                            alreadyCached = cachedFile.exists();
                                        }
                                    }
                                    if (alreadyCached) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(final Object dataChanged) {
            if (!isCancelled() &&
                    (Boolean) dataChanged &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return;
        }
    }
}
