/*
 * Marker type that every delegate held by BaseInstance must implement.
 */
package com.velvivex.itofoolibrary.instance;

public interface BaseInterface {
}
