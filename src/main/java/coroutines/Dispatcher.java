/*
 * Abstract base for running blocks, with one shared helper that wraps any dispatcher in a queue
 * capping how many of its blocks run at once. limitedParallelism checks the cap, builds a
 * LimitedDispatcher over this dispatcher and names it through ContextUtils when a name is given.
 * The limited view sends at most parallelism runner tasks to the underlying dispatcher. Each
 * runner keeps taking queued blocks until the queue is empty.
 */
package coroutines;

import context.CoroutineContext;
import internal.ContextUtils;

import java.util.ArrayDeque;

/**
 * Runs blocks somewhere: on a pool, on a thread, or through another dispatcher.
 */
public abstract class Dispatcher {

    public abstract void dispatch(CoroutineContext context, Runnable block);

    /**
     * A view of this dispatcher that runs at most parallelism of its blocks at once and queues the
     * rest, named when a name is given.
     */
    public Dispatcher limitedParallelism(int parallelism, String name) {
        ContextUtils.checkParallelism(parallelism);
        return ContextUtils.namedOrThis(new LimitedDispatcher(this, parallelism), name);
    }

    /**
     * limitedParallelism with default arguments: mask bit 1 (value 2) gives name its default, null.
     */
    public static Dispatcher limitedParallelismWithDefaults(Dispatcher dispatcher, int parallelism, String name, int mask, Object marker) {
        // Other mask bits and marker are ignored; limitedParallelismWithDefaults(d, 4, "x", 2,
        // null) drops "x" and returns the unnamed view.
        if ((mask & 2) != 0) {
            name = null;
        }
        return dispatcher.limitedParallelism(parallelism, name);
    }

    private static final class LimitedDispatcher extends Dispatcher {
        private final Dispatcher dispatcher;
        private final int parallelism;
        private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
        private int running;

        LimitedDispatcher(Dispatcher dispatcher, int parallelism) {
            this.dispatcher = dispatcher;
            this.parallelism = parallelism;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            synchronized (queue) {
                queue.addLast(block);
                // With parallelism 2, the first two dispatches raise running to 2 and each sends a
                // runner; the next four only join the queue and are run by those two runners.
                if (running >= parallelism) {
                    return;
                }
                running++;
            }
            // Each of the at most parallelism runners drains the queue, then gives its place back.
            dispatcher.dispatch(context, new Runnable() {
                @Override
                public void run() {
                    Runnable next;
                    while ((next = poll()) != null) {
                        try {
                            next.run();
                        } catch (Throwable throwable) {
                            // A failing block goes to the thread's uncaught-exception handler and
                            // the runner carries on, so one error does not leave the queue
                            // stranded.
                            Thread thread = Thread.currentThread();
                            thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
                        }
                    }
                }
            });
        }

        private Runnable poll() {
            synchronized (queue) {
                Runnable next = queue.pollFirst();
                if (next == null) {
                    // A runner gives back its place only when it finds the queue empty, under the
                    // same lock that dispatch checks. A block queued at that moment is therefore
                    // either polled or makes dispatch start a new runner.
                    running--;
                }
                return next;
            }
        }

        @Override
        public String toString() {
            return dispatcher + ".limitedParallelism(" + parallelism + ")";
        }
    }
}
