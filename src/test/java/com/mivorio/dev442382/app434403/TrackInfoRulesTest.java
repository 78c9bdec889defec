/*
 * Tests parsing of the comma-separated status line, how MetadataFetcher reports each kind of reply
 * to its listener, and minute-and-second time formatting. A local HttpServer answers /7.html with
 * whatever page the test last stored. The fetch helper waits until a load callback arrives, so any
 * error reported before it is collected too.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules that the track-info and time displays rest on.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest
{
	/**
	 * Volatile because the server's handler thread reads the page that the test thread sets before
	 * each fetch.
	 */
	volatile String page;

	@Test
	public void statusLineGivesItsSevenFieldsAndTheTitleKeepsItsCommas() {
		// The first six fields are numbers, and " 1" with a leading space still parses as 1.
		// Everything after the sixth comma is the title, commas included.
		ShoutcastInfo info = ShoutcastInfo.parse("3, 1,9,50,2,128,News, Sports, Weather");
		assertEquals(Arrays.asList(3, 1, 9, 50, 2, 128), Arrays.asList(info.currentListeners, info.status, info.peakListeners, info.maxListeners,
				info.uniqueListeners, info.bitrate));
		assertEquals("News, Sports, Weather", info.getSongTitle());
		// An empty seventh field gives an empty title, not null.
		assertEquals("", ShoutcastInfo.parse("0,0,0,0,0,0,").getSongTitle());
	}

	// Runs a fetch for the stream and gives what its listener heard, in order.
	List<String> fetch(String stream) throws Exception {
		final List<String> heard = new ArrayList<String>();
		// Records errors as the URL and code, and loads as "loaded" with the title, in the order
		// the callbacks arrive.
		new MetadataFetcher(new MetadataFetcher.MetadataListener() {
			@Override
			public void onMetadataLoaded(ShoutcastInfo info) {
				heard.add(info == null ? "loaded null" : "loaded " + info.getSongTitle());
			}

			@Override
			public void onError(String url, int code) {
				heard.add(url + " " + code);
			}
		}).execute(stream);
		// Waits for the last entry to be a load, since every case ends in onMetadataLoaded, even
		// after an error.
		AudioCacheTest.idleUntil(() -> heard.size() > 0 && heard.get(heard.size() - 1).startsWith("loaded"));
		return heard;
	}

	@Test
	public void fetcherTellsAReplyWithNoUsableStatusFromAConnectionError() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the stream URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = this.page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The server has only /7.html, so the first fetch loading News shows the fetcher asks for
		// that path on the stream's host and port.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live?x=1";
		this.page = "<html><body>3,1,9,50,2,128,News</body></html>";
		assertEquals(Arrays.asList("loaded News"), fetch(stream));
		// An empty body and a body with only three fields both give error -1, and a non-numeric
		// status gives -3. Each error is followed by a load with null.
		this.page = "<html><body></body></html>";
		assertEquals(Arrays.asList(stream + " -1", "loaded null"), fetch(stream));
		this.page = "<html><body>3,1,9</body></html>";
		assertEquals(Arrays.asList(stream + " -1", "loaded null"), fetch(stream));
		this.page = "<html><body>3,on,9,50,2,128,News</body></html>";
		assertEquals(Arrays.asList(stream + " -3", "loaded null"), fetch(stream));
		// A server that cannot be reached is another error, which the screens may try again.
		server.stop(0);
		assertEquals(Arrays.asList(stream + " " + MetadataFetcher.ERROR_CONNECTION, "loaded null"), fetch(stream));
	}

	@Test
	public void timeIsMinutesAndTwoDigitSeconds() {
		// Input is in milliseconds. 59999 truncates to 59 seconds, and 3660000 is 61 minutes,
		// because minutes never roll over into hours.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:01", TimeFormatter.format(61000));
		assertEquals("61:00", TimeFormatter.format(3660000));
	}
}
