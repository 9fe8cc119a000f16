package com.dralanix.uniwebview;

/**
 * Log levels; a higher numeric value means a higher severity.
 */
public enum LogLevel {
    VERBOSE(0),
    DEBUG(10),
    INFO(20),
    WARNING(50),
    CRITICAL(80),
    /** Logs nothing */
    OFF(99);

    /**
     * Compare severities by this number, not ordinal(); OFF at 99 exceeds every level.
     */
    public final int level;

    LogLevel(int level) {
        this.level = level;
    }
}
