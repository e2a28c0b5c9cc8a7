/*
 * Reports an operation's outcome as a success or failure message string.
 */
package com.quadazo.tea.printer.model;

public interface PrinterCallback {
    void onSuccess(String message);
    void onFailure(String message);

}
