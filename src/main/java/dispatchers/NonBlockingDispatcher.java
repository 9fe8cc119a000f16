/*
 * Configures a ScheduledDispatcher by passing false to its constructor and adds nothing else.
 */
package dispatchers;

import internal.ScheduledDispatcher;

public final class NonBlockingDispatcher extends ScheduledDispatcher {
    public NonBlockingDispatcher() {
        super(false);
    }
}
