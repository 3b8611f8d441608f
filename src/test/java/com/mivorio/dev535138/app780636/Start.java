/*
 * Runs the app's launcher under Robolectric outside a normal test run and prints a text picture of
 * the screen. main sets system properties read by the runner and by Run, tries to start an
 * optional stream server found by reflection, then runs Run through JUnitCore and exits 0 or 1.
 * Run opens the launch intent and, when a screen is named, taps the launcher row equal to that
 * screen's title string and opens the started activity. While an activity runs, serveServices
 * delivers started intents to one service object per class. print then walks the content view
 * tree.
 */
package com.mivorio.dev535138.app780636;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Starts the app under Robolectric as the launcher does and prints what the screen shows.
 * No argument: the launcher; a screen name (Radio226947, Radio226948, Html84065): its entry is
 * tapped and that screen is shown. -Dstart.millis sets how long the screen runs first (default 3000).
 * Not a test: run it with mvn -q test-compile exec:java -Dexec.arguments=NAME (see README).
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // Both are set before runClasses, so the runner sees them when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The system's part for binds: the bound service is the real class, created on the bind.
        System.setProperty("robolectric.bindRealServices", "true");
        // Passed as a property because JUnitCore hands no arguments to a test; an empty value
        // means print the launcher only.
        System.setProperty("start.screen", args.length > 0 ? args[0] : "");
        startStreamServer();
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The stream server stand-in, when it is on the classpath. */
    private static void startStreamServer() {
        try {
            // Looked up by name, so this runs with or without that class on the classpath; a
            // missing class is only reported.
            Class<?> server = Class.forName("standin.StreamServer");
            int port = server.getField("DEFAULT_PORT").getInt(null);
            // The static start(int) gets the class's own DEFAULT_PORT. Reflection wraps a failure
            // inside start in InvocationTargetException, so getCause holds the thrown error.
            server.getMethod("start", int.class).invoke(null, port);
            System.out.println("stream server stand-in on 127.0.0.1:" + port);
        } catch (ClassNotFoundException e) {
            System.out.println("(no stream server stand-in on the classpath)");
        } catch (Exception e) {
            System.out.println("stream server stand-in not started: " + e.getCause());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Service objects that have received starts, keyed by class name, so each class is created
         * at most once per run.
         */
        private final Map<String, Service> services = new HashMap<>();
        /**
         * Pre-incremented before each delivery, so the first start id is 1.
         */
        private int startId;

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The media framework's part: every source plays as a one-minute stream.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = open(main);
            String screen = System.getProperty("start.screen");
            if (screen.isEmpty()) {
                print(launcher);
                return;
            }
            // The title string is found by the name screen + "_activity_title"; getIdentifier
            // returns 0 when there is none, which skips the search and ends in the
            // IllegalArgumentException.
            int titleId = app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName());
            // The first AdapterView in a depth-first walk of the launcher's views is taken as its
            // list.
            AdapterView<?> list = find(launcher.getWindow().getDecorView(), AdapterView.class);
            int row = -1;
            // The loop does not stop at a match, so the last equal row wins; equals compares the
            // title with the adapter's item object, so items must be those strings.
            for (int i = 0; titleId != 0 && i < list.getCount(); i++) {
                if (app.getString(titleId).equals(list.getItemAtPosition(i))) {
                    row = i;
                }
            }
            if (row < 0) {
                throw new IllegalArgumentException("The launcher lists no screen " + screen);
            }
            System.out.println("tap \"" + list.getItemAtPosition(row) + "\" in the launcher");
            // The click runs the launcher's item listener; the shadow queues the activity it
            // starts instead of launching it, so it is taken from the queue and opened here.
            list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            print(open(opened));
        }

        /** Starts the activity the intent names and runs it for a while, serving its services. */
        @SuppressWarnings("unchecked")
        private Activity open(Intent intent) throws Exception {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create through resume and makes the window visible, so views and the
            // options menu exist before the timed loop.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // start.millis defaults to 3000; each round sleeps 50 ms, so the loop runs at most
            // about 60 rounds.
            long end = System.currentTimeMillis() + Long.getLong("start.millis", 3000);
            while (System.currentTimeMillis() < end) {
                serveServices();
                // idleFor moves the main looper's clock 50 ms and runs messages due by then, while
                // the real sleep lets background threads progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            return controller.get();
        }

        /**
         * Plays the system's part for startService: the real service, created once, gets the intent.
         * Binds are left to Robolectric (robolectric.bindRealServices), whose instance is reused.
         */
        @SuppressWarnings("unchecked")
        private void serveServices() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                // An intent without a component cannot be routed to a class and is dropped.
                if (component == null) {
                    continue;
                }
                // Runs pending main-thread work before the bound record is looked up.
                shadowOf(Looper.getMainLooper()).idle();
                Object record = boundRecord(component);
                // An intent whose FilterComparison key is already in the record's binders is
                // skipped and reaches no onStartCommand.
                if (record != null && ((Map<?, ?>) field(record, "binders")).containsKey(new Intent.FilterComparison(intent))) {
                    continue;
                }
                // Lookup order: the object kept here, then the one Robolectric created for a bind,
                // then a new one built with this intent; whichever is used is kept for later
                // starts.
                Service service = services.get(component.getClassName());
                if (service == null && record != null) {
                    service = (Service) field(record, "service");
                }
                if (service == null) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    service = Robolectric.buildService(type, intent).create().get();
                }
                services.put(component.getClassName(), service);
                service.onStartCommand(intent, 0, ++startId);
            }
        }

        /** Robolectric's record of a bound service, if the component is bound. */
        private static Object boundRecord(ComponentName component) throws Exception {
            // Reads Robolectric's private realBoundServices and its records map through field;
            // when realBoundServices is absent the answer is null.
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object bound = field(instrumentation, "realBoundServices");
            return bound == null ? null : ((Map<?, ?>) field(bound, "records")).get(component);
        }

        private static Object field(Object owner, String name) throws Exception {
            // Walks from the runtime class up each superclass, so private fields declared on a
            // parent are found; the first match is read, and null comes back when no class
            // declares the name.
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            return null;
        }

        /**
         * Pre-order: the view itself is tested before its children, and the first match in child
         * order is returned.
         */
        private static <T> T find(View view, Class<T> type) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    T found = find(((ViewGroup) view).getChildAt(i), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private void print(Activity activity) throws Exception {
            System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
            if (activity.getActionBar() != null) {
                // True only when the DISPLAY_HOME_AS_UP bit is set in the display options.
                boolean up = (activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0;
                System.out.println("action bar: " + (activity.getActionBar().isShowing() ? "shown" : "hidden") + (up ? ", Up" : ""));
            }
            Menu menu = shadowOf(activity).getOptionsMenu();
            if (menu != null && menu.size() > 0) {
                StringBuilder items = new StringBuilder();
                // Only visible items are listed, comma-separated; an item whose action view is
                // expanded is marked in progress.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible()) {
                        items.append(items.length() == 0 ? "" : ", ").append(item.getTitle())
                                .append(item.isActionViewExpanded() ? " (in progress)" : "");
                    }
                }
                System.out.println("menu: " + items);
            }
            // Starts at android.R.id.content, so the action bar and decor views are left out.
            printView(activity, activity.findViewById(android.R.id.content), "");
        }

        private void printView(Activity activity, View view, String indent) throws Exception {
            // A view that is not VISIBLE is skipped with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Only ids whose top byte is 0x7f, the app's own resource space, are named: 0x7f0a0012
            // >>> 24 is 0x7f; other ids print with no name and never reach getResourceEntryName.
            String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                    ? activity.getResources().getResourceEntryName(view.getId()) : "";
            String line = null;
            if (view instanceof AdapterView) {
                Adapter adapter = ((AdapterView<?>) view).getAdapter();
                int count = adapter == null ? 0 : adapter.getCount();
                System.out.println(indent + "list" + (id.isEmpty() ? "" : " " + id) + ": " + count + " rows");
                for (int i = 0; i < count; i++) {
                    // Each row is inflated with no recycled view, so rows print even if the list
                    // laid none out; the return below keeps the list's children from being walked
                    // again.
                    System.out.println(indent + "  " + i + ": " + texts(adapter.getView(i, null, (ViewGroup) view)));
                }
                return;
            } else if (view instanceof WebView) {
                String url = shadowOf((WebView) view).getLastLoadedUrl();
                line = "page " + url + pageText(activity, url);
            } else if (view instanceof CompoundButton) {
                // Checked before TextView because CompoundButton extends it; the branch order
                // decides which label a view gets.
                line = ((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // Empty text prints no line, but a TextView group's children are still walked
                // below.
                line = text.length() == 0 ? null : "\"" + text + "\"";
            } else if (view instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) view;
                line = bar.isIndeterminate() ? "busy" : bar.getProgress() + "/" + bar.getMax();
            } else if (view instanceof ImageView && (view.isClickable() || view.getContentDescription() != null)) {
                line = "button " + view.getContentDescription();
            }
            if (line != null) {
                System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + line + (view.isEnabled() ? "" : " (disabled)"));
            }
            // A WebView's children are not walked, since its page text stands for it; children
            // print at the same indent, so nesting is not shown.
            if (view instanceof ViewGroup && !(view instanceof WebView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printView(activity, ((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }

        /**
         * A TextView gives its text; a group joins the non-empty texts of its visible children
         * with " | ", depth first; any other view gives an empty string.
         */
        private static String texts(View row) {
            if (row instanceof TextView) {
                return ((TextView) row).getText().toString();
            }
            StringBuilder out = new StringBuilder();
            if (row instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                    View child = ((ViewGroup) row).getChildAt(i);
                    String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
                    if (!text.isEmpty()) {
                        out.append(out.length() == 0 ? "" : " | ").append(text);
                    }
                }
            }
            return out.toString();
        }

        /** The text of a bundled page, without its markup. */
        private static String pageText(Activity activity, String url) throws Exception {
            String prefix = "file:///android_asset/";
            // Only bundled asset pages are read; null or other URLs add nothing.
            if (url == null || !url.startsWith(prefix)) {
                return "";
            }
            try (InputStream in = activity.getAssets().open(url.substring(prefix.length()))) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token.
                String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                // The head is dropped first, then every tag becomes a space and whitespace runs
                // collapse: <p>a</p><p>b</p> gives " a  b ", which prints as "a b".
                return "\n  text: " + html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ")
                        .replaceAll("\\s+", " ").trim();
            } catch (java.io.IOException e) {
                // open throws IOException when the asset path does not exist.
                return " (no such page)";
            }
        }
    }
}
