/*
 * Fixed sizing for the shared scheduler: at least 2 core threads even on one processor, a
 * 60-second idle keep-alive, the worker name prefix, and a label for the blocking flag.
 */
package dispatchers;

import internal.SystemProperties;
import ranges.RangeUtils;

import java.util.concurrent.TimeUnit;

final class DispatcherDefaults {
    /** Threads that run non-blocking work at once: the processor count, at least 2. */
    static final int CORE_POOL_SIZE = RangeUtils.coerceAtLeast(SystemProperties.availableProcessors(), 2);
    /** Threads in all, blocking work included: far above any core count. */
    static final int MAX_POOL_SIZE = (1 << 21) - 2;
    static final long IDLE_WORKER_KEEP_ALIVE_NS = TimeUnit.SECONDS.toNanos(60);
    static final String SCHEDULER_NAME = "DefaultDispatcher";

    private DispatcherDefaults() {
    }

    static String blockingLabel(boolean isBlocking) {
        return isBlocking ? "Blocking" : "Non-blocking";
    }
}
