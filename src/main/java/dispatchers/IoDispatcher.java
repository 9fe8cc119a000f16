/*
 * Presents a separate IO dispatcher with no scheduler of its own: every block goes to the default
 * dispatcher's scheduler with fair true and tailDispatch false. limitedParallelism returns this
 * dispatcher, possibly renamed, for requests at or above MAX_POOL_SIZE, and otherwise defers to
 * Dispatcher.
 */
package dispatchers;

import context.CoroutineContext;
import coroutines.Dispatcher;
import internal.ContextUtils;

 final class IoDispatcher extends Dispatcher {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    private IoDispatcher() {
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        DefaultDispatcher.INSTANCE.enqueue(block, true,false);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public Dispatcher limitedParallelism(int parallelism, String name) {
        ContextUtils.checkParallelism(parallelism);
        return parallelism >= DispatcherDefaults.MAX_POOL_SIZE ? ContextUtils.namedOrThis(this, name) : super.limitedParallelism(parallelism, name);
    }
}
