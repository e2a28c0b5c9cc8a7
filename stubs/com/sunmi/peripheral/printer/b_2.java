/*
 * Stand-in for the POS device's built-in printer service (a device, not rebuilt here): the
 * callback that learns when the printer service is connected (a) or disconnected (b).
 */
package com.sunmi.peripheral.printer;

public abstract class b_2 {
    public abstract void a(f_2 service);

    public abstract void b();
}
