package com.dralanix.uniwebview;

public abstract class IndexUtils {
    public static final int[] VALUES = {1, 2, 3, 4, 5};

    /** Maps a 1-based value to its zero-based index; 0 stands for null. */
    public static int toIndex(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        // For example, 3 maps to 2; negative inputs pass through unchecked.
        return value - 1;
    }
}
