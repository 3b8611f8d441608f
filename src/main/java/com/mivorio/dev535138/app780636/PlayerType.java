package com.mivorio.dev535138.app780636;

/**
 * How the radio screens hand tracks to the player.
 */
public enum PlayerType {
	/**
	 * The only value; valueOf with any other name throws IllegalArgumentException.
	 */
	STREAM
}
