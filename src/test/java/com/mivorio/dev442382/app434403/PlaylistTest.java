/*
 * Checks the playlist model against a playlist built from the Audio54753 resource arrays or from
 * plain string arrays. The tests cover a JSON save and reload, index moves under the repeat and
 * shuffle modes, strict item equality against lookup by URI, parcelling one item, and a cancelled
 * expander. Each test builds its own playlist. The only state they share is the Robolectric
 * application, and the save test writes round_trip.json in it.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules of the playlist model that the managers, the service and the screens' sync rest on.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The Robolectric application, which the loader uses to save and read files and isExpandable
	 * uses to read resource arrays.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// Audio54753's playlist, built from its arrays as the screen builds it.
	static Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		// The name is set before fromResources. The round trip shows that it becomes the playlist
		// id, and that the part before the slash becomes the folder.
		expander.name = "Audio54753/playlist_0";
		return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio54753_track_files, R.array.Audio54753_track_titles,
				R.array.Audio54753_track_descriptions, R.array.Audio54753_track_types).build();
	}

	@Test
	public void jsonRoundTripKeepsTracksIndexAndModes() throws Exception {
		Playlist playlist = screenPlaylist();
		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Taken before the save, so the saved timestamp must fall between this value and the time
		// just after the load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "round_trip.json");
		// A second loader with no playlist of its own, so everything readPlaylist returns comes
		// from the file.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "round_trip.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.readPlaylist(app);
		assertEquals("Audio54753/playlist_0", loaded.id);
		assertEquals("Audio54753", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(playlist.size(), loaded.size());
		for (int i = 0; i < playlist.size(); i++) {
			assertTrue(AudioItem.areSame(playlist.getItem(i), loaded.getItem(i)));
		}
		assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(2).trackType);
	}

	@Test
	public void advanceAndPreviousWrapOnlyWhenRepeatingAll() {
		Playlist playlist = screenPlaylist();
		// On a fresh playlist, one manual advance leaves the index at 0, and previous does not go
		// below 0.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		int last = playlist.size() - 1;
		// Without repeat-all the last index is a hard stop. If the size were 4, an advance from
		// index 3 stays at 3.
		playlist.setCurrentIndex(last);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, playlist.getCurrentIndex());
		// With ALL_TRACKS both ends wrap. With size 4 the index goes 3, then 0 on advance, then 3
		// and 2 on previous.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(last, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(last - 1, playlist.getCurrentIndex());
		assertTrue(playlist.isCurrentIndex(last - 1));
		// An index past the end is invalid, and getItem with -1 returns null instead of throwing.
		assertFalse(playlist.isValidIndex(last + 1));
		assertNull(playlist.getItem(-1));
	}

	// Two tracks leave shuffle one choice: the other track, with no end to stop at.
	@Test
	public void shuffleAdvancesToAnotherTrackPastTheEnd() {
		// addTracks takes parallel arrays of files, titles, descriptions and types. The null
		// second argument shows the expander can be built with no context.
		Playlist playlist = new Playlist.PlaylistExpander("Two/playlist", null).addTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
				new String[] { "", "" }, new String[] { "asset", "asset" }).build();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void itemEqualityIsStricterThanTheUriLookup() {
		Playlist playlist = screenPlaylist();
		AudioItem high = playlist.getItem(1);
		// Same URI, description and type as the original, but a different title.
		AudioItem retitled = new AudioItem(high.uri, "Other", high.description, high.trackType);
		// indexOf needs every field to match, so the retitled copy is not found. indexOfUri
		// matches on the URI alone and finds index 1.
		assertEquals(-1, playlist.indexOf(retitled));
		assertEquals(1, playlist.indexOfUri(retitled.uri));
		assertTrue(AudioItem.areSame(high, new AudioItem(high.uri, high.title, high.description, high.trackType)));
		assertFalse(AudioItem.areSame(high, null));
		assertFalse(high.matches(AudioItem.empty()));
		// Two playlists built separately pass isSame but fail isEqualTo, so isEqualTo is the
		// stricter test.
		assertTrue(playlist.isSame(screenPlaylist()));
		assertFalse(playlist.isEqualTo(screenPlaylist()));
	}

	@Test
	public void itemTravelsThroughAParcel() {
		AudioItem item = new AudioItem("https://example.com/a.wav", "A", "About A", AudioItem.TrackType.STREAM);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Writing leaves the position at the end of the data. Rewinding lets CREATOR read from the
		// start.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("Artist", copy.artist);
		// The STREAM type reports itself as a live stream, and it survives the parcel.
		assertTrue(copy.trackType.isLiveStream());
	}

	@Test
	public void expandableWhenATrackIsNotABundledAsset() {
		assertTrue(Playlist.isExpandable(app, R.array.Audio54753_track_types, R.array.Audio54753_track_files));
	}

	@Test
	public void cancelledExpanderBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio54753/playlist_0", null);
		// Cancelling before addTracks does not stop tracks from being added, but build then
		// returns null.
		expander.cancel();
		expander.addTracks(new String[] {"low.wav"}, new String[] {"Low"}, new String[] {""}, new String[] {"asset"});
		assertTrue(expander.isCancelled());
		assertNull(expander.build());
	}
}
