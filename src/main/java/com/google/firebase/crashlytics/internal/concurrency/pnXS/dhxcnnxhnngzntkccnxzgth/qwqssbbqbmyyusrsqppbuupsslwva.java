/*
 * Declares seven int constants. Because they are static final primitives set from literals, they
 * are compile-time constants copied into every class that reads them, so changing one requires
 * recompiling those classes.
 */
package com.google.firebase.crashlytics.internal.concurrency.pnXS.dhxcnnxhnngzntkccnxzgth;

public final class qwqssbbqbmyyusrsqppbuupsslwva {
    public static final int BOOBNFUGFZ = 833489107;
    public static final int BZQGNILAMY = -785542628;
    public static final int DOPUEHMALV = 327705912;
    public static final int JICBTQAKJL = 2027119339;
    public static final int MPYWFSTHMU = 1641059047;
    public static final int PJPKUNDDFO = -254315608;
    public static final int PLFWCEGVED = 950777880;
}
