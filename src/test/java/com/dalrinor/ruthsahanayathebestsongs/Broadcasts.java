/*
 * Registers itself with LocalBroadcastManager for a set of actions and keeps every matching intent
 * in arrival order, so tests can assert both which broadcasts came and in what sequence. await
 * drives delivery by idling the main looper, where local broadcasts are dispatched, and waits
 * between passes for work done on other threads.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Records the app's local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Appended to by onReceive on the main looper, in delivery order.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries a category matches only when the filter lists it, so DEFAULT lets
        // such broadcasts through too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs the main looper until a broadcast of the action arrives, which it returns. */
    Intent await(String action) {
        // Returns the first matching intent received so far, even one that arrived before the
        // call. It tries for up to 10 seconds, sleeping 5 ms between passes.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so the null return is never reached.
        fail("no " + action + " among " + actions());
        return null;
    }
}
