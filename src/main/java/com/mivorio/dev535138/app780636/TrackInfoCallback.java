package com.mivorio.dev535138.app780636;

/** Receives a track's tags; null when none could be read. */
public interface TrackInfoCallback {
    /**
     * The Radio callbacks answer null with blank artist, album and year.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
