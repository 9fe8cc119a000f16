/*
 * Wraps a Runnable as a Task carrying its submission time and blocking flag. run only invokes the
 * block. toString prints the block's class name, hex address, time and blocking label for
 * debugging.
 */
package dispatchers;

import coroutines.DebugStrings;

final class DispatchedTask extends Task {
    public final Runnable block;

    public DispatchedTask(Runnable block, long submissionTime, boolean isBlocking) {

        super(submissionTime, isBlocking);
        this.block = block;
    }

    @Override
    public void run() {

        // Exceptions from the block reach whatever runs this task; nothing is caught here.
        this.block.run();
    }

    @Override
    public String toString() {
        return "Task[" + DebugStrings.classSimpleName(this.block) + "@" + DebugStrings.hexAddress(this.block) + ", "
                + this.submissionTime + ", " + DispatcherDefaults.blockingLabel(this.isBlocking) + "]";
    }
}
