/*
 * Stand-in for the Android support library's LocalBroadcastManager (served only from Google's own
 * repository). Broadcasts stay inside the process and are delivered on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One manager per application: a process has one, so this is the library's singleton.
        Context app = context.getApplicationContext();
        // Unlike the library, which keeps its first instance for good, this stub makes a new
        // manager, with no registrations, whenever the application context differs.
        if (instance == null || instance.appContext != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).receiver == receiver) registrations.remove(i);
        }
    }

    /** Queues the intent for every receiver whose filter matches it; true when one matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    // A receiver registered under two matching filters is added twice and gets the
                    // broadcast twice; the library delivers it once.
                    targets.add(r.receiver);
                }
            }
        }
        if (targets.isEmpty()) return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean registered;
                    synchronized (LocalBroadcastManager.this) {
                        registered = false;
                        for (Registration r : registrations) if (r.receiver == receiver) registered = true;
                    }
                    if (registered) receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
