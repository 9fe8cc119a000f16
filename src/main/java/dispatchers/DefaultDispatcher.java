/*
 * Provides the shared default dispatcher, a BaseDispatcher built from DispatcherDefaults that
 * refuses to close. limitedParallelism returns this dispatcher, possibly renamed, once the request
 * reaches the core pool size; smaller requests go to the inherited implementation.
 */
package dispatchers;

import coroutines.Dispatcher;
import internal.ContextUtils;

public final class DefaultDispatcher  extends BaseDispatcher {
    public static final DefaultDispatcher INSTANCE = new DefaultDispatcher();

    private DefaultDispatcher() {
        super(DispatcherDefaults.CORE_POOL_SIZE, DispatcherDefaults.MAX_POOL_SIZE, DispatcherDefaults.IDLE_WORKER_KEEP_ALIVE_NS, DispatcherDefaults.SCHEDULER_NAME);
    }

    @Override
    public void close() {
        // Always throws, so callers cannot close the shared INSTANCE.
        throw  new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }

    @Override
    public Dispatcher limitedParallelism(int parallelism, String name) {
        ContextUtils.checkParallelism(parallelism);
        // With a core pool size of 8, requests of 8 or 12 return namedOrThis, while a request of 4
        // goes to super.
        return parallelism >= DispatcherDefaults.CORE_POOL_SIZE ? ContextUtils.namedOrThis(this, name) : super.limitedParallelism(parallelism, name);
    }
}
