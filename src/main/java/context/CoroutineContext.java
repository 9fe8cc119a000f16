package context;

/**
 * The context that a dispatcher is handed with each block.
 */
public interface CoroutineContext {
}
