/*
 * Declares hooks for activity results, new intents, activity attachment, resume and pause; every
 * implementation also sees the shared CallbackRegistry instance as a constant.
 */
package com.dralanix.uniwebview;

import android.content.Intent;

public interface ActivityCallbacks {
    CallbackRegistry registry = CallbackRegistry.INSTANCE;

    void onActivityResult(UniWebViewProxyActivity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onActivityAttached(UniWebViewProxyActivity activity);

    void onResume();

    void onPause();
}
