package com.mivorio.dev535138.app780636;

/**
 * Resource arrays the widgets read, gathered under one name.
 */
public final class AppResources {
	public static final class ScrimStyleables {
		/** Index 0 is the scrim drawable (attr insetForeground). */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
