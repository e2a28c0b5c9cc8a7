/*
 * Stand-in for the built-in printer service's manager: binding hands the service to the callback
 * on the main thread, as a bound service connects.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();
    public final SunmiPrinterService service = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("parameter must be not null!");
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(service));
        return true;
    }
}
