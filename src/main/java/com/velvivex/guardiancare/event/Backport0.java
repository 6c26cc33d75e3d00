/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.velvivex.guardiancare.event;

public final class Backport0 {
}
