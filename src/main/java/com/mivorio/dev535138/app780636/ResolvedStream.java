package com.mivorio.dev535138.app780636;

/**
 * What a stream's server or a media file's metadata tells about it: the statistics a Shoutcast
 * server reports on its /7.html page, or the title and bitrate a file's metadata gives.
 */
public class ResolvedStream {
    /**
     * Shared by every empty result. Writing to its public fields would change what all of them
     * report.
     */
    private static final ResolvedStream EMPTY = new ResolvedStream();

    public int currentListeners;
    /** 1 while the server streams, 0 when it is down. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts as "" so getSongTitle does not return null on a fresh or empty instance.
     */
    String songTitle = "";

    /** The shared "nothing known" instance; callers compare against it by identity. */
    public static ResolvedStream empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
