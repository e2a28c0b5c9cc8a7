/*
 * Carries one print job: the raw bytes to send, the target printer's identifier and device name, a
 * printer type, an optional numeric id, and the callback that receives the outcome.
 */
package com.quadazo.tea.printer.model;

public class PrintRequest {
    private Integer printId;
    /**
     * Explicitly null until setDeviceName runs.
     */
    private String deviceName = null;
    private String identifier;
    /**
     * Holds the caller's array itself; the setter makes no copy.
     */
    private byte[] printData;
    /**
     * Primitive int with a getter but no setter, so getPrinterType returns 0 for a request built
     * through these setters.
     */
    private int printerType;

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

    public byte[] getPrintData() {
        return printData;
    }

    public Integer getPrintId() { return printId; }

    public int getPrinterType() {
        return printerType;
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

    public void setPrintData(byte[] printData) {
        this.printData = printData;
    }

    public void setPrintId(Integer printId) {
        this.printId = printId;
    }
}
