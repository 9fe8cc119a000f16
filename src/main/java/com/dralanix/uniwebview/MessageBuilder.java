/*
 * Concatenates scheme, path, connector and the flag's text into one string; for example, "a", "b",
 * "c" and true give "abctrue". The sink is not otherwise used.
 */
package com.dralanix.uniwebview;

public abstract class MessageBuilder {

    public static String buildMessage(String scheme, String path, String connector, boolean flag, LogSink sink) {
        String message = new StringBuilder(scheme).append(path).append(connector).append(flag).toString();
        // Fails on a null sink.
        sink.getClass();
        return message;
    }
}
