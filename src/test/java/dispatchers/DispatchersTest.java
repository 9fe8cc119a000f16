/*
 * Plain JUnit tests for the coroutine dispatchers. The default and non-blocking dispatchers run on
 * the shared scheduler's "DefaultDispatcher-worker-" threads, the IO dispatcher caps how much runs
 * at once, and limitedParallelism returns either the dispatcher itself or a limited, named view.
 * mostAtOnce measures concurrency by holding every task on a latch and tracking the highest number
 * running together. Other tests check that IO work is not starved by busy core workers, the task's
 * text form, and how the parallelism system property is read. Every wait times out after ten
 * seconds, so a stuck dispatcher fails the test instead of hanging it.
 */
package dispatchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import context.EmptyContextHolder;
import coroutines.Dispatcher;
import internal.ContextUtils;
import internal.SystemProperties;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DispatchersTest {

    /**
     * Fails on timeout and turns an interruption into an AssertionError, so callers need no
     * checked exception, including lambdas passed as Runnable.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs count blocks that each wait for release, and answers how many ran at once at most. */
    private static int mostAtOnce(Executor executor, int count, int expected) throws InterruptedException {
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
            executor.execute(() -> {
                // most keeps the highest value that running has reached.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                await(release);
                running.decrementAndGet();
                done.countDown();
            });
        }
        // Waits until the expected number of blocks are running, then gives any extra blocks 200
        // ms to start; if the executor let more through, most would exceed expected.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (running.get() < expected && System.nanoTime() < end) Thread.sleep(5);
        Thread.sleep(200);
        // Only now may the blocks finish, so every block that started was counted while all of
        // them were held.
        release.countDown();
        await(done);
        return most.get();
    }

    private static Executor on(final Dispatcher dispatcher) {
        // Adapts a dispatcher to Executor by dispatching each block with the empty context.
        return block -> dispatcher.dispatch(EmptyContextHolder.INSTANCE, block);
    }

    @Test
    public void defaultDispatcherRunsBlocksOnSchedulerWorkersAndCannotBeClosed() {
        final ConcurrentLinkedQueue<String> threads = new ConcurrentLinkedQueue<String>();
        CountDownLatch done = new CountDownLatch(3);
        Runnable block = () -> {
            threads.add(Thread.currentThread().getName());
            done.countDown();
        };
        DefaultDispatcher.INSTANCE.dispatch(EmptyContextHolder.INSTANCE, block);
        // All three entry points, including both flag combinations of enqueue, must end up on
        // worker threads.
        DefaultDispatcher.INSTANCE.enqueue(block, true, false);
        DefaultDispatcher.INSTANCE.enqueue(block, false, true);
        await(done);
        for (String name : threads) assertTrue(name, name.startsWith("DefaultDispatcher-worker-"));
        try {
            // The shared default dispatcher refuses close with UnsupportedOperationException,
            // while the IO one below throws IllegalStateException.
            DefaultDispatcher.INSTANCE.close();
            fail("closed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void ioExecutorRunsAtMostTheParallelismAtOnceAndCannotBeClosed() throws Exception {
        // The IO limit is 64, or the processor count if that is larger; 8 more blocks than the
        // limit are sent so that any excess would show.
        int parallelism = Math.max(64, Runtime.getRuntime().availableProcessors());
        assertEquals(parallelism, mostAtOnce(IoExecutorDispatcher.INSTANCE, parallelism + 8, parallelism));
        assertEquals("Dispatchers.IO", IoExecutorDispatcher.INSTANCE.toString());
        try {
            IoExecutorDispatcher.INSTANCE.close();
            fail("closed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void limitedViewsRunAtMostTheirParallelism() throws Exception {
        // A view limited to 1 runs one of its 3 blocks at a time, and a view limited to 2 runs two
        // of its 6.
        assertEquals(1, mostAtOnce(on(DefaultDispatcher.INSTANCE.limitedParallelism(1, null)), 3, 1));
        assertEquals(2, mostAtOnce(on(IoExecutorDispatcher.INSTANCE.limitedParallelism(2, "two")), 6, 2));
    }

    @Test
    public void limitsAtTheThresholdGiveTheDispatcherItselfOrItsNamedView() {
        // Asking for CORE_POOL_SIZE without a name returns the default dispatcher itself; with a
        // name it returns a view whose toString is that name.
        assertSame(DefaultDispatcher.INSTANCE, DefaultDispatcher.INSTANCE.limitedParallelism(DispatcherDefaults.CORE_POOL_SIZE, null));
        assertEquals("cpu", DefaultDispatcher.INSTANCE.limitedParallelism(DispatcherDefaults.CORE_POOL_SIZE, "cpu").toString());
        // A smaller limit gives a view named after the call unless a name is given.
        assertEquals("Dispatchers.Default.limitedParallelism(1)", DefaultDispatcher.INSTANCE.limitedParallelism(1, null).toString());
        assertEquals("one", DefaultDispatcher.INSTANCE.limitedParallelism(1, "one").toString());
        // On the IO side, the full MAX_POOL_SIZE gives IoDispatcher.INSTANCE, not the executor.
        assertSame(IoDispatcher.INSTANCE, IoExecutorDispatcher.INSTANCE.limitedParallelism(DispatcherDefaults.MAX_POOL_SIZE, null));
        assertEquals("Dispatchers.IO.limitedParallelism(64)", IoDispatcher.INSTANCE.limitedParallelism(64, null).toString());
        try {
            // Zero is refused with IllegalArgumentException, while 1 passes the same check below
            // without throwing.
            DefaultDispatcher.INSTANCE.limitedParallelism(0, null);
            fail("parallelism 0 taken");
        } catch (IllegalArgumentException expected) {
            assertEquals("Expected positive parallelism level, but got 0", expected.getMessage());
        }
        ContextUtils.checkParallelism(1);
    }

    @Test
    public void ioWorkRunsWhileEveryCoreWorkerIsBusy() throws Exception {
        int cores = DispatcherDefaults.CORE_POOL_SIZE;
        // Each core worker is held on release, so the scheduler has no free core worker.
        CountDownLatch busy = new CountDownLatch(cores);
        CountDownLatch release = new CountDownLatch(1);
        try {
            for (int i = 0; i < cores; i++) {
                DefaultDispatcher.INSTANCE.dispatch(EmptyContextHolder.INSTANCE, () -> {
                    busy.countDown();
                    await(release);
                });
            }
            await(busy);
            CountDownLatch cpuWork = new CountDownLatch(1);
            // Non-blocking work has to wait for a core worker, so it should not start within 200
            // ms.
            DefaultDispatcher.INSTANCE.dispatch(EmptyContextHolder.INSTANCE, cpuWork::countDown);
            CountDownLatch ioWork = new CountDownLatch(1);
            // IO work must still run while every core worker is held.
            IoExecutorDispatcher.INSTANCE.execute(ioWork::countDown);
            await(ioWork);
            assertFalse("more non-blocking work than cores ran at once", cpuWork.await(200, TimeUnit.MILLISECONDS));
            release.countDown();
            await(cpuWork);
        } finally {
            // Released again in finally, so a failed assertion cannot leave workers blocked for
            // later tests.
            release.countDown();
        }
    }

    @Test
    public void nonBlockingDispatcherRunsOnTheSharedScheduler() {
        final String[] thread = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        new NonBlockingDispatcher().dispatch(EmptyContextHolder.INSTANCE, () -> {
            thread[0] = Thread.currentThread().getName();
            done.countDown();
        });
        await(done);
        assertTrue(thread[0], thread[0].startsWith("DefaultDispatcher-worker-"));
    }

    @Test
    public void dispatchedTaskTellsItsBlockTimeAndKind() {
        Runnable block = () -> { };
        String hex = Integer.toHexString(System.identityHashCode(block));
        String name = block.getClass().getSimpleName();
        // The format is Task[simple class name@identity hash in hex, time, kind], with true shown
        // as Blocking.
        assertEquals("Task[" + name + "@" + hex + ", 42, Blocking]", new DispatchedTask(block, 42, true).toString());
        assertEquals("Task[" + name + "@" + hex + ", 7, Non-blocking]", new DispatchedTask(block, 7, false).toString());
    }

    @Test
    public void parallelismPropertyIsReadAndABadValueIsAnError() {
        String name = "dispatchers.test.parallelism";
        // An unset property gives the default of 64.
        assertEquals(64, SystemProperties.intPropertyWithDefaults(name, 64, 0, 0, 12, null));
        System.setProperty(name, "5");
        try {
            assertEquals(5, SystemProperties.intPropertyWithDefaults(name, 64, 0, 0, 12, null));
            // Both a non-number and 0 are refused with an IllegalStateException whose message
            // names the property.
            for (String bad : new String[]{"many", "0"}) {
                System.setProperty(name, bad);
                try {
                    SystemProperties.intPropertyWithDefaults(name, 64, 0, 0, 12, null);
                    fail(bad + " taken");
                } catch (IllegalStateException expected) {
                    assertTrue(expected.getMessage(), expected.getMessage().contains(name));
                }
            }
        } finally {
            // System properties are shared across the whole JVM, so the property is cleared to
            // keep it out of other tests.
            System.clearProperty(name);
        }
    }
}
