package com.mivorio.dev535138.app780636;

/** Receives, on the main thread, what a TrackInfoTask found. */
public interface InfoFetchListener {
    /**
     * MediaInfoTask passes ResolvedStream.empty(), not null, when it cannot read the file.
     */
    void onInfoFetched(ResolvedStream resolvedStream);
}
