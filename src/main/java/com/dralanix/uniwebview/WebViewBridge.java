/*
 * Declares loading a URL, taking messages and error codes, and releasing the bridge.
 */
package com.dralanix.uniwebview;

public interface WebViewBridge {
    void loadUrl(String url);
    void onMessage(WebViewMessage message);
    void onError(String domain, int code);
    void release();
}
