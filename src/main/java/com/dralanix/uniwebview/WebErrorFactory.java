/*
 * Builds an error WebViewMessage with an empty first field, the error code as text, and a message
 * that is never null.
 */
package com.dralanix.uniwebview;

import java.util.HashMap;
import java.util.Map;

public abstract class WebErrorFactory {
    public static WebViewMessage createError(String urlString, int error, String message) {
        Map info;
        // A null URL gives null info rather than an empty map; otherwise info holds only
        // failingURL. For example, error -2 with a null message yields ("", "-2", "", info).
        if (urlString != null) {
            info = new HashMap();
            info.put("failingURL", urlString);
        } else {
            info = null;
        }

        return new WebViewMessage("", String.valueOf(error), message != null ? message : "", info);
    }
}
