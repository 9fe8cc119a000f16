/*
 * Runs blocks on a CoroutineScheduler built once in the constructor from the pool sizes,
 * keep-alive time and name. dispatch sends a block with default options and ignores the context.
 * enqueue passes the caller's fairness and tail-dispatch flags straight to the scheduler. Both
 * methods share the same scheduler.
 */
package dispatchers;

import context.CoroutineContext;
import coroutines.ExecutorDispatcher;

public abstract class BaseDispatcher  extends ExecutorDispatcher {


    private CoroutineScheduler scheduler;
    private final int corePoolSize;
    private final int maxPoolSize;
    private final long idleWorkerKeepAliveNs;
    private final String schedulerName;


    public BaseDispatcher(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleWorkerKeepAliveNs = idleWorkerKeepAliveNs;
        this.schedulerName = schedulerName;
        // Must come last, after all four fields are set, because createScheduler reads them;
        // moving it earlier would pass zeros and a null name.
        this.scheduler = this.createScheduler();
    }

    private CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleWorkerKeepAliveNs, this.schedulerName);
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        CoroutineScheduler.dispatchWithDefaults(this.scheduler, block, false, false, 6, null);
    }

   public   final void enqueue(Runnable block, boolean fair, boolean tailDispatch) {
        this.scheduler.dispatch(block, fair, tailDispatch);
    }
}
