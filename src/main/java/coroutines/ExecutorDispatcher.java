/*
 * Adds close to Dispatcher; subclasses decide what closing stops and what it throws.
 */
package coroutines;

/**
 * A dispatcher that owns the threads it runs on, and so can be closed.
 */
public abstract class ExecutorDispatcher extends Dispatcher {
    public abstract void close();
}
