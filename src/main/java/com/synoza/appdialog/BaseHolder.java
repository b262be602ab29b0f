/*
 * Empty abstract class; it declares no fields, methods or behavior.
 */
package com.synoza.appdialog;

public abstract class BaseHolder {}
