/*
 * Result of a print job: the request's id, a PrinterMessageCode status and a text message, set
 * only through setters.
 */
package com.quadazo.tea.printer.model;

public class PrintResponse {
    private Integer printId;
    private PrinterMessageCode code;
    private String message;

    public void setCode(PrinterMessageCode code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPrintId(Integer printId) {
        this.printId = printId;
    }
}
