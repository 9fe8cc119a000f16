/*
 * All shared state sits behind one ReentrantLock: the two task queues, the stack of idle workers,
 * and the permit and thread counts. dispatch puts a task in a worker's nextTask slot or at the
 * tail of a queue, then calls signalWork, which wakes the most recently idled worker or starts a
 * new one. Workers loop, taking tasks through findTask under the lock and running them outside it.
 * A worker with nothing to do releases its permit, parks on its own condition, and exits when its
 * keep-alive passes without a signal.
 */
package dispatchers;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A pool of worker threads shared by the default and IO dispatchers. Non-blocking tasks run on at
 * most corePoolSize threads at once, each holding one of that many CPU permits; blocking tasks run
 * without a permit on further threads, up to maxPoolSize in all, so that blocking work never
 * starves the non-blocking work. Workers end after idleWorkerKeepAliveNs without work.
 */
final class CoroutineScheduler {
    private final int corePoolSize;
    private final int maxPoolSize;
    private final long idleWorkerKeepAliveNs;
    private final String schedulerName;

    private final ReentrantLock lock = new ReentrantLock();
    private final ArrayDeque<Task> cpuQueue = new ArrayDeque<Task>();
    private final ArrayDeque<Task> blockingQueue = new ArrayDeque<Task>();
    private final ArrayDeque<Worker> idleWorkers = new ArrayDeque<Worker>();
    /**
     * Permits not held by any worker; cpuPermits plus the number of workers whose holdsCpuPermit
     * is true always equals corePoolSize.
     */
    private int cpuPermits;
    /**
     * Live workers, raised in signalWork and lowered only when an idle worker times out;
     * createdWorkers only grows and numbers the thread names, as in schedulerName-worker-3.
     */
    private int threadCount;
    private int createdWorkers;

    CoroutineScheduler(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleWorkerKeepAliveNs = idleWorkerKeepAliveNs;
        this.schedulerName = schedulerName;
        this.cpuPermits = corePoolSize;
    }

    /**
     * dispatch with default arguments: mask bit 1 (value 2) makes fair false, bit 2 (value 4) makes
     * tailDispatch false.
     */
    static void dispatchWithDefaults(CoroutineScheduler scheduler, Runnable block, boolean fair, boolean tailDispatch, int mask, Object marker) {
        if ((mask & 2) != 0) {
            fair = false;
        }
        if ((mask & 4) != 0) {
            tailDispatch = false;
        }
        scheduler.dispatch(block, fair, tailDispatch);
    }

    /**
     * fair marks a task that may block: it is queued in submission order and may run beyond
     * corePoolSize. A task that is neither fair nor tailDispatch, dispatched from a worker of this
     * scheduler that runs non-blocking work, runs next on that worker; every other task joins the
     * tail of its queue.
     */
    void dispatch(Runnable block, boolean fair, boolean tailDispatch) {
        Task task = new DispatchedTask(block, System.nanoTime(), fair);
        Thread current = Thread.currentThread();
        lock.lock();
        try {
            // The local path requires the calling worker to hold a CPU permit, so a task placed in
            // nextTask runs under that permit without acquiring another.
            if (!fair && !tailDispatch && current instanceof Worker && ((Worker) current).owner() == this
                    && ((Worker) current).holdsCpuPermit) {
                Worker worker = (Worker) current;
                Task previous = worker.nextTask;
                worker.nextTask = task;
                // There is only one slot: a worker running A that dispatches B and then C will run
                // C next, while B moves to the tail of cpuQueue and another worker is signalled
                // for it.
                if (previous != null) {
                    cpuQueue.addLast(previous);
                    signalWork(false);
                }
                return;
            }
            (fair ? blockingQueue : cpuQueue).addLast(task);
            signalWork(fair);
        } finally {
            lock.unlock();
        }
    }

