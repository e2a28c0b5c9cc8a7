/*
 * Opens a cash drawer by one of two mechanisms, chosen from two read-only system properties: a
 * shell write of 1 to a GPIO control node, or a native JNI call. openCashBox reads both
 * properties, then dispatches to runCommand or openCashBoxNative.
 */
package com.sankuai.mtcashboxsdk;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public class CashBox {

    static
    {
        // A load failure is caught here, so the class still initializes and a later
        // openCashBoxNative call would throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("CashBoxJNI");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public final void runCommand(String[] command)
    {
        Runtime runtime = Runtime.getRuntime();
        try {
            // exec only starts the process and does not wait for it, so success means the shell
            // launched, not that the write happened.
            runtime.exec(command);
            Log.d("CashBox", "cmd("+command+")exect successfully!");
        } catch (IOException e) {
            Log.d("CashBox", "cmd("+command+")exect failed!");
            return;
        }
    }

    public final String getCashBoxApi()
    {
        String value = null;
        try {
            // Reached by reflection; any failure is printed and leaves the result null.
            Class Class_SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = Class_SystemProperties.getMethod("get", String.class);
            Object[] params = new Object[1];
            params[0] = "ro.cashbox.api";
            value = (String)method.invoke(Class_SystemProperties, params);
            // An unset property reads as an empty string; it becomes null so callers need only
            // test for null.
            if(value != null && value.length() == 0)
                value = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public final String getProductModel()
    {
        String value = null;
        try {
            Class Class_SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = Class_SystemProperties.getMethod("get", String.class);
            Object[] params = new Object[1];
            params[0] = "ro.product.model";
            value = (String)method.invoke(Class_SystemProperties, params);
            if(value != null && value.length() == 0)
                value = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void openCashBox()
    {
        String product_model = getProductModel();
        String cash_box_api = getCashBoxApi();
        // With no api property, one specific model gets the sysfs write and any other device the
        // native call; mtsysnode and mtdevnode force one path, and any other value does nothing.
        if(cash_box_api == null)
        {
            if(product_model != null && product_model.equals("MT-A4"))
            {
                runCommand(new String[]{"sh","-c","echo 1 >/sys/class/neostra_gpioctl/dev/gpioctl"});
            }
            else
            {
                openCashBoxNative();
            }
        }
        else if(cash_box_api.equals("mtsysnode"))
        {
            runCommand(new String[]{"sh","-c","echo 1 >/sys/class/neostra_gpioctl/dev/gpioctl"});
        }
        else if(cash_box_api.equals("mtdevnode"))
        {
            openCashBoxNative();
        }
    }

    public static native int openCashBoxNative();
}
