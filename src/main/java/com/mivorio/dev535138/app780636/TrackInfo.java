/*
 * Holder of a track's artist, album and year tags, as strings.
 */
package com.mivorio.dev535138.app780636;

/** A track's tags. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
