package com.mivorio.dev535138.app780636;

import android.net.Uri;

public final class UriUtils {

	private UriUtils() {
	}

	/** Links of the app itself (mivorio:) open its screens. */
	public static boolean isMivorioUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The bundled pages, which stay in the web view. */
	public static boolean isInternalUri(Uri uri) {
		// getPath() can be null for an opaque uri, hence the check before startsWith.
		return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
	}

	/** A tel: uri of the number alone, also for tel://number. */
	public static Uri getTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}

	public static String getDisplayText(Uri uri) {
		// The decoded text is for display only and may no longer parse as the same uri.
		return Uri.decode(uri.toString());
	}

	public static String formatForMessage(String text) {
		return "\"" + text + "\"";
	}
}
