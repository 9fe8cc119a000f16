/*
 * An abstract class with no fields or methods of its own.
 */
package com.dralanix.uniwebview;

public abstract class WebViewComponent {
}
