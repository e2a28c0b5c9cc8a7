/*
 * Stand-in for the built-in printer service: thrown when the service cannot be bound.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
