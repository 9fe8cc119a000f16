/*
 * Joins url, options, wvName and tagName in that order into one string with no separators; the
 * sink plays no other part.
 */
package com.dralanix.uniwebview;

public abstract class MessageFormatter {

    public static String formatMessage(String url, String options, String wvName, String tagName, LogSink sink) {
        String message = new StringBuilder(url).append(options).append(wvName).append(tagName).toString();
        // Fails on a null sink.
        sink.getClass();
        return message;
    }
}
