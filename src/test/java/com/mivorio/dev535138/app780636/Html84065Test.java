/*
 * Runs the Html84065 web screen under Robolectric and acts on its WebView through the shadow:
 * opening it with a given intent, passing URLs to the WebViewClient's shouldOverrideUrlLoading as
 * a tapped link would, clicking refresh, pressing back and firing the download listener. Each
 * started activity is taken back one at a time with getNextStartedActivity, and toasts are read
 * with ShadowToast, so every check ties one link or action to what it produced. Pages are expected
 * from the Html84065 assets folder.
 */
package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html84065Test {

    /**
     * Pages named by NAVIGATION_PAGE or an app link path are appended here, so "/help.html" loads
     * ASSETS + "/help.html".
     */
    private static final String ASSETS = "file:///android_asset/Html84065";

    /**
     * Replaced by every open(); recreate() swaps the activity, so the test reassigns activity
     * afterwards.
     */
    private ActivityController<Html84065> controller;
    private Html84065 activity;

    private Html84065 open(Intent intent) {
        controller = Robolectric.buildActivity(Html84065.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Reads activity.webView on each call, so after recreation it reaches the new view.
     */
    private ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    /** Follows a link the page's user taps; true when the web view does not load it itself. */
    private boolean tap(String url) {
        WebViewClient client = web().getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, url);
    }

    /**
     * Takes the next started activity off the queue, or null when none is left, so
     * assertNull(started()) shows a tap started nothing.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The bundled page, or the one NAVIGATION_PAGE names; recreation restores the history. */
    @Test
    public void showsBundledOrNamedPageAndRestoresStateAfterRecreation() {
        open(new Intent());
        assertEquals(ASSETS + "/index.html", web().getLastLoadedUrl());

        open(new Intent().putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/other.html"));
        assertEquals(ASSETS + "/other.html", web().getLastLoadedUrl());

        open(new Intent());
        // Two history entries before recreation; the recreated view shows the last and can still
        // go back to the first.
        web().pushEntryToHistory(ASSETS + "/index.html");
        web().pushEntryToHistory(ASSETS + "/second.html");
        controller.recreate();
        activity = controller.get();
        assertEquals(ASSETS + "/second.html", web().getLastLoadedUrl());
        assertTrue(activity.webView.canGoBack());
    }

    /** Each scheme goes to its app, web links stay in the view, about:blank replays. */
    @Test
    public void linksOpenTheirAppsOrStayInTheView() {
        open(new Intent());
        assertTrue(tap("tel:555-0101"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());

        // The query's body moves into the sms_body extra and the data keeps only the number.
        assertTrue(tap("sms:555-0102?body=hello"));
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-0102", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertTrue(tap("smsto:555-0103"));
        assertEquals("smsto:555-0103", started().getDataString());

        // These schemes each go out as ACTION_VIEW with the URL unchanged.
        for (String url : new String[] { "mailto:a@example.com", "geo:0,0?q=radio", "market://details?id=x",
                "vnd.youtube:abc" }) {
            assertTrue(tap(url));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // Web links return false so the view loads them itself, and nothing is started.
        assertFalse(tap("http://127.0.0.1/page.html"));
        assertNull(started());
        // about:blank repeats the last link followed: here the http page is loaded again.
        assertTrue(tap("about:blank"));
        assertEquals("http://127.0.0.1/page.html", web().getLastLoadedUrl());

        // After a tel link, about:blank starts the dialer a second time.
        assertTrue(tap("tel:555-0104"));
        started();
        assertTrue(tap("about:blank"));
        assertEquals("tel:555-0104", started().getDataString());

        // The webkit asset URL returns false and is not remembered, so the next about:blank still
        // replays the tel link.
        assertFalse(tap("file:///android_asset/webkit/"));
        assertTrue(tap("about:blank"));
        assertEquals("tel:555-0104", started().getDataString());
        assertTrue(tap(""));
        assertNull(started());
    }

    /** App links open the screen they name, with the page as NAVIGATION_PAGE; unknown ones toast. */
    @Test
    public void appLinksOpenTheScreenTheyName() {
        open(new Intent());
        // With no path after the screen name, the intent carries no NAVIGATION_PAGE.
        assertTrue(tap("mivorio://Radio226947"));
        Intent radio = started();
        assertEquals("com.mivorio.dev535138.app780636.Radio226947", radio.getComponent().getClassName());
        assertFalse(radio.hasExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        assertTrue(tap("mivorio://Html84065/help.html"));
        Intent page = started();
        assertEquals(Html84065.class.getName(), page.getComponent().getClassName());
        // The started intent opens a new screen whose page is the path taken from the link.
        Html84065 opened = Robolectric.buildActivity(Html84065.class, page).setup().get();
        assertEquals(ASSETS + "/help.html", shadowOf(opened.webView).getLastLoadedUrl());

        assertTrue(tap("mivorio://Nowhere"));
        assertNull(started());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    /** Where no app takes a link, a toast names the failure and the view stays. */
    @Test
    public void linksNoAppTakesToastTheFailure() {
        open(new Intent());
        // From here a start that no activity resolves fails, so each tap below reaches its failure
        // toast instead of recording an intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = { { "tel:1", "No dialer available" }, { "sms:2", "No app found to open the link" },
                { "mailto:a@example.com", "No email clients configured" },
                { "geo:0,0", "No app found to open the map location" },
                { "market://details?id=x", "No app found to open the market link" },
                { "vnd.youtube:abc", "No app found to open the link" } };
        for (String[] c : cases) {
            assertTrue(tap(c[0]));
            // The tapped URL serves as the assertion message, naming the failing case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(started());
    }

    /** Refresh reloads and shows the progress while loading; back walks the history. */
    @Test
    public void refreshReloadsAndBackWalksTheHistory() {
        open(new Intent());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, web().getReloadInvocations());
        WebViewClient client = web().getWebViewClient();
        // The refresh item expands into its progress view while a page loads and collapses when it
        // finishes.
        client.onPageStarted(activity.webView, ASSETS + "/index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(activity.webView, ASSETS + "/index.html");
        assertFalse(refresh.isActionViewExpanded());

        web().pushEntryToHistory(ASSETS + "/index.html");
        web().pushEntryToHistory(ASSETS + "/second.html");
        // The first back goes to index.html, leaving no history to go back to; the second press
        // does not call goBack, so the count stays 1.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.webView.canGoBack());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web().getGoBackInvocations());
    }

    /** A download goes to an app that views its type, or else to the browser. */
    @Test
    public void downloadGoesToAViewerOrElseTheBrowser() {
        open(new Intent());
        String url = "http://127.0.0.1/track.mp3";
        // With no activity check, the intent that views the audio type is started.
        web().getDownloadListener().onDownloadStart(url, "ua", "", "audio/mpeg", 100);
        Intent viewer = started();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // A browser activity for http VIEW links with the browsable category; with checks on, the
        // unknown type has no viewer, so the screen falls back to a browser intent with no type.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        web().getDownloadListener().onDownloadStart(url, "ua", "", "application/x-unknown", 100);
        Intent open = started();
        assertNull(open.getType());
        assertEquals(url, open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
