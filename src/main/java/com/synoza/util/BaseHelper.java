/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.synoza.util;

public abstract class BaseHelper {
}
