package com.mivorio.dev535138.app780636;

import android.net.Uri;

/**
 * The uri handed to another app. The numbers the callers pass are opaque; the uri goes on as it is.
 */
public final class UriTransformer {

	private UriTransformer() {
	}

	/**
	 * code is not read, and the same uri object comes back.
	 */
	public static Uri transform(Uri uri, int code) {
		return uri;
	}

	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
