/*
 * Stand-in for the built-in printer service's manager: binding hands the service to the callback
 * on the main thread, as a bound service connects.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();
    public final f_2 service = new f_2();

    public static d_2 b() {
        return INSTANCE;
    }

    public boolean a(Context context, b_2 callback) throws c_2 {
        if (context == null || callback == null) {
            throw new c_2("parameter must be not null!");
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.a(service));
        return true;
    }
}
