package com.mivorio.dev442382.app434403;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Plays the tracks of the playlist it is given, one at a time, and reports through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String PREFIX = "com.mivorio.dev442382.app434403.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String ERROR = PREFIX + "broadcast.ERROR";

	// Player states, sent as the STATE extra and carried over as Playlist.state.
	private static final String STOPPED = "STOPPED";
	private static final String PREPARING = "PREPARING";
	private static final String PLAYING = "PLAYING";
	private static final String PAUSED = "PAUSED";

	// The running services, so that the static playlist hooks reach the one waiting for a playlist.
	private static final List<AudioService> services = new ArrayList<AudioService>();

	int playerType;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoAdvance = true;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String state = STOPPED;
	// Whether the current track plays from the network, and whether its player is prepared.
	private boolean streaming;
	private boolean prepared;
	private String pendingPlaylistId;
	private int pendingIndex;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			sendPosition();
			AudioService.this.handler.postDelayed(this, 1000);
		}
	};

	// Called on a playlist manager's worker thread after a fresh load. A service waiting for this
	// playlist (a PLAY with its PLAYLIST_ID) takes it and plays the requested track.
	static void onPlaylistLoaded(final Playlist playlist) {
		synchronized (services) {
			for (final AudioService service : services) {
				service.handler.post(new Runnable() {
					@Override
					public void run() {
						service.takePlaylist(playlist);
					}
				});
			}
		}
	}

	// Gets the template the manager expanded, which holds no tracks: the expanded list reaches a
	// service through the screens' setPlaylist, so there is nothing to do here.
	static void onPlaylistExpanded(Playlist playlist) {
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.handler = new Handler();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		synchronized (services) {
			services.add(this);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (services) {
			services.remove(this);
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
			// A playlist with no current track plays from its first.
			int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				// Not our playlist: its manager loads it and hands it over through onPlaylistLoaded.
				this.pendingPlaylistId = playlistId;
				this.pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						this.pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			releaseCurrentTrack();
			stopSelf();
		} else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
			if (this.playlist != null) {
				if (getNextAction().equals(action)) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				} else {
					this.playlist.previous();
				}
				// The new track plays when a track was under way; otherwise only the index moves.
				if (isActive()) {
					play(this.playlist.getCurrentIndex());
				} else {
					sendState();
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void takePlaylist(Playlist loaded) {
		if (loaded != null && loaded.id != null && loaded.id.equals(this.pendingPlaylistId)) {
			this.pendingPlaylistId = null;
			this.playlist = loaded;
			play(this.pendingIndex);
		}
	}

	// A PLAY of the paused current track resumes it; any other starts the track from its beginning.
	private void play(int index) {
		if (this.playlist == null) {
			return;
		}
		AudioItem item = this.playlist.getItem(index);
		if (item == null) {
			return;
		}
		this.playlist.setCurrentIndex(index);
		if (isPaused() && AudioItem.areSame(item, this.currentItem)) {
			if (this.prepared) {
				this.player.start();
				setState(PLAYING);
			} else {
				setState(PREPARING);
			}
			return;
		}
		releasePlayer();
		this.currentItem = item;
		this.streaming = false;
		this.prepared = false;
		this.player = new MediaPlayer();
		this.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = this.playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A track that the app-wide cache holds as downloaded plays from its file.
				AudioCacheMap cache = AudioCacheService.getRegisteredCacheMap("audio_cache.dat");
				File file = cache != null && cache.isDownloaded(item.uri) ? new File(cache.getPath(item.uri)) : null;
				this.streaming = file == null || !file.isFile();
				if (this.streaming) {
					this.player.setDataSource(this, Uri.parse(item.uri));
				} else {
					this.player.setDataSource(file.getPath());
				}
			}
			this.player.prepareAsync();
			send(new Intent(TRACK_CHANGED));
			send(new Intent(NOW_PLAYING_TEXT_CHANGED));
			setState(PREPARING);
		} catch (IOException e) {
			fail();
		}
	}

	// A track still preparing is kept from starting once it is prepared.
	private void pause() {
		if (isPlaying()) {
			this.player.pause();
			setState(PAUSED);
		} else if (PREPARING.equals(this.state)) {
			setState(PAUSED);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.prepared = true;
		if (PREPARING.equals(this.state)) {
			mediaPlayer.start();
			setState(PLAYING);
		}
	}

	// At a track's end: repeat one plays it again, repeat all moves on and wraps, and otherwise the
	// next track follows only with auto-advance on.
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (this.playlist == null) {
			// A screen may have set a null playlist while this track played.
			releaseCurrentTrack();
			return;
		}
		Playlist.RepeatMode mode = getRepeatMode();
		int index = this.playlist.getCurrentIndex();
		if (mode == Playlist.RepeatMode.ALL_TRACKS || (mode == Playlist.RepeatMode.OFF && this.autoAdvance && this.playlist.isValidIndex(index + 1))) {
			this.playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = this.playlist.getCurrentIndex();
		} else if (mode == Playlist.RepeatMode.OFF) {
			releaseCurrentTrack();
			return;
		}
		play(index);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	private void fail() {
		String title = this.currentItem != null ? this.currentItem.title : "";
		releaseCurrentTrack();
		send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
	}

	public void releaseCurrentTrack() {
		releasePlayer();
		this.currentItem = null;
		send(new Intent(NOW_PLAYING_TEXT_CHANGED));
		setState(STOPPED);
	}

	private void releasePlayer() {
		this.handler.removeCallbacks(this.positionUpdater);
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	private void setState(String state) {
		this.state = state;
		send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_PLAYER_TYPE, this.playerType));
		sendPosition();
		this.handler.removeCallbacks(this.positionUpdater);
		if (PLAYING.equals(state)) {
			this.handler.postDelayed(this.positionUpdater, 1000);
		}
	}

	private void sendState() {
		setState(this.state);
	}

	private void sendPosition() {
		send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0)));
	}

	private void send(Intent intent) {
		this.broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public String getPlaylistState() {
		return this.state;
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	// Milliseconds into the current track, -1 when none is playing or paused.
	public int getPosition() {
		return isPlaying() || isPaused() ? this.player.getCurrentPosition() : -1;
	}

	// Length of the current track in milliseconds, -1 when none is prepared.
	public int getDuration() {
		return (isPlaying() || isPaused()) && this.prepared ? this.player.getDuration() : -1;
	}

	public boolean isStopped() {
		return STOPPED.equals(this.state);
	}

	public boolean isPlaying() {
		return PLAYING.equals(this.state);
	}

	public boolean isPaused() {
		return PAUSED.equals(this.state);
	}

	// Playing from the network rather than from a bundled asset or a cached file.
	public boolean isStreaming() {
		return isPlaying() && this.streaming;
	}

	public boolean isActive() {
		return this.currentItem != null;
	}

	public String getNowPlayingText() {
		return isActive() ? this.currentItem.title : getString(R.string.no_track);
	}

	// The held playlist's mode when there is one.
	public Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
