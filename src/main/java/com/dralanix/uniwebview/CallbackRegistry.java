/*
 * Exposes a singleton instance and one static map that keeps its entries in insertion order.
 */
package com.dralanix.uniwebview;

import java.util.LinkedHashMap;

public final class CallbackRegistry {
    public static final CallbackRegistry INSTANCE = new CallbackRegistry();
    public static final LinkedHashMap callbacks = new LinkedHashMap<>();
}
