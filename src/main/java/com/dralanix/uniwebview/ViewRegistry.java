/*
 * Singleton exposing one raw HashMap of entries, with no synchronization of its own.
 */
package com.dralanix.uniwebview;

import java.util.HashMap;

public final class ViewRegistry {
    public static final ViewRegistry INSTANCE = new ViewRegistry();
    public final HashMap entries = new HashMap<>();
}
