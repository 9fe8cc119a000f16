/*
 * Forwards the proxy activity's lifecycle events to every registered callback, taking a fresh
 * snapshot each time. The platform's own handling always runs first through super, then each
 * callback in turn. onActivityAttached and onActivityResult receive this activity, onNewIntent
 * receives only the intent, and onResume and onPause receive nothing.
 */
package com.dralanix.uniwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands its attach, results, new intents, resume and pause to every ActivityCallbacks in
 * CallbackRegistry.callbacks, in insertion order.
 */
public class UniWebViewProxyActivity extends Activity {

    @SuppressWarnings("unchecked")
    private static List<ActivityCallbacks> callbacks() {
        // A copy, so that a callback may add or remove callbacks while they are called.
        return new ArrayList<ActivityCallbacks>(CallbackRegistry.callbacks.values());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (ActivityCallbacks callback : callbacks()) {
            callback.onActivityAttached(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Callbacks see the result after the platform has handled it; a callback that throws stops
        // the ones after it in the loop.
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityCallbacks callback : callbacks()) {
            callback.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityCallbacks callback : callbacks()) {
            callback.onNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityCallbacks callback : callbacks()) {
            callback.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityCallbacks callback : callbacks()) {
            callback.onPause();
        }
    }
}
