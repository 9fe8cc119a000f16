/*
 * Argument check and naming wrapper shared by the dispatchers. checkParallelism throws for 0 and
 * below, so limitedParallelism(0, null) fails before any dispatcher is built.
 */
package internal;

import context.CoroutineContext;
import coroutines.Dispatcher;

public final class ContextUtils {
    private ContextUtils() {
    }

    public static void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }

    /** The dispatcher itself when name is null, else a view of it named name. */
    public static Dispatcher namedOrThis(Dispatcher dispatcher, String name) {
        return name == null ? dispatcher : new NamedDispatcher(dispatcher, name);
    }

    /**
     * Forwards every block unchanged to the wrapped dispatcher; only toString differs, returning
     * the name, such as single for limitedParallelism(1, "single").
     */
    private static final class NamedDispatcher extends Dispatcher {
        private final Dispatcher dispatcher;
        private final String name;

        NamedDispatcher(Dispatcher dispatcher, String name) {
            this.dispatcher = dispatcher;
            this.name = name;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            dispatcher.dispatch(context, block);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
