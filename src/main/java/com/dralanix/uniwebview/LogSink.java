package com.dralanix.uniwebview;

/**
 * Where a caller's log goes; the message helpers only require that one is handed in.
 */
public interface LogSink {
}
