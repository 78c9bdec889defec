/*
 * Runs the playback service as a screen does: it binds SoundboardService, takes the AudioService
 * from the binder, and gives it PlaylistTest.screenPlaylist with auto-advance off. Tests send
 * actions through send, advance the main looper with idle, and check service state, the playlist's
 * shared index, and the counts and extras of the broadcasts in received. Ringtone and
 * playlist-load tests deliver SetRingtoneService and Audio54753_PlaylistManager intents by hand,
 * calling onHandleIntent on the test thread.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

// The playback and ringtone services, run the way the screens use them; the test does the system's
// part: it delivers started intents and bindings, and gives every data source one second of audio.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.mivorio.dev442382.app434403.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every matching local broadcast in arrival order; count and last scan it by action suffix.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<SoundboardService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndGivePlaylist() {
		// Each source lasts 1000 ms and prepares at once; one test sets a preparation delay
		// instead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// Ringtone actions are added whole, not built from the "broadcast." prefix.
		filter.addAction(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// A screen binds the service and takes it from the binder.
		this.controller = Robolectric.buildService(SoundboardService.class).create();
		Intent bind = new Intent(P + "soundboard.action.START", null, app, SoundboardService.class).putExtra(P + "extra.PLAYER_TYPE", 1);
		// Registers the binder that onBind returns, so bindService hands it to the connection
		// below.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), controller.get().onBind(bind));
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback runs on the main looper, so idling sets service before it is
		// used.
		idle(0);
		// Clears the services started during setup, so send's getNextStartedService sees only its
		// own intent.
		shadowOf(app).clearStartedServices();
		this.playlist = PlaylistTest.screenPlaylist();
		this.service.setPlaylist(this.playlist);
		this.service.setAutoAdvance(false);
	}

	@After
	public void destroy() {
		this.controller.destroy();
	}

	private void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	// The screen starts the action on the service's class; the system hands the intent to the running service.
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends no TRACK_INDEX extra.
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		// The started intent is taken back from the application and given to the running service's
		// onStartCommand.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		idle(0);
	}

	private int count(String action) {
		int n = 0;
		for (Intent intent : received) {
			n += intent.getAction().equals(P + "broadcast." + action) ? 1 : 0;
		}
		return n;
	}

	private Intent last(String action) {
		Intent last = null;
		for (Intent intent : received) {
			// Keeps the latest match; null when none came.
			last = intent.getAction().equals(P + "broadcast." + action) ? intent : last;
		}
		return last;
	}

	@Test
	public void playsAnAssetAndAUri() {
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals("Low tone", service.getNowPlayingText());
		// Track 2 streams from a URI and becomes the current item.
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(playlist.getItem(2), service.getCurrentItem());
		assertEquals(0, count("ERROR"));
	}

	@Test
	public void pauseStopNextAndPrevious() {
		send(service.getPlayAction(), 0);
		// 400 ms in, pausing keeps a position above zero, and resuming starts at or after it.
		idle(400);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int position = service.getPosition();
		assertTrue(position > 0);
		// Play on the paused track resumes it.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= position);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("High tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		// After stop there is no current item, and the position is -1.
		assertEquals(-1, service.getPosition());
		// Stopped, previous only moves the shared index.
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
	}

	@Test
	public void pauseWhilePreparingKeepsTheTrackFromStarting() {
		// A 300 ms preparation delay means the pause arrives while the track is still preparing;
		// 1000 ms later it is still paused at 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 300));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		idle(1000);
		assertTrue(service.isPaused());
		assertEquals(0, service.getPosition());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		int tracks = count("TRACK_CHANGED");
		// 1100 ms passes the 1000 ms track end; ONE_TRACK sends one more TRACK_CHANGED and stays
		// on index 1.
		idle(1100);
		assertEquals(tracks + 1, count("TRACK_CHANGED"));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), playlist.size() - 1);
		idle(1100);
		// ALL_TRACKS wraps from the last track to index 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(1100);
		assertTrue(service.isStopped());
		// The mode set on the service is the one the playlist holds.
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
	}

	@Test
	public void eachBroadcastReachesAReceiver() {
		send(service.getPlayAction(), 0);
		idle(500);
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED"}) {
			assertTrue(action, count(action) > 0);
		}
		assertEquals("PLAYING", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
		assertTrue(last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1) >= 0);
		Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio54753/missing", "Missing");
		service.setPlaylist(missing.addTracks(new String[] {"none.wav"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build());
		send(service.getPlayAction(), 0);
		// An asset that fails to play sends ERROR with unable_to_play_track naming the track
		// title.
		assertEquals(app.getString(R.string.unable_to_play_track, "Gone"), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
		Playlist saved = PlaylistTest.screenPlaylist();
		new Playlist.PlaylistLoader(saved).save(app, "Audio54753_playlist.json");
		// The service has no list, so the PLAY intent must bring its playlist id and a
		// PendingIntent that starts the manager's load.
		service.setPlaylist(null);
		Intent play = new Intent(P + "audio.action.PLAY", null, app, SoundboardService.class).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2,
						Audio54753_PlaylistManager.createLoadIntent(app, "Audio54753_playlist.json"), 0));
		ServiceController<SoundboardService> audio = Robolectric.buildService(SoundboardService.class, play).create().startCommand(0, 1);
		Intent load = shadowOf(app).getNextStartedService();
		// The load service the audio service started is run by hand; after idle, the service holds
		// the saved list and plays index 1.
		Robolectric.buildService(Audio54753_PlaylistManager.class, load).create().get().onHandleIntent(load);
		idle(0);
		assertEquals(saved.id, audio.get().getPlaylist().id);
		assertEquals("High tone", audio.get().getNowPlayingText());
		assertTrue(audio.get().isPlaying());
		audio.destroy();
	}

	@Test
	public void setsRingtoneNotificationSoundAndAlarm() throws Exception {
		InputStream asset = app.getAssets().open("Audio54753/high.wav");
		byte[] expected = new byte[asset.available()];
		asset.read(expected);
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			// The media store's part: the row it numbers and the stream it opens for it.
			Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
			ringtone(playlist.getItem(1), types[i]);
			assertEquals(SetRingtoneService.RINGTONE_SET, received.get(received.size() - 1).getAction());
			assertEquals(row.toString(), Settings.System.getString(app.getContentResolver(), settings[i]));
			// The copy matches the asset byte for byte.
			assertArrayEquals(expected, copy.toByteArray());
		}
		// A remote item whose path does not exist ends with an ERROR broadcast.
		ringtone(new AudioItem("/no/such/file.wav", "Gone", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, received.get(received.size() - 1).getAction());
	}

	private void ringtone(AudioItem item, int type) {
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder).putExtra(SetRingtoneService.RINGTONE_TYPE, type));
		Intent intent = shadowOf(app).getNextStartedService();
		// onHandleIntent runs on the test thread, and the idle after it delivers the broadcast to
		// received.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle(0);
	}
}
