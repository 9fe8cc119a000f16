/*
 * A final class with no members; it supplies only a type name.
 */
package com.dralanix.uniwebview;

public final class WebViewHelper {
}
