/*
 * Stand-in for the built-in printer service: the result callback of a job.
 */
package com.sunmi.peripheral.printer;

public interface InnerResultCallback {
    void onRunResult(boolean isSuccess);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);

    void onReturnString(String result);
}
