/*
 * Mutable static boolean flags shared process-wide; enabled and visible start true, all others
 * start false.
 */
package com.dralanix.uniwebview;

public abstract class FeatureFlags {

    public static boolean debugMode;
    public static boolean verbose;
    public static boolean enabled = true;
    public static boolean paused;
    public static boolean visible = true;
    public static boolean ready;
}
