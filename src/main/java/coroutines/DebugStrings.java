/*
 * Labels objects in debug text by simple class name and identity hash; classSimpleName throws
 * NullPointerException on null, while hexAddress gives "0".
 */
package coroutines;

public final class DebugStrings {
    private DebugStrings() {
    }

    public static String classSimpleName(Object object) {
        return object.getClass().getSimpleName();
    }

    /** The object's identity hash in hex, which stands for its address in debug text. */
    public static String hexAddress(Object object) {
        return Integer.toHexString(System.identityHashCode(object));
    }
}
