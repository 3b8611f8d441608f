package com.mivorio.dev535138.app780636;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a DownloadListener2.
 */
public final class HttpDownloader {
	public interface DownloadListener2 {
		/** Called after each filled buffer with the bytes written so far; true stops the download. */
		boolean onProgress(long bytesDownloaded);

		/** The response's length, or -1 when the server sends none. */
		void setTotalBytes(long totalBytes);

		/** Bytes read between two progress reports; asked after setTotalBytes. */
		int getBufferSize();
	}

	/**
	 * Returns null for a URL that is not http(s). The user agent is sent only when given.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		// Other schemes, such as file:, open other connection types; null lets the caller tell
		// them apart without a failed cast.
		if(!(connection instanceof HttpURLConnection)) return null;
		HttpURLConnection http = (HttpURLConnection) connection;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(readTimeout);
		http.setInstanceFollowRedirects(true);
		if(acceptHeader != null) http.setRequestProperty("Accept", acceptHeader);
		if(userAgent != null) http.setRequestProperty("User-Agent", userAgent);
		return http;
	}

	/**
	 * True when the response's content type (parameters left out) is one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String type = connection.getContentType();
		// A response with no content type counts as acceptable.
		if(type == null) return false;
		// Example: "audio/mpeg; charset=x" is compared as "audio/mpeg", ignoring case.
		int end = type.indexOf(';');
		if(end >= 0) type = type.substring(0, end);
		type = type.trim();
		for(String unacceptable : unacceptableMimeTypes) {
			if(type.equalsIgnoreCase(unacceptable)) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to file. A download that fails or that the listener stops leaves no
	 * file behind, so it is never taken for a complete one.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadListener2 listener) throws IOException {
		boolean complete = false;
		try {
			// This comes first because getBufferSize is asked after setTotalBytes; the length is
			// -1 when unknown.
			listener.setTotalBytes(connection.getContentLengthLong());
			// The buffer size must be positive: with 0 the fill reads nothing, the loop ends at
			// once and an empty file is kept as complete.
			final byte[] buffer = new byte[listener.getBufferSize()];
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long total = 0;
				boolean stopped = false;
				int count;
				do {
					// fill the buffer before writing and reporting
					int filled = 0;
					while(filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) > 0) filled += count;
					// Nothing read means end of stream; stopped is still false, so the file counts
					// as complete.
					if(filled <= 0) break;
					out.write(buffer, 0, filled);
					total += filled;
					// Example: with 4096 bytes per buffer, reports come at 4096, 8192 and so on,
					// the last at the full length.
					stopped = listener.onProgress(total);
				} while(!stopped);
				complete = !stopped;
			}
		} finally {
			connection.disconnect();
			// Also runs when an exception is thrown, so the partial file is gone before the
			// exception reaches the caller.
			if(!complete) file.delete();
		}
	}
}
