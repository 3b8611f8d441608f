package com.mivorio.dev535138.app780636;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type chosen in the app's default preferences, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		// Enum.valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant, so renaming a constant breaks saved preferences.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
