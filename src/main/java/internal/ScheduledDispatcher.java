/*
 * Base dispatcher whose blocking flag is fixed at construction.
 */
package internal;

import context.CoroutineContext;
import coroutines.Dispatcher;
import dispatchers.DefaultDispatcher;

/**
 * Hands each block to the shared default scheduler, with the flag it was made with as the first
 * (blocking) flag.
 */
public abstract class ScheduledDispatcher extends Dispatcher {
    private final boolean blocking;

    protected ScheduledDispatcher(boolean blocking) {
        this.blocking = blocking;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // The context is ignored, and the third argument is always false here.
        DefaultDispatcher.INSTANCE.enqueue(block, blocking, false);
    }
}
