/*
 * Declares an empty abstract base class with no members.
 */
package com.synoza.util;

public abstract class UtilBase {
}
