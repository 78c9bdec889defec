/*
 * Exercises the audio screen through its user-facing controls, once for each screen listed in
 * screens(). Each test opens the screen from MainActivity through AppHost and acts on rows,
 * buttons, the options menu and context menus. It then checks the bound AudioService, the cache,
 * the saved playlist file, system settings and the dialogs shown. setUp resets
 * LocalBroadcastManager, starts a loopback server with a 3 MiB wav and a status page, and records
 * the playlist manager's broadcasts. Helpers such as press, choose and select run AppHost's
 * services after each user action, so the work that action started is done before the asserts.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The audio screen's jobs, tried as a user would: the screen opens from the main screen, AppHost
// does the system's part (services, bindings, media), and a loopback server serves remote tracks.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest
{
	// What a screen's name does not tell: the id of the playlist that it builds.
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each pair reaches the constructor as (screen, playlistId), and the name pattern "{0}"
		// labels each run by its screen.
		return Arrays.asList(new Object[][] {
			{ "Audio54753", "Audio54753/playlist_0" },
			{ "Audio54756", "Audio54756/playlist_1" },
			{ "Audio54757", "Audio54757/playlist_2" },
			{ "Audio54760", "Audio54760/playlist_3" },
		});
	}

	/**
	 * Joined with a screen name, this prefix gives the screen's activity class, its
	 * "<screen>_PlaylistManager" service and the start of its manager's broadcast actions.
	 */
	static final String P = "com.mivorio.dev442382.app434403.";

	final String screen;
	final String playlistId;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down in tearDown or by the cancel test; while slow is set, the track handler waits
	 * on it after the first MiB, leaving a download half written.
	 */
	final CountDownLatch hold = new CountDownLatch(1);
	/**
	 * Counts requests for /7.html, so a test can tell how many lookups really fetched the status
	 * page.
	 */
	final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Holds only the last segment of each manager broadcast, e.g. "PLAYLIST_SAVED", in the order
	 * they arrived.
	 */
	final List<String> managerBroadcasts = new ArrayList<String>();
	/**
	 * Both flags are read on the server's handler thread, and volatile makes a test's write
	 * visible there.
	 */
	volatile boolean slow;
	volatile boolean noStatus;
	HttpServer server;
	/**
	 * Ends in "/", so a track URI is base + "track.wav".
	 */
	String base;
	/**
	 * Set by open(), or built directly by a test that needs a screen that is only started.
	 */
	ActivityController<? extends Activity> controller;
	AppCompatActivity activity;

	public AudioScreenTest(String screen, String playlistId) {
		this.screen = screen;
		this.playlistId = playlistId;
	}

	@Before
	public void setUp() throws Exception {
		// Process-wide singletons: each test is a new process.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 3 MiB of audio; a slow track stops after the first MiB until the test lets it go.
		this.server.createContext("/track.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The declared length, 3 << 20 = 3,145,728 bytes, is the 1 MiB plus 2 MiB written
			// below; the download test checks the file length against it.
			exchange.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1 << 20]);
				out.flush();
				// With slow set, the handler blocks here after exactly 1 << 20 bytes, which is the
				// temp-file size the cancel test waits for.
				if (this.slow)
					this.hold.await();
				out.write(new byte[2 << 20]);
			} catch (Exception e) {
				// the client went away
			}
		});
		this.server.createContext("/7.html", exchange -> {
			this.statusRequests.incrementAndGet();
			// The status line's fields are checked in the track-info test: 3 and 2 give current
			// listeners, 9 peak, 50 maximum, 128 bitrate, and "Evening News" is appended to the
			// title. With noStatus set, the body holds no status line.
			byte[] page = ("<html><body>" + (this.noStatus ? "" : "3,1,9,50,2,128,Evening News") + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
		AppHost.startSystem();
		IntentFilter filter = new IntentFilter();
		// Actions are scoped by screen, e.g. P +
		// "Audio54753.PlaylistManager.broadcast.PLAYLIST_LOADED", so only the tested screen's
		// manager is recorded.
		for (String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"))
			filter.addAction(P + this.screen + ".PlaylistManager.broadcast." + action);
		// An intent matches only if all its categories are in the filter, so broadcasts that carry
		// CATEGORY_DEFAULT still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot: "...broadcast.PLAYLIST_SAVED" becomes
				// "PLAYLIST_SAVED".
				AudioScreenTest.this.managerBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases any handler still blocked on hold before the server stops, so no exchange
		// thread is left waiting.
		this.hold.countDown();
		this.server.stop(0);
	}

	void open() throws Exception {
		// MainActivity is fully set up first, so AppHost.open starts the screen from a resumed
		// main screen, as a user would.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		this.controller = AppHost.open(main, this.screen);
		this.activity = (AppCompatActivity) this.controller.get();
		// Empties the started-activity queue, so sharedIntent and answerPermission see only
		// intents started by the test's own actions.
		shadowOf(this.app).clearNextStartedActivities();
	}

	String[] array(String kind) {
		// Looks up the string array "<screen>_track_<kind>", e.g. "Audio54753_track_titles"; the
		// titles, files, descriptions and types arrays of one screen are read index by index
		// together.
		return this.app.getResources().getStringArray(this.app.getResources().getIdentifier(this.screen + "_track_" + kind, "array", this.app.getPackageName()));
	}

	int indexOf(String type) {
		// Gives -1 when the screen has no track of that type; the loopback tests use the "remote"
		// and "stream" indexes.
		return Arrays.asList(array("types")).indexOf(type);
	}

	String playlistFile() {
		return this.screen + "_playlist.json";
	}

	// A user's saved list, as the screen's manager writes it, with its remote tracks on loopback.
	void saveLoopbackPlaylist() throws Exception {
		String[] files = array("files");
		files[indexOf("remote")] = this.base + "track.wav";
		files[indexOf("stream")] = this.base + "stream";
		// The files array, with its remote and stream entries replaced, is expanded with the
		// resource titles, descriptions and types into a playlist with no folder.
		Playlist saved = new Playlist.PlaylistExpander(this.playlistId, null).addTracks(files, array("titles"), array("descriptions"), array("types")).build();
		// Saved under the file name the screen's manager loads, so the next open() finds this list
		// and does not expand a new one.
		new Playlist.PlaylistLoader(saved).save(this.app, playlistFile());
	}

	AudioService service() {
		return AppHost.service(SoundboardService.class).get();
	}

	AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class).get();
	}

	RecyclerView list() {
		return (RecyclerView) this.activity.findViewById(R.id.recycler);
	}

	// The list scrolls to the row, and a frame passes so that it shows what has changed.
	View row(int position) {
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// findViewByPosition gives null for a row that is not laid out; scrolling and the idle
		// frame first keep the row on screen.
		return list().getLayoutManager().findViewByPosition(position);
	}

	/**
	 * Returns the one activated row, or -1 if none; the assert inside fails as soon as a second
	 * activated row is found.
	 */
	int markedRow() {
		int marked = -1;
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
			if (row(i).isActivated()) {
				assertEquals(-1, marked);
				marked = i;
			}
		return marked;
	}

	void press(int id) throws Exception {
		this.activity.findViewById(id).performClick();
		// Running the services after the click delivers the intents the click started, so the
		// service state is final when the caller asserts.
		AppHost.runServices();
	}

	MenuItem option(int id) {
		Toolbar bar = (Toolbar) this.activity.findViewById(R.id.action_bar);
		return bar.getMenu().findItem(id);
	}

	void choose(int id) throws Exception {
		// True means the screen handled the item.
		assertTrue(this.activity.onOptionsItemSelected(option(id)));
		AppHost.runServices();
	}

	// A row's context menu, built as the framework builds it on a long press.
	ContextMenu contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
		row(position).createContextMenu(menu);
		return menu;
	}

	MenuItem entry(int position, int group) {
		// Rebuilt on each call, so the entries reflect the row's current state, e.g. whether it is
		// downloaded or playing.
		ContextMenu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		// Null when the row's menu has no entry in that group; tests use this to check that an
		// entry is left out.
		return null;
	}

	void pick(int position, int group) {
		MenuItem item = entry(position, group);
		assertNotNull("group " + group, item);
		// pick does not run services, which lets a test deliver the service work by hand or hold
		// it back.
		assertTrue(this.activity.onContextItemSelected(item));
	}

	void select(int position, int group) throws Exception {
		pick(position, group);
		AppHost.runServices();
	}

	Intent sharedIntent() {
		// getNextStartedActivity removes the intent from the queue, so a second share reads the
		// next one.
		Intent chosen = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		return chosen;
	}

	@Test
	public void opensFromTheMainScreenAndListsItsTracksUnderItsTitle() throws Exception {
		open();
		// The expected title is the "<screen>_activity_title" string.
		int title = this.app.getResources().getIdentifier(this.screen + "_activity_title", "string", this.app.getPackageName());
		assertEquals(this.app.getString(title), this.activity.getSupportActionBar().getTitle());
		String[] titles = array("titles");
		assertEquals(titles.length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		// Nothing is marked before a track plays.
		assertEquals(-1, markedRow());
	}

	@Test
	public void tapOnARowPlaysItThroughTheBoundServiceAndMarksIt() throws Exception {
		open();
		row(1).performClick();
		// The tap starts the playback intent; running the services delivers it before isPlaying is
		// checked.
		AppHost.runServices();
		assertTrue(service().isPlaying());
		assertEquals(array("titles")[1], service().getNowPlayingText());
		assertEquals(1, markedRow());
	}

	@Test
	public void buttonsActOnTheService() throws Exception {
		open();
		// With no current track, Play starts the first.
		press(R.id.play);
		assertEquals(array("titles")[0], service().getNowPlayingText());
		press(R.id.pause);
		assertTrue(service().isPaused());
		press(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(array("titles")[0], service().getNowPlayingText());
		press(R.id.next);
		assertEquals(array("titles")[1], service().getNowPlayingText());
		// Next also moves the marked row.
		assertEquals(1, markedRow());
		press(R.id.prev);
		assertEquals(array("titles")[0], service().getNowPlayingText());
		press(R.id.stop);
		assertTrue(service().isStopped());
		// The options menu stops too.
		press(R.id.play);
		assertTrue(service().isPlaying());
		choose(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void previousAndNextMoveTheLocalIndexWhenTheServicePlaysAnotherList() throws Exception {
		open();
		Playlist other = new Playlist.PlaylistExpander("Other/playlist", "Other").addTracks(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build();
		service().setPlaylist(other);
		// With the service on another list, Next and Previous move only the screen's own index:
		// two Nexts end on row 1, one Previous on row 0, while the other list keeps index -1 and
		// nothing plays.
		press(R.id.next);
		press(R.id.next);
		assertEquals(1, markedRow());
		press(R.id.prev);
		assertEquals(0, markedRow());
		assertEquals(-1, other.getCurrentIndex());
		assertTrue(service().isStopped());
	}

	@Test
	public void repeatIndicatorCyclesWithItsToastAndTheMenuSetsTheMode() throws Exception {
		open();
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		// Each press of the repeat indicator steps ONE_TRACK, ALL_TRACKS, OFF, and each step shows
		// its own toast.
		for (int i = 0; i < modes.length; i++) {
			press(R.id.indicator_repeat);
			assertEquals(this.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service().getRepeatMode());
		}
		int[] items = { R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off };
		Playlist.RepeatMode[] chosen = { Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF };
		for (int i = 0; i < items.length; i++) {
			choose(items[i]);
			assertEquals(chosen[i], service().getRepeatMode());
			// The menu is rebuilt, so the checked item must reflect the mode the service now
			// holds.
			this.activity.supportInvalidateOptionsMenu();
			AppHost.runServices();
			assertTrue(option(items[i]).isChecked());
		}
	}

	@Test
	public void shuffleIndicatorTogglesWithItsToastAndTheMenuSetsTheMode() throws Exception {
		open();
		press(R.id.indicator_shuffle);
		assertEquals(this.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		press(R.id.indicator_shuffle);
		assertEquals(this.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		choose(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		choose(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void playbackMovesTheSeekBarAndTheTimeLabel() throws Exception {
		// Every data source reports 90000 ms with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		open();
		press(R.id.play);
		// After 61 s on the main looper the bar reads 61000 of a 90000 maximum, and the label
		// formats 61 s as "1:01".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		SeekBar bar = (SeekBar) this.activity.findViewById(R.id.seek_bar);
		assertEquals(90000, bar.getMax());
		assertEquals(61000, bar.getProgress());
		assertEquals("1:01", ((TextView) this.activity.findViewById(R.id.time_current)).getText().toString());
	}

	// A track-info lookup that a recreate interrupts is shown again once the screen is back, before
	// its playlist has loaded.
	@Test
	public void trackInfoPendingAtARecreateIsShownAfterIt() throws Exception {
		open();
		// The dropping executor leaves the lookup that pick starts unrun, so it is still pending
		// when the screen is recreated; reset then restores normal execution.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(0, 6);
		ShadowPausedAsyncTask.reset();
		this.controller.recreate();
		// Android brings the progress dialog back as it does any managed dialog; Robolectric leaves
		// that out.
		this.controller.get().showDialog(3);
		AudioCacheTest.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(array("titles")[0], text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	// A binding that has not connected, or that the system dropped, is let go at stop, and the next
	// start binds again.
	@Test
	public void stopLetsGoOfAPendingBindingAndTheNextStartBindsAgain() throws Exception {
		// Only create and start are run, so the screen's bindings are requested but have not
		// connected yet.
		this.controller = Robolectric.buildActivity(Class.forName(P + this.screen).asSubclass(Activity.class)).create().start();
		int bound = shadowOf(this.app).getBoundServiceConnections().size();
		this.controller.stop();
		// Stop releases two connections.
		assertEquals(bound - 2, shadowOf(this.app).getBoundServiceConnections().size());
		this.controller.start();
		// Idling lets the new bind requests go through before the count is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(bound, shadowOf(this.app).getBoundServiceConnections().size());
	}

	@Test
	public void shareSendsTheNowPlayingTextOrTheTrackDescription() throws Exception {
		saveLoopbackPlaylist();
		open();
		int remote = indexOf("remote");
		String title = array("titles")[remote];
		row(remote).performClick();
		AppHost.runServices();
		choose(R.id.share);
		String uri = this.base + "track.wav";
		// While the track plays, the shared text is listening_to with the title, followed by a
		// space and the track's URI.
		assertEquals(this.app.getString(R.string.listening_to, title) + " " + uri, sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
		press(R.id.stop);
		choose(R.id.share);
		// Once stopped, the title and URI together are the single format argument of listening_to.
		assertEquals(this.app.getString(R.string.listening_to, title + " " + uri), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedAgainOnTheNextStart() throws Exception {
		open();
		// No saved list on the first start: the manager reports not loaded, then expands the list
		// and saves it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.managerBroadcasts);
		row(1).performClick();
		AppHost.runServices();
		// Destroying the screen after a tap on row 1 saves the list with current index 1, which
		// the loader reads back from the file.
		this.controller.pause().stop().destroy();
		AppHost.runServices();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(this.app, playlistFile());
		Playlist saved = loader.readPlaylist(this.app);
		assertEquals(array("titles").length, saved.size());
		assertEquals(1, saved.getCurrentIndex());
		this.managerBroadcasts.clear();
		open();
		// The second start loads the saved file instead of expanding it, and row 1 is marked
		// again.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), this.managerBroadcasts);
		assertEquals(1, markedRow());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithTheSpinnerShownThenHidden() throws Exception {
		open();
		this.managerBroadcasts.clear();
		MenuItem refresh = option(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(this.activity.onOptionsItemSelected(refresh));
		// The action view expands at once, before any service has run.
		assertTrue(refresh.isActionViewExpanded());
		// The refresh starts the screen's own manager service.
		assertEquals(P + this.screen + "_PlaylistManager", shadowOf(this.app).peekNextStartedService().getComponent().getClassName());
		AppHost.runServices();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.managerBroadcasts);
		// Once the manager has expanded and saved the list, the action view collapses again.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(array("titles").length, list().getAdapter().getItemCount());
	}

	// The device's part: shared storage is mounted, and the user has or has not allowed the app to
	// write settings and storage.
	void allow(boolean writeSettings, boolean storage) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				this.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		if (storage)
			shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else
			shadowOf(this.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Indexed by context-menu group minus one: group 1 is the ringtone, 2 the notification sound
	 * and 3 the alarm.
	 */
	final String[] soundSettings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };

	String sound(int group) {
		return Settings.System.getString(this.app.getContentResolver(), this.soundSettings[group - 1]);
	}

	void clickDialogButton(int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppHost.runServices();
	}

	// The system's part: the user answers the permission request that the screen made.
	void answerPermission(boolean grant) throws Exception {
		// Takes the permission request the screen started, and fails unless it asks for storage
		// writing alone.
		Intent asked = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
		// The device state is set to match the answer before the result arrives, so a re-check by
		// the screen sees it; writing settings stays allowed.
		allow(true, grant);
		shadowOf(this.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
		AppHost.runServices();
	}

	@Test
	public void contextMenuSetsRingtoneNotificationSoundAndAlarm() throws Exception {
		open();
		allow(true, true);
		// Each of groups 1 to 3 moves its setting from unset to a row under the external audio
		// content URI.
		for (int group = 1; group <= 3; group++) {
			assertNull(sound(group));
			select(1, group);
			assertTrue(sound(group).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		}
	}

	@Test
	public void writeSettingsAndStoragePermissionFlowsAndTheirRefusals() throws Exception {
		open();
		allow(false, false);
		// Write settings: refused in the dialog, then in the system's settings screen, then allowed.
		select(1, 2);
		// Refusing the explanation dialog starts nothing.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(this.activity).getNextStartedActivityForResult());
		select(1, 2);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + this.app.getPackageName(), settings.intent.getDataString());
		// Cancelling in the system's settings screen does not go on to a storage request.
		shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(this.activity).getLastRequestedPermission());
		select(1, 2);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		allow(true, false);
		// With writing settings now allowed, an OK result from the settings screen leads the
		// screen on to ask for storage.
		shadowOf(this.activity).receiveResult(shadowOf(this.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Storage: the system asks, and the user refuses; asked again with the reason shown first,
		// the user allows.
		answerPermission(false);
		// With storage refused, the notification sound stays unset.
		assertNull(sound(2));
		// With the rationale flag set, choosing again shows the reason dialog first; its positive
		// button leads to a new request, which is granted.
		shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		select(1, 2);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		answerPermission(true);
		assertNotNull(sound(2));
		// Only group 2 was chosen, so the ringtone and the alarm stay unset.
		assertNull(sound(1));
		assertNull(sound(3));
	}

	@Test
	public void ringtoneIsRefusedForALiveStreamAndWithoutTelephony() throws Exception {
		open();
		allow(true, true);
		int stream = indexOf("stream");
		select(stream, 3);
		// Group 3 on the live stream is refused with a toast that names the alarm sound, and no
		// setting is written.
		assertEquals(this.app.getString(R.string.unable_to_set_live_stream, this.app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(sound(3));
		shadowOf((TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no telephony, the ringtone entry is left out while the notification entry stays.
		assertNull(entry(1, 1));
		assertNotNull(entry(1, 2));
	}

	@Test
	public void contextMenuSharesATrack() throws Exception {
		open();
		select(1, 4);
		// Shared from the menu without playing, the text carries only the title.
		assertEquals(this.app.getString(R.string.listening_to, array("titles")[1]), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	// The dialog that a track-info entry opens, once its lookup has ended; OK closes it.
	Dialog trackInfo(int position) throws Exception {
		// Group 6 opens the track-info lookup; the wait ends once the dialog shows a title view.
		select(position, 6);
		AudioCacheTest.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.runServices();
		// Robolectric prepares a managed dialog only when it creates it, where Android prepares it
		// on every show: the next lookup gets a new one.
		this.activity.removeDialog(2);
		return dialog;
	}

	String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so tests can assert that a field is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void contextMenuShowsTrackInfoWithALiveStreamsStatus() throws Exception {
		saveLoopbackPlaylist();
		int remote = indexOf("remote");
		int stream = indexOf("stream");
		// Only artist and year are set for the remote URI, so the album field stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(this.base + "track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(this.base + "track.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		open();
		String[] titles = array("titles");
		String[] descriptions = array("descriptions");
		Dialog asset = trackInfo(0);
		assertEquals(titles[0], text(asset, R.id.title_text));
		// The asset row has no artist; its description comes from the resources.
		assertNull(text(asset, R.id.artist_text));
		assertEquals(descriptions[0], text(asset, R.id.description_text));
		Dialog tagged = trackInfo(remote);
		assertEquals(titles[remote], text(tagged, R.id.title_text));
		assertEquals("Ann", text(tagged, R.id.artist_text));
		assertNull(text(tagged, R.id.album_text));
		assertEquals("2001", text(tagged, R.id.year_text));
		assertNull(text(tagged, R.id.shoutcast_text));
		Dialog live = trackInfo(stream);
		String nl = System.getProperty("line.separator");
		// A live stream's title is its track title, two line separators, then the song named on
		// the status page.
		assertEquals(titles[stream] + nl + nl + "Evening News", text(live, R.id.title_text));
		assertEquals(this.app.getString(R.string.metadata_status_online) + nl + this.app.getString(R.string.metadata_current_listeners, 3, 2) + nl
				+ this.app.getString(R.string.metadata_peak_listeners, 9) + nl + this.app.getString(R.string.metadata_max_listeners, 50) + nl
				+ this.app.getString(R.string.metadata_bitrate, 128), text(live, R.id.shoutcast_text));
		assertEquals(descriptions[stream], text(live, R.id.description_text));
		// A reply with no status line is not asked for again: the title alone is shown.
		this.noStatus = true;
		for (int i = 0; i < 2; i++) {
			live = trackInfo(stream);
			assertEquals(titles[stream], text(live, R.id.title_text));
			assertNull(text(live, R.id.shoutcast_text));
		}
		// Two fetches: the first noStatus lookup asks and gets no status, and the second asks
		// nothing.
		assertEquals(2, this.statusRequests.get());
	}

	@Test
	public void contextMenuDownloadsDownloadsAndPlaysAndDeletesThroughTheCache() throws Exception {
		saveLoopbackPlaylist();
		open();
		int remote = indexOf("remote");
		String uri = this.base + "track.wav";
		// Group 12 (download) is left out for the asset in row 0 and for the live stream.
		assertNull(entry(0, 12));
		assertNull(entry(indexOf("stream"), 12));
		select(remote, 12);
		assertTrue(cache().isItemDownloaded(uri));
		File file = new File(cache().getItemPath(uri));
		// The cached file holds all 3 MiB the server sent.
		assertEquals(3 << 20, file.length());
		// A downloaded track plays from its file; once deleted, it streams from its Uri.
		select(remote, 14);
		assertEquals(DataSource.toDataSource(file.getPath()), playing());
		assertFalse(service().isStreaming());
		select(remote, 19);
		// The delete finishes off the test thread, so the test idles until the cache no longer
		// lists the item.
		AudioCacheTest.idleUntil(() -> !cache().isItemDownloaded(uri));
		assertFalse(file.exists());
		select(remote, 14);
		assertEquals(DataSource.toDataSource(this.app, Uri.parse(uri)), playing());
		assertTrue(service().isStreaming());
		choose(R.id.stop);
		// Download and play: the bound service plays the cached file, and the screen's Stop stops it.
		select(remote, 11);
		assertTrue(file.exists());
		assertTrue(service().isPlaying());
		assertEquals(uri, service().getCurrentItem().uri);
		assertEquals(DataSource.toDataSource(file.getPath()), playing());
		press(R.id.stop);
		assertTrue(service().isStopped());
	}

	// The data source of the bound service's player.
	DataSource playing() {
		// The player is read from the service's private "player" field.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(service(), "player")).getDataSource();
	}

	@Test
	public void contextMenuCancelsADownload() throws Exception {
		saveLoopbackPlaylist();
		open();
		int remote = indexOf("remote");
		String uri = this.base + "track.wav";
		this.slow = true;
		pick(remote, 12);
		// The downloader runs on its own worker, as the system runs it, while the user cancels;
		// the system hands the cancel to the running downloader, which then stops itself.
		ServiceController<FileDownloader> downloader = AppHost.service(FileDownloader.class);
		// The first command, start id 1, starts the download; startCommand runs it as the system
		// would.
		downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 1);
		File part = new File(cache().getItemTempPath(uri));
		// The temp file reaches 1 << 20 bytes while the server is blocked on hold.
		AudioCacheTest.idleUntil(() -> part.length() == 1 << 20);
		pick(remote, 13);
		downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 2);
		// The cancel, delivered as start id 2, makes the running downloader stop itself.
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		// Releasing the server lets the blocked transfer end, after which the temp file is
		// removed, the item is CANCELLED and no final file exists.
		this.hold.countDown();
		AudioCacheTest.idleUntil(() -> !part.exists());
		assertEquals(CacheItem.DownloadStatus.CANCELLED, cache().getCacheItem(uri).status);
		assertFalse(new File(cache().getItemPath(uri)).exists());
	}

	@Test
	public void contextMenuPlaysPausesStopsAndResetsTheCurrentTrack() throws Exception {
		open();
		// Group 14 plays the row and marks it.
		select(1, 14);
		assertTrue(service().isPlaying());
		assertEquals(1, markedRow());
		// Group 16 (pause) is left out for row 0, which is not the current track.
		assertNull(entry(0, 16));
		select(1, 16);
		assertTrue(service().isPaused());
		select(1, 14);
		assertTrue(service().isPlaying());
		select(1, 17);
		assertTrue(service().isStopped());
		select(1, 14);
		// Group 18 stops playback and also clears the current item, where group 17 only stops.
		select(1, 18);
		assertTrue(service().isStopped());
		assertNull(service().getCurrentItem());
	}
}
