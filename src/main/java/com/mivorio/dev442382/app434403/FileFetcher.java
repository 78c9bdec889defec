package com.mivorio.dev442382.app434403;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// Fetches a Uri over HTTP into a file. The body goes to the file's name plus ".tmp" and takes the
// file's name only once complete, so a refused, failed or stopped fetch leaves no partial file.
public class FileFetcher
{
	public interface Callback
	{
		int getChunkSize();

		// Returns true to stop the fetch.
		boolean onProgress(long progressBytes);

		// 0 when the server gives no length.
		void setTotalBytes(long totalBytes);
	}

	public static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			// Parameters such as "; charset=utf-8" are not part of the MIME type.
			String mimeType = connection.getContentType();
			mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException(uri + ": refused MIME type " + mimeType);
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			if (copy(connection.getInputStream(), temp, callback) && (file.exists() && !file.delete() || !temp.renameTo(file)))
				throw new IOException("Unable to write " + file);
		} finally {
			connection.disconnect();
			temp.delete();
		}
	}

	// Reports the bytes so far after each chunk, and once more at the end for the last part.
	// Returns false when the callback stopped it.
	private static boolean copy(InputStream in, File temp, Callback callback) throws IOException {
		OutputStream out = new FileOutputStream(temp);
		try {
			int chunkSize = callback.getChunkSize();
			byte[] buffer = new byte[8192];
			long progress = 0;
			long reported = 0;
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				progress += n;
				if (progress - reported >= chunkSize) {
					reported = progress;
					if (callback.onProgress(progress))
						return false;
				}
			}
			return progress == reported || !callback.onProgress(progress);
		} finally {
			out.close();
			in.close();
		}
	}
}
