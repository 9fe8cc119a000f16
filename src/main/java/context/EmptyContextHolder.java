/*
 * A single shared context with no elements, reached through INSTANCE; the private constructor
 * keeps it single.
 */
package context;

/**
 * The empty context, for blocks that come with none.
 */
public final class EmptyContextHolder implements CoroutineContext {
    public static final EmptyContextHolder INSTANCE = new EmptyContextHolder();

    private EmptyContextHolder() {
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
