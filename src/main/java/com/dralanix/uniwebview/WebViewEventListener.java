/*
 * Receives an event under a name, with either a string payload or a WebViewMessage.
 */
package com.dralanix.uniwebview;

public interface WebViewEventListener {
    void onEvent(String name, WebViewEvent event, String payload);

    void onMessageEvent(String name, WebViewEvent event, WebViewMessage message);
}
