/*
 * Runs in the background: from the first stream URL it derives the server's /7.html address,
 * downloads that page with ten-second timeouts, and parses the comma-separated statistics between
 * its body tags into a ResolvedStream. Every failure, whether a bad URL, a non-200 answer, an I/O
 * error or a malformed body, yields the shared ResolvedStream.empty() instance instead of an
 * exception. TrackInfoTask delivers the result to the listener on the main thread.
 */
package com.mivorio.dev535138.app780636;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from its Shoutcast server's /7.html page, whose body holds
 * "current,status,peak,max,unique,bitrate,songtitle".
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(InfoFetchListener listener) {
        super(listener);
    }

    @Override
    protected ResolvedStream doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            // Keeps the stream's protocol, host and port; when the stream URL names no port,
            // getPort returns -1 and the new URL uses the protocol's default port.
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Shoutcast serves the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, such as a 404 from a server without the page, counts as
            // no statistics.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ResolvedStream.empty();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop also ends when the task is cancelled; the part read so far is still
                // parsed, but AsyncTask does not call onPostExecute for a cancelled task.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
            }
            // Bytes are decoded as UTF-8 before parsing.
            return parse(out.toString("UTF-8"));
        } catch (Exception e) {
            // Catches everything, including a missing uris[0], a malformed URL and timeouts, so
            // the listener always gets a result.
            return ResolvedStream.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The statistics in the page's body, or ResolvedStream.empty() when it does not hold them. */
    static ResolvedStream parse(String html) {
        // Tags are searched in a lower-cased copy so "<BODY>" matches as well; the indexes are
        // then used to cut the original text.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing body tag, or a closing tag before the opening one, gives no statistics.
        if (start == -1 || end < start) {
            return ResolvedStream.empty();
        }
        // start + 6 skips "<body>"; the limit of 7 leaves commas in the song title inside the last
        // field, e.g. "5,1,10,100,7,128,Song, Part 2" gives songTitle "Song, Part 2".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        // Fewer than seven fields, e.g. "5,1,10", is not a statistics page.
        if (fields.length < 7) {
            return ResolvedStream.empty();
        }
        try {
            ResolvedStream stream = new ResolvedStream();
            stream.currentListeners = Integer.parseInt(fields[0].trim());
            stream.serverStatus = Integer.parseInt(fields[1].trim());
            stream.peakListeners = Integer.parseInt(fields[2].trim());
            stream.maxListeners = Integer.parseInt(fields[3].trim());
            stream.uniqueListeners = Integer.parseInt(fields[4].trim());
            stream.bitrate = Integer.parseInt(fields[5].trim());
            stream.songTitle = fields[6].trim();
            return stream;
        } catch (NumberFormatException e) {
            // Any of the six numeric fields failing to parse, e.g. "n/a", discards the whole
            // result.
            return ResolvedStream.empty();
        }
    }
}
