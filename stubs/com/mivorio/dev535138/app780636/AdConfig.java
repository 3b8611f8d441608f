/*
 * Stand-in for the ad service's configuration: the placements the screens ask for. No ads are shown.
 */
package com.mivorio.dev535138.app780636;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
