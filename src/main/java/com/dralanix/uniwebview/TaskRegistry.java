/*
 * Singleton exposing one raw HashMap registry, with no synchronization of its own.
 */
package com.dralanix.uniwebview;

import java.util.HashMap;

public final class TaskRegistry {
    public static final TaskRegistry INSTANCE = new TaskRegistry();
    public final HashMap registry = new HashMap<>();
}
