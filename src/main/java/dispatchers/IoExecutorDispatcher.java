/*
 * Exposes the IO dispatcher as a java.util.concurrent.Executor. execute dispatches with an empty
 * context, and dispatch forwards to a limited-parallelism view of IoDispatcher. close always
 * throws, and limitedParallelism delegates to IoDispatcher rather than to the limited view.
 */
package dispatchers;

import context.CoroutineContext;
import context.EmptyContextHolder;
import coroutines.Dispatcher;
import coroutines.ExecutorDispatcher;
import internal.SystemProperties;
import ranges.RangeUtils;

import java.util.concurrent.Executor;

public final class IoExecutorDispatcher extends ExecutorDispatcher implements Executor {

    public static final IoExecutorDispatcher INSTANCE = new IoExecutorDispatcher();

    /**
     * Built once when the class loads. The limit comes from the kotlinx.coroutines.io.parallelism
     * property, defaulting to the larger of 64 and the processor count: 64 on a 4-core device, 96
     * on a 96-core one.
     */
    private static final Dispatcher dispatcher = Dispatcher.limitedParallelismWithDefaults(IoDispatcher.INSTANCE,
            SystemProperties.intPropertyWithDefaults("kotlinx.coroutines.io.parallelism",
                    RangeUtils.coerceAtLeast(64, SystemProperties.availableProcessors()), 0, 0, 12, null),
            null, 2, null);

    private IoExecutorDispatcher() {
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {

        dispatcher.dispatch(context, block);
    }

    @Override
    public void close() {
       throw  new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public void execute(final Runnable command) {

        this.dispatch(EmptyContextHolder.INSTANCE, command);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public Dispatcher limitedParallelism(int parallelism, String name) {
        // Limits are taken from the unlimited IoDispatcher, not from the property-limited view
        // used by dispatch.
        return IoDispatcher.INSTANCE.limitedParallelism(parallelism, name);
    }
}
