/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.quadazo.tea.printer;

public abstract class PrinterMarkerSupport {}
