/*
 * Stand-in for the built-in printer service: g sends raw ESC/POS bytes to the printer. It keeps
 * and logs what it received and reports the run result.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    public final List<byte[]> received = new ArrayList<>();

    public void g(byte[] data, e_2 callback) throws RemoteException {
        if (data == null) {
            throw new RemoteException("no data");
        }
        received.add(data.clone());
        Log.i("InnerPrinter", "received " + data.length + " bytes");
        callback.e(true);
    }
}
