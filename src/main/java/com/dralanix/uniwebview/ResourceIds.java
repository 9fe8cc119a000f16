/*
 * Holds mutable static int resource ids. Each field name's hex suffix matches the low bits of its
 * value: res0E0C is 2131623948, which is 0x7F0E000C, and res0E00 is 0x7F0E0000.
 */
package com.dralanix.uniwebview;

public abstract class ResourceIds {

    public static int res0E00 = 2131623936;
    public static int res0E01 = 2131623937;
    public static int res0E02 = 2131623938;
    public static int res0E03 = 2131623939;
    public static int res0E04 = 2131623940;
    public static int res0E05 = 2131623941;
    public static int res0E0C = 2131623948;
    public static int res0E0D = 2131623949;
    public static int res0E0E = 2131623950;
    public static int res0E0F = 2131623951;
    public static int res0E10 = 2131623952;
    public static int res0E11 = 2131623953;
    public static int res0E12 = 2131623954;
    public static int res0E13 = 2131623955;
}
