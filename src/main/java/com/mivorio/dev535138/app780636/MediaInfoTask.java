/*
 * Only the first URI is read; any failure yields an empty ResolvedStream, and the retriever is
 * released either way.
 */
package com.mivorio.dev535138.app780636;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the media metadata of a remote file. */
public class MediaInfoTask extends TrackInfoTask<String> {
    public MediaInfoTask(InfoFetchListener listener) {
        super(listener);
    }

    @Override
    protected ResolvedStream doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload taking a header map, here empty, opens a network URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return fromMetadata(retriever);
        } catch (Exception e) {
            return ResolvedStream.empty();
        } finally {
            release(retriever);
        }
    }
}
