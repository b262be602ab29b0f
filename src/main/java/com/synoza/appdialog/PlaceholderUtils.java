/*
 * Holds one static method whose body is empty, so calling it has no effect.
 */
package com.synoza.appdialog;

public abstract class PlaceholderUtils {

	public static void doNothing() {}
	
}
