/*
 * Reads runtime facts: the processor count and int-valued system properties with range checks.
 */
package internal;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The int value of system property name, or defaultValue when it is not set; a value that is
     * no int or lies outside minValue..maxValue is an error. Default arguments: mask bit 2 (value
     * 4) makes minValue 1, bit 3 (value 8) makes maxValue Integer.MAX_VALUE.
     */
    public static int intPropertyWithDefaults(String name, int defaultValue, int minValue, int maxValue, int mask, Object marker) {
        // mask 12 sets both defaults, giving the range 1..Integer.MAX_VALUE; other bits and marker
        // are ignored.
        if ((mask & 4) != 0) {
            minValue = 1;
        }
        if ((mask & 8) != 0) {
            maxValue = Integer.MAX_VALUE;
        }
        String value = System.getProperty(name);
        if (value == null) {
            // defaultValue is returned as given, without the range check.
            return defaultValue;
        }
        int parsed;
        try {
            // Surrounding spaces are trimmed, so " 8 " reads as 8; "8.0" or an empty value fails
            // parsing.
            parsed = Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        // With minValue 1, a value of 0 throws IllegalStateException that names the range
        // 1..maxValue.
        if (parsed < minValue || parsed > maxValue) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + minValue + ".." + maxValue + ", but is '" + parsed + "'");
        }
        return parsed;
    }
}
