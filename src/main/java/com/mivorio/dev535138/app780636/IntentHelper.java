package com.mivorio.dev535138.app780636;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {

	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev535138.app780636.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	/** A message to the number of an sms: or smsto: link; "?body=" becomes the message text. */
	public static Intent createMessageIntent(Uri url, String protocol) {
		// Example: "sms:555?body=Hi" gives recipient "555" and body "Hi".
		String recipient = url.getSchemeSpecificPart();
		String body = null;
		int query = recipient.indexOf('?');
		if (query >= 0) {
			String params = recipient.substring(query + 1);
			recipient = recipient.substring(0, query);
			for (String param : params.split("&")) {
				if (param.startsWith("body=")) {
					// When body= is given more than once, the last one wins.
					body = param.substring(5);
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(protocol, recipient, null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/**
	 * Opens the screen a mivorio://Screen/page link names, the path as its navigation page; false
	 * when the app has no such screen.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		// The host is the screen's class name, full or without the package.
		ComponentName screen = NavigationUtils.findActivity(activity, uri.getHost());
		if (screen == null) {
			return false;
		}
		Intent intent = new Intent().setComponent(screen);
		String page = uri.getPath();
		if (page != null && page.length() > 1) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		activity.startActivity(intent);
		return true;
	}

	public static void openInBrowser(Context context, String url) {
		// CATEGORY_BROWSABLE matches only activities that accept browser links; when none does,
		// startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}
}