    /** Wakes an idle worker, or starts a new one, for a task just queued. Called under lock. */
    private void signalWork(boolean blocking) {
        if (!blocking && cpuPermits == 0) {
            // Every permit is held by a worker running non-blocking work; one of them takes it next.
            return;
        }
        // pollLast takes the worker that went idle most recently; signalled is set before signal
        // so the woken worker can tell a real wake-up from a timeout.
        Worker idle = idleWorkers.pollLast();
        if (idle != null) {
            idle.signalled = true;
            idle.wakeUp.signal();
        } else if (threadCount < maxPoolSize) {
            threadCount++;
            createdWorkers++;
            new Worker(createdWorkers).start();
        }
    }

    /**
     * Exceptions from a task go to the thread's uncaught-exception handler, and the worker keeps
     * looping.
     */
    private static void runSafely(Task task) {
        try {
            task.run();
        } catch (Throwable throwable) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
        }
    }

    @Override
    public String toString() {
        return schedulerName + "[core pool size = " + corePoolSize + ", max pool size = " + maxPoolSize + "]";
    }

    private final class Worker extends Thread {
        private final Condition wakeUp = lock.newCondition();
        private boolean signalled;
        private boolean holdsCpuPermit;
        private Task nextTask;

        Worker(int index) {
            super(schedulerName + "-worker-" + index);
            // Daemon workers do not keep the JVM alive.
            setDaemon(true);
        }

        CoroutineScheduler owner() {
            return CoroutineScheduler.this;
        }

        @Override
        public void run() {
            while (true) {
                Task task;
                lock.lock();
                try {
                    task = findTask();
                    while (task == null) {
                        // The permit is given back before parking, so an idle worker never holds
                        // one and another worker can take non-blocking tasks.
                        releaseCpuPermit();
                        signalled = false;
                        idleWorkers.addLast(this);
                        long nanos = idleWorkerKeepAliveNs;
                        while (!signalled && nanos > 0) {
                            try {
                                // awaitNanos returns the time left, so a spurious wake-up
                                // continues the wait instead of restarting the full keep-alive.
                                nanos = wakeUp.awaitNanos(nanos);
                            } catch (InterruptedException ignored) {
                                // Only the keep-alive time ends an idle worker.
                            }
                        }
                        // signalWork has already taken a signalled worker off idleWorkers; only a
                        // timed-out worker removes itself and lowers threadCount, which lets
                        // signalWork start a replacement later.
                        if (!signalled) {
                            idleWorkers.remove(this);
                            threadCount--;
                            return;
                        }
                        // Another worker may have taken the task first, in which case this loop
                        // parks again.
                        task = findTask();
                    }
                } finally {
                    lock.unlock();
                }
                // Runs outside the lock so dispatchers and other workers are not held up for the
                // length of the task.
                runSafely(task);
            }
        }

        /** Called under lock. Non-blocking work needs a CPU permit; blocking work gives it back. */
        private Task findTask() {
            if (nextTask != null) {
                Task task = nextTask;
                nextTask = null;
                return task;
            }
            // A worker that already holds a permit keeps it across non-blocking tasks; a worker
            // without one takes one only if any are free.
            if (!cpuQueue.isEmpty() && (holdsCpuPermit || tryAcquireCpuPermit())) {
                return cpuQueue.pollFirst();
            }
            // Reached when cpuQueue is empty or no permit is free; taking blocking work releases
            // the permit so another worker can run non-blocking tasks meanwhile.
            if (!blockingQueue.isEmpty()) {
                releaseCpuPermit();
                return blockingQueue.pollFirst();
            }
            return null;
        }

        private boolean tryAcquireCpuPermit() {
            if (cpuPermits == 0) {
                return false;
            }
            cpuPermits--;
            holdsCpuPermit = true;
            return true;
        }

        private void releaseCpuPermit() {
            if (holdsCpuPermit) {
                holdsCpuPermit = false;
                cpuPermits++;
            }
        }
    }
}
