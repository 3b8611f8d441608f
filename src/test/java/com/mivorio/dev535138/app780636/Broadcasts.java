package com.mivorio.dev535138.app780636;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts of the actions given, as a screen's receiver gets them. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast carrying categories matches only a filter that lists each one. This lets
        // those sent with DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in delivery order, which the tests assert.
        received.add(intent);
    }

    /** The actions received, each shortened to what follows its last dot. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // "...broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The values of one extra, in the order received, for the broadcasts that carry it. */
    List<Object> extras(String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.hasExtra(extra)) {
                // Broadcasts without the extra are skipped, so positions here need not match
                // positions in received.
                values.add(intent.getExtras().get(extra));
            }
        }
        return values;
    }

    Intent last() {
        // Throws when nothing has been received.
        return received.get(received.size() - 1);
    }

    void stop(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
