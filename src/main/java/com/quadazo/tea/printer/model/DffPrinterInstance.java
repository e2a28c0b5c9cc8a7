/*
 * Mutable record of one printer's identity and connection state: identifier, display name, printer
 * type, USB device path, and connected, reconnected and paired flags, each filled in through its
 * setter.
 */
package com.quadazo.tea.printer.model;

public class DffPrinterInstance {
    private String identifier;
    /**
     * Boolean wrappers rather than primitives, so each flag stays null, distinct from false, until
     * its setter runs.
     */
    private Boolean isConnected;
    private Boolean isReconnected;
    private String printerName;
    private Boolean isBtPaired;
    private String usbDevicePath;
    /**
     * Integer, so it stays null until setPrinterType is called.
     */
    private Integer printerType;

    public String getIdentifier() {
        return identifier;
    }

    public String getPrinterName() { return printerName; }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setBtPaired(Boolean btPaired) {
        isBtPaired = btPaired;
    }

    public void setConnected(Boolean connected) {
        isConnected = connected;
    }

    public void setReconnected(Boolean reconnected) {
        isReconnected = reconnected;
    }

    /**
     * Called for bonded Bluetooth printers only, so the instance is marked paired.
     */
    public void refreshState() {
        setBtPaired(true);
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setPrinterType(Integer printerType) { this.printerType = printerType; }

    public void setUsbDevicePath(String usbDevicePath) {
        this.usbDevicePath = usbDevicePath;
    }


}
