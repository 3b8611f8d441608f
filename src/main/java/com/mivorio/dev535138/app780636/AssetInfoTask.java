/*
 * Reads the metadata of the first asset descriptor with a MediaMetadataRetriever and turns it into
 * a ResolvedStream, or an empty one on any failure.
 */
package com.mivorio.dev535138.app780636;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the media metadata of a bundled asset; closes the descriptor it is given. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(InfoFetchListener listener) {
        super(listener);
    }

    @Override
    protected ResolvedStream doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor covers only a region of a larger file, so its offset and length
            // select the asset.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return fromMetadata(retriever);
        } catch (Exception e) {
            return ResolvedStream.empty();
        } finally {
            release(retriever);
            // A failing close is swallowed so it cannot replace the result.
            try {
                fds[0].close();
            } catch (Exception ignored) {
            }
        }
    }
}
