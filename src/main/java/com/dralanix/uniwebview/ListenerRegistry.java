/*
 * Singleton exposing one raw HashMap of entries, with no synchronization of its own.
 */
package com.dralanix.uniwebview;

import java.util.HashMap;

public final class ListenerRegistry {
    public static final ListenerRegistry INSTANCE = new ListenerRegistry();
    public final HashMap entries = new HashMap<>();
}
