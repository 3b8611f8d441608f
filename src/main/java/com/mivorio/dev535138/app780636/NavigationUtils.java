package com.mivorio.dev535138.app780636;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class NavigationUtils {

	private NavigationUtils() {
	}

	/** The screen's place in the launcher's list, or -1 when it is not listed there. */
	public static int getNavIndex(Activity activity) {
		// Example: a screen of class Radio226948 gives 1.
		String name = activity.getClass().getSimpleName();
		for (int i = 0; i < Launcher.SCREENS.length; i++) {
			if (Launcher.SCREENS[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The activity of this app with that class name (full or without the package), or null. */
	static ComponentName findActivity(Context context, String className) {
		if (className == null || className.isEmpty()) {
			return null;
		}
		// Example: "Radio226947" becomes the package name plus ".Radio226947"; a name that has a
		// dot is taken as full.
		String name = className.indexOf('.') < 0 ? context.getPackageName() + "." + className : className;
		ComponentName component = new ComponentName(context.getPackageName(), name);
		try {
			// Called only to check that the manifest declares the activity; the info itself is
			// dropped.
			context.getPackageManager().getActivityInfo(component, 0);
			return component;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
