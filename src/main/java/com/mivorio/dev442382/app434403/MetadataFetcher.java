package com.mivorio.dev442382.app434403;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a live stream's SHOUTcast status from the /7.html page of its server.
public class MetadataFetcher extends AsyncTask<String, Void, ShoutcastInfo> implements InfoTask
{
	// The reply held no status line.
	static final int ERROR_NO_STATUS = -1;
	// The server could not be reached; a later try may work.
	static final int ERROR_CONNECTION = -2;
	// The status line held a field that is not a number.
	static final int ERROR_BAD_STATUS = -3;

	public interface MetadataListener
	{
		void onMetadataLoaded(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final MetadataListener listener;
	private String url;
	private int error;

	public MetadataFetcher(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		this.url = urls[0];
		Uri stream = Uri.parse(this.url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.buildUpon().path("7.html").clearQuery().fragment(null).build().toString()).openConnection();
			// Servers give the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder page = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
			} finally {
				connection.disconnect();
			}
			String status = page.toString().replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
			if (status.isEmpty() || status.startsWith("<")) {
				this.error = ERROR_NO_STATUS;
				return null;
			}
			return ShoutcastInfo.parse(status);
		} catch (NumberFormatException e) {
			this.error = ERROR_BAD_STATUS;
		} catch (ArrayIndexOutOfBoundsException e) {
			this.error = ERROR_NO_STATUS;
		} catch (IOException e) {
			this.error = ERROR_CONNECTION;
		}
		return null;
	}

	// A failed fetch reports its error, then delivers null so that the waiting dialog closes.
	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (this.error != 0) {
			this.listener.onError(this.url, this.error);
		}
		this.listener.onMetadataLoaded(info);
	}
}
