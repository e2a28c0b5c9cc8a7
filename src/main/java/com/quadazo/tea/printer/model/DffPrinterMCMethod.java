/*
 * Holds string constants, each equal to its own field name, that label printer commands and
 * events: Bluetooth power, connect, reconnect, disconnect, printing, cash drawer, scanning and
 * discovery.
 */
package com.quadazo.tea.printer.model;

public class DffPrinterMCMethod {
    /**
     * Each value is a plain string, so changing one changes every key built from that constant.
     */
    public static String bluetoothPower = "bluetoothPower";

    public static String reconnect = "reconnect";

    public static String connect = "connect";

    public static String disconnect = "disconnect";

    public static String print = "print";

    public static String cashDrawerOpen = "cashDrawerOpen";

    public static String printerScanStart = "printerScanStart";
    public static String printerScanStop = "printerScanStop";
    public static String printerDiscover = "printerDiscover";

    public static String printerAttached = "printerAttached";
    public static String deviceUpdateAfterConnected = "deviceUpdateAfterConnected";

    public static String printRes = "printRes";

    public static String disconnected = "disconnected";

}
