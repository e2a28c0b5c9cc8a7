/*
 * Status codes for printer operations, each paired with an integer: 2xx values for success, 4xx
 * for failures, 500 for unsupported.
 */
package com.quadazo.tea.printer.model;

public enum PrinterMessageCode {
    PRINT_SUCCESS(200),
    PRINTER_CONNECTED(201),
    PRINTER_DISCONNECTED(202),

    PRINTER_CONNECT_FAILED(401),
    PRINTER_DISCONNECT_FAILED(402),
    PRINTER_PRINT_FAILED(403),
    PRINTER_CONN_TYPE_ERROR(405),

    PRINTER_UN_SUPPORT(500);

    private int value;

    PrinterMessageCode(int value){
        this.value = value;
    }

    /**
     * Builds a new array in declaration order on each call, so a caller may modify it without
     * affecting others.
     */
    public static PrinterMessageCode[] all(){
        return new PrinterMessageCode[]{PRINT_SUCCESS,PRINTER_CONNECTED,PRINTER_DISCONNECTED,
            PRINTER_CONNECT_FAILED, PRINTER_DISCONNECT_FAILED,PRINTER_PRINT_FAILED,
            PRINTER_CONN_TYPE_ERROR,
            PRINTER_UN_SUPPORT
        };
    }

    public int getValue(){
        return value;
    }
}
