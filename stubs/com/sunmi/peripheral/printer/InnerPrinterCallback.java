/*
 * Stand-in for the POS device's built-in printer service (a device, not rebuilt here): the
 * callback that learns when the printer service is connected or disconnected.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
