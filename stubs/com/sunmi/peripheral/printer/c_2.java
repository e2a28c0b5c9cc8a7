/*
 * Stand-in for the built-in printer service: thrown when the service cannot be bound.
 */
package com.sunmi.peripheral.printer;

public class c_2 extends Exception {
    public c_2(String message) {
        super(message);
    }
}
