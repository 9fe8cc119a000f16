/*
 * Holds one reply to Unity in final public fields; info is stored as the same map object, not a
 * copy, so later changes to that map show through.
 */
package com.dralanix.uniwebview;

import java.util.Map;

/**
 * A structured message to Unity: the identifier it answers, a result code, its data and further
 * info by key.
 */
public class WebViewMessage {
    public final String identifier;
    public final String resultCode;
    public final String data;
    public final Map info;

    public WebViewMessage(String identifier, String resultCode, String data, Map info) {
        this.identifier = identifier;
        this.resultCode = resultCode;
        this.data = data;
        this.info = info;
    }
}
