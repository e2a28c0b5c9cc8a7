/*
 * Plain holder pairing a USB printer's identifier and device name with a PrinterCallback; the
 * fields are null until set and are returned unchanged by the getters.
 */
package com.quadazo.tea.printer.model;

public class UsbPrinterWaitToConnect {
    private String identifier;
    private String deviceName;
    /**
     * Null unless setCallback was called.
     */
    private PrinterCallback callback;

    public PrinterCallback getCallback() {
        return callback;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setCallback(PrinterCallback callback) {
        this.callback = callback;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
