package com.mivorio.dev535138.app780636;

/** Result of resolving a stream's statistics: the statistics, or the failing payload and its code. */
public interface StreamStatsListener {
    void onResolved(ResolvedStream resolvedStream);

    /**
     * The implementations in this package keep html only for codes -3 and -1.
     */
    void onError(String html, int code);
}
