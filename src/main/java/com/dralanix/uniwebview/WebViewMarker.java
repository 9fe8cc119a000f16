/*
 * An empty interface, usable only as a type tag on implementing classes.
 */
package com.dralanix.uniwebview;

public interface WebViewMarker {
}
