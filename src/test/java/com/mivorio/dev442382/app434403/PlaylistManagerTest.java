/*
 * Runs the same load, expand, save and cancel checks against each of the four playlist manager
 * services, one parameter row per screen. Each test writes or removes the screen's playlist file
 * and builds an intent the way the screen builds it. It then calls onHandleIntent directly on the
 * test thread and drains the main looper, so local broadcasts reach the receiver registered in
 * listen(). The manager's static playlist is set and read by reflection through the per-screen
 * setter and getter names, and assertions read the broadcasts collected in received, newest last.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The same steps on each of the four playlist managers, with intents built as their screens build them.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String P = "com.mivorio.dev442382.app434403.";
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000, used as the maximum file age for loads.
	 */
	private static final long DAY = 86400000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The Audio54757 manager names its static playlist accessors differently, so each row
		// carries them.
		return Arrays.asList(new Object[][] {
				{"Audio54753", Audio54753_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
				{"Audio54756", Audio54756_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"},
				{"Audio54757", Audio54757_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist"},
				{"Audio54760", Audio54760_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist"}});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	private final String setter;
	private final String getter;
	/**
	 * e.g. Audio54753_playlist.json, the private file every intent names in its FILENAME extra.
	 */
	private final String file;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, String setter, String getter) {
		this.screen = screen;
		this.manager = manager;
		this.setter = setter;
		this.getter = getter;
		this.file = screen + "_playlist.json";
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + action);
		}
		// A filter must list every category an intent carries, so the default category is added in
		// case the broadcasts set it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent intent(String action) {
		// An explicit intent to the manager class, e.g. action P +
		// "Audio54753.PlaylistManager.action.LOAD".
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager).putExtra(X + "FILENAME", file);
	}

	private Intent load(long maxAge) {
		return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		// Points the expand at the screen's four track arrays and asks for a save afterwards, so
		// an expand ends with two broadcasts.
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", res("files")).putExtra(X + "TITLES_RES_ID", res("titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", res("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", res("types"))
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private int tracks() {
		return app.getResources().getStringArray(res("files")).length;
	}

	private int res(String array) {
		// e.g. Audio54753_track_files; getIdentifier returns 0 if the screen has no such array.
		return app.getResources().getIdentifier(screen + "_track_" + array, "array", app.getPackageName());
	}

	// The system's part: the started intent is handed to a new manager, whose worker runs it.
	private IntentService run(Intent intent) {
		// create() does not call onStartCommand, so the IntentService's worker never runs the
		// intent; handle runs it instead.
		IntentService service = Robolectric.buildService(manager, intent).create().get();
		handle(service, intent);
		return service;
	}

	private void handle(IntentService service, Intent intent) {
		try {
			Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// LocalBroadcastManager delivers on the main looper, so received fills only after idling
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Invokes the first declared method with this name as a static call with a null receiver, so
	 * overloaded names would be ambiguous.
	 */
	private Object callStatic(String name, Object... args) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * An unexpanded playlist with only a name and a repeat mode, for the manager to expand.
	 */
	private Playlist template() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = screen + "/playlist_n";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return expander.build();
	}

	private Playlist saved(long savedAt) throws Exception {
		// Builds the full playlist from the screen's arrays and saves it, then rewrites only
		// savedAt so each test controls the file's age.
		Playlist playlist = new Playlist.PlaylistExpander(screen + "/playlist_n", null)
				.fromResources(app, res("files"), res("titles"), res("descriptions"), res("types")).build();
		new Playlist.PlaylistLoader(playlist).save(app, file);
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8"));
		write(json.put("savedAt", savedAt).toString());
		return playlist;
	}

	private void write(String text) throws Exception {
		OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private Intent last() {
		return received.get(received.size() - 1);
	}

	private void assertBroadcast(String action, PlaylistStatus status) {
		assertEquals(P + screen + ".PlaylistManager.broadcast." + action, last().getAction());
		// A null status skips the STATUS extra check.
		if (status != null) {
			assertEquals(status.name(), last().getStringExtra(X + "STATUS"));
		}
	}

	@Test
	public void loadOfAFreshFileSendsLoaded() throws Exception {
		saved(System.currentTimeMillis() - 1000);
		run(load(DAY));
		assertBroadcast("PLAYLIST_LOADED", null);
		assertEquals(screen + "/playlist_n", last().getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(tracks(), ((Playlist) callStatic(getter)).size());
	}

	// Missing, stale by age, stale by a save time in the future, bad JSON; and no age check at max age 0.
	@Test
	public void loadOfAMissingStaleOrBadFileSendsNotLoaded() throws Exception {
		app.deleteFile(file);
		run(load(DAY));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// One day and one minute old, just past the one-day limit.
		saved(System.currentTimeMillis() - DAY - 60000);
		run(load(DAY));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		// The same stale file loads when the max age is 0.
		run(load(0));
		assertBroadcast("PLAYLIST_LOADED", null);
		// A save time one minute ahead also counts as stale.
		saved(System.currentTimeMillis() + 60000);
		run(load(DAY));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		// Truncated JSON fails to parse even with the age check off.
		write("{\"savedAt\": 1, \"tracks\": [");
		run(load(0));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandFromTheScreensArraysSendsExpandedAndSaves() throws Exception {
		app.deleteFile(file);
		callStatic(setter, template());
		run(expand());
		// PLAYLIST_EXPANDED arrives second to last, just before PLAYLIST_SAVED.
		assertEquals(P + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
		assertBroadcast("PLAYLIST_SAVED", null);
		Playlist expanded = (Playlist) callStatic(getter);
		assertEquals(screen + "/playlist_n", expanded.id);
		assertEquals(screen, expanded.folder);
		assertEquals(tracks(), expanded.size());
		run(load(DAY));
		assertBroadcast("PLAYLIST_LOADED", null);
	}

	@Test
	public void saveWritesTheFileThatLoadReadsBack() throws Exception {
		// savedAt 0 would make this file stale, so the later one-day load succeeds only because
		// SAVE rewrote it.
		Playlist playlist = saved(0);
		playlist.setCurrentIndex(2);
		callStatic(setter, playlist);
		run(intent("SAVE"));
		assertBroadcast("PLAYLIST_SAVED", null);
		// Clearing the static playlist makes the getter's result come from the load alone.
		callStatic(setter, (Object) null);
		run(load(DAY));
		Playlist loaded = (Playlist) callStatic(getter);
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(loaded.isSame(playlist));
		assertEquals(PlaylistStatus.FRESH.name(), app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));
	}

	// The CANCEL arrives on the main thread while the worker is at a step of its load or expand.
	@Test
	public void cancelStopsARunningLoadOrExpand() throws Exception {
		// A freshly saved file lets the load reach its FRESH step.
		saved(System.currentTimeMillis());
		for (final PlaylistStatus step : new PlaylistStatus[] {PlaylistStatus.FRESH, PlaylistStatus.EXPANDING}) {
			final Intent work = step == PlaylistStatus.FRESH ? load(DAY) : expand();
			callStatic(setter, template());
			final IntentService service = Robolectric.buildService(manager, work).create().get();
			SharedPreferences status = app.getSharedPreferences(P + screen + ".PlaylistManager", 0);
			// Fires when the manager stores the step's name as its status, and sends CANCEL to the
			// same service at that moment.
			SharedPreferences.OnSharedPreferenceChangeListener cancel = (preferences, key) -> {
				if (step.name().equals(preferences.getString(key, null))) {
					service.onStartCommand(intent("CANCEL"), 0, 2);
				}
			};
			status.registerOnSharedPreferenceChangeListener(cancel);
			handle(service, work);
			// Unregistered so this listener cannot cancel the next step's run.
			status.unregisterOnSharedPreferenceChangeListener(cancel);
			// An expand cancelled before it built anything also reports ERROR_EXPANDING after it.
			assertEquals(P + screen + ".PlaylistManager.broadcast.ERROR", received.get(0).getAction());
			assertEquals(step == PlaylistStatus.FRESH ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
			for (Intent broadcast : received) {
				assertEquals(P + screen + ".PlaylistManager.broadcast.ERROR", broadcast.getAction());
			}
			// Cleared so the next step's assertions see only its own broadcasts.
			received.clear();
		}
	}
}
