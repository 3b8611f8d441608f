package com.mivorio.dev535138.app780636;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches what is known about a track in the background and hands it to the listener on the main
 * thread; ResolvedStream.empty() when nothing could be had. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ResolvedStream> {
    private final InfoFetchListener listener;

    protected TrackInfoTask(InfoFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ResolvedStream resolvedStream) {
        // Not called for a cancelled task, because AsyncTask then calls onCancelled instead.
        listener.onInfoFetched(resolvedStream);
    }

    /**
     * The media metadata as a ResolvedStream: "Artist - Title" (the parts there are) as its song
     * title, and its bitrate in kbit/s; ResolvedStream.empty() when the file names none of them.
     */
    static ResolvedStream fromMetadata(MediaMetadataRetriever retriever) {
        ResolvedStream info = new ResolvedStream();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        StringBuilder songTitle = new StringBuilder();
        if (artist != null && artist.length() > 0) {
            songTitle.append(artist);
        }
        if (title != null && title.length() > 0) {
            // Artist only gives "Artist", title only gives "Title", and both give "Artist -
            // Title".
            songTitle.append(songTitle.length() > 0 ? " - " : "").append(title);
        }
        info.songTitle = songTitle.toString();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Empty only when there is neither a title part nor a bitrate. A bitrate alone gives an
        // empty song title.
        if (songTitle.length() == 0 && bitrate == null) {
            return ResolvedStream.empty();
        }
        if (bitrate != null) {
            // Metadata gives bits per second, so "128000" becomes 128.
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        // Marks a metadata result as streaming, like a live server's status of 1.
        info.serverStatus = 1;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are dropped so that cleanup cannot replace the task's
            // result.
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
