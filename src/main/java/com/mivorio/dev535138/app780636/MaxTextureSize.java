package com.mivorio.dev535138.app780636;

/**
 * The canvas limits recorded by MaxTextureSizeLinearLayout on its first hardware-accelerated
 * draw; 0 until then.
 */
public final class MaxTextureSize {
	/**
	 * One pair for the whole process, shared by every screen.
	 */
	public static int width;
	public static int height;
}
