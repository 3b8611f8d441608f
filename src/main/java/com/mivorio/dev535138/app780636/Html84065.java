/*
 * Hosts one WebView screen that loads bundled HTML pages and sends links to other apps by scheme.
 * onCreate configures the WebView, attaches ArchiveWebViewClient and ArchiveChromeClient, and
 * picks the first page from an intent extra, then saved state, then a string resource. The WebView
 * client decides for each navigation whether the WebView loads the URL itself or another app
 * handles it. It also remembers the last handled URL so that an about:blank load can be replayed.
 * The Chrome client and onRequestPermissionsResult share the pending geolocation callback and
 * origin, which carry a page's location request across the runtime permission prompt. Page start
 * and finish events expand and collapse the refresh menu item.
 */
package com.mivorio.dev535138.app780636;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html84065 extends MivorioActivity {

	WebView webView;

	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
	 * menu built mid-load still shows the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * Stays false in the shown code, so the Chrome client denies every geolocation prompt and
	 * onCreate leaves geolocation off in the settings.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	// Used by the geolocation listener to store pending callbacks from the
	// permission request
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Origin that goes with pendingGeoCallback; the two are set together and are cleared together
	 * only in onRequestPermissionsResult.
	 */
	private String pendingGeoOrigin = null;

	/**
	 * -1 means not resolved yet, and onCreate looks it up from NavigationUtils only in that case.
	 */
	int navIndex = -1;
	private int pendingIndex = -1;

	/**
	 * Requested with request code 1, which is the code onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION };

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so each use checks for null
	 * first.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Stays false in the shown code; if true, sms links skip their own branch, and any link not
	 * caught by an earlier scheme check opens outside the WebView unless UriUtils counts it
	 * internal.
	 */
	private boolean useExternalHandler = false;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * For each navigation, returns false to let the WebView load the URL or true when the link was
	 * handled elsewhere or blocked, and keeps lastUrl for about:blank replays.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Last URL that was handled or allowed through; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		private boolean startExternalActivity(Uri url, String protocol) {
			// Recorded before the launch, so a later about:blank replays this link even if the
			// launch fails.
			lastUrl = url.toString();

			try {
				// Any failure while building or starting the intent falls through to the toast and
				// a false result.
				Intent smsIntent = IntentHelper.createMessageIntent(url, protocol);
				startActivity(smsIntent);
				return true;
			} catch (Exception e) {
			}

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Checks run in a fixed order: app links, fixed schemes, the external-handler branch, the
		 * two special URLs, and finally a plain in-WebView load. For example, an https link with
		 * useExternalHandler false passes every check, is stored in lastUrl and loads in the
		 * WebView.
		 */
		private boolean handleUrlLoading(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();

			// App links are consumed even when opening fails, so the WebView never tries to load
			// them.
			if (UriUtils.isMivorioUri(url)) {
				if (!IntentHelper.openAppLink(Html84065.this, url)) {
					Toast t = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(url)), Toast.LENGTH_SHORT);
					t.show();
				}
				lastUrl = url.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The dialer gets a URI built from the tel link; if no activity can take it,
				// dialer_not_available is shown.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriTransformer.transform(UriUtils.getTelUri(url), 5432), R.string.dialer_not_available);
				return true;
			}

			// With useExternalHandler true, sms links skip this branch and reach the
			// external-handler branch instead.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalActivity(UriTransformer.transform(url, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriTransformer.transform(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Every link not matched above leaves the WebView here, except URIs UriUtils counts as
			// internal, which load normally.
			if (useExternalHandler) {
				Uri externalUri = null;
				String urlToLaunch = null;

				try {
					if (UriUtils.isInternalUri(url)) {
						lastUrl = urlString;
						return false;
					}

					externalUri = UriTransformer.toExternalUri(url);
					urlToLaunch = externalUri.toString();

					// A missing browser only shows a toast; the link still counts as handled.
					try {
						IntentHelper.openInBrowser(view.getContext(), urlToLaunch);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlToLaunch;
					return true;
				} catch (Exception e) {
					if (UriUtils.isInternalUri(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForMessage(UriUtils.getDisplayText(url))),
								Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}

					// externalUri is only non-null here if the failure came after toExternalUri
					// succeeded, so the toast names the converted URL.
					if (externalUri != null) {
						Toast t = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(externalUri)),
								Toast.LENGTH_SHORT);
						t.show();
						lastUrl = urlToLaunch;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(url)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
			}

			// This asset directory URL loads in the WebView without being recorded in lastUrl.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}

			// about:blank is not shown; lastUrl is re-dispatched through this method when its
			// scheme is one of the listed ones, and otherwise reloaded in the WebView. For
			// example, after an https page lastUrl holds that page, so about:blank reloads it.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri last = Uri.parse(lastUrl);

				boolean lastUrlWasScheme = false;
				if (last != null) {
					lastUrlWasScheme = "mivorio".equals(last.getScheme()) || "tel".equals(last.getScheme())
							|| "mailto".equals(last.getScheme()) || "geo".equals(last.getScheme())
							|| "market".equals(last.getScheme()) || "vnd.youtube".equals(last.getScheme())
							|| "sms".equals(last.getScheme()) || "smsto".equals(last.getScheme());
				}

				if (lastUrlWasScheme) {
					handleUrlLoading(view, last);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Only URLs the WebView loads itself reach here, so lastUrl follows the current page.
			lastUrl = urlString;
			return false;
		}

		/**
		 * Records the URI first, then starts an activity for it. Any failure shows fallbackId as a
		 * toast unless it is 0 and returns false; the callers here ignore the result.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackId) {
			lastUrl = uri.toString();

			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (fallbackId != 0) {
					Toast.makeText(getApplicationContext(), fallbackId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Older entry point: a null or empty URL is blocked without being parsed.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ entry point; both overloads share handleUrlLoading.
			return handleUrlLoading(view, request.getUrl());
		}

		public void onLoadResource(WebView view, String url) {

		}

		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			// Expands the refresh item while the page loads; onPageFinished collapses it.
			pageLoading = true;
			updateRefreshIndicator();
		}

		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	/**
	 * Answers page geolocation requests and parks the callback while the runtime permission prompt
	 * runs.
	 */
	private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html84065.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html84065.this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Allow immediately if permission is already granted
					callback.invoke(origin, true, false);
					return;
				}

				// Stored so that onRequestPermissionsResult, or the rationale dialog's cancel
				// paths, can answer the page later.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// The rationale dialog appears only when the system asks for one; OK requests the
				// permissions, while Cancel or dismissing the dialog denies the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html84065.this, ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html84065.this, ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);

					final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the missing permissions
								ActivityCompat.requestPermissions(Html84065.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel the geolocation request
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					android.support.v7.app.AlertDialog.Builder builder;
					builder = new android.support.v7.app.AlertDialog.Builder(Html84065.this);

					builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
				} else {
					ActivityCompat.requestPermissions(Html84065.this, locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated size; for example, a 5 MB estimate becomes a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (navIndex == -1) {
			navIndex = NavigationUtils.getNavIndex(this);
		}

		setToolbarTitle(R.string.Html84065_activity_title);

		// Must run before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());

		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All four follow zoomEnabled; the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any app that handles the URL and MIME type; if there is none, the URL
		// goes to the browser.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Attempt to open the URL in another app - likely to be a
				// file for download
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String nav = "";

		// Get reference to the intent
		Intent intent = getIntent();

		if (intent != null) {
			nav = intent.getStringExtra("com.mivorio.dev535138.app780636.NAVIGATION_PAGE");
		}

		if (nav != null && !nav.equals("")) {
			final String url = "file:///android_asset/Html84065" + nav;

			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			final String url = getString(R.string.Html84065_webview_content);

			webView.loadUrl(url);
		}

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);

		// A load that began before the menu existed found no item to expand in onPageStarted, so
		// the item is expanded now.
		if (pageLoading) {
			updateRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Goes back in the web view's history before leaving the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through WebView history first, and only with no history left does the
		// activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Called by name through reflection, so a method that can't be found or invoked is skipped
		// rather than failing.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
		// Answers only request code 1 while a callback is pending; any other result goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allAllowed = true;

			// An empty result array counts as denied; otherwise every entry must be granted.
			if (grantedResults.length > 0) {
				for (int g : grantedResults) {
					if (g != PackageManager.PERMISSION_GRANTED) {
						allAllowed = false;
						break;
					}
				}
			} else {
				allAllowed = false;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, allAllowed, false);

			// Cleared so that a later result cannot invoke the same callback a second time.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only between onResume and the stopSync call in onPause.
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * 
	 * Save the state of the webview
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saved history is what onCreate restores when no navigation extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** Stop the activity */
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html84065_activity_title);
	}

	/*
	 * Calls a no-argument WebView method by name through reflection.
	 */
	private void invokeWebViewMethod(String methodName) {
		// Reflection errors are swallowed, so a failed lookup or call does nothing.
		if (webView != null) {
			Method method;
			try {
				method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void updateRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
}
