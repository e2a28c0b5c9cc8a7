/*
 * Stand-in for the built-in printer service: sendRAWData sends raw ESC/POS bytes to the printer.
 * It keeps and logs what it received and reports the run result.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SunmiPrinterService {
    public final List<byte[]> received = new ArrayList<>();

    public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        if (data == null) {
            throw new RemoteException("no data");
        }
        received.add(data.clone());
        Log.i("InnerPrinter", "received " + data.length + " bytes");
        callback.onRunResult(true);
    }
}
