/*
 * Helps the Bluetooth printer manager by deciding whether a device is a printer (by class, then by
 * name), building the DffPrinterInstance sent to Flutter, and running a one-shot delayed callback.
 */
package com.quadazo.tea.printer;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.quadazo.tea.printer.model.DffPrinterInstance;
import com.quadazo.tea.printer.model.PrinterCallback;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// 获取蓝牙打印机信息
public class BluetoothPrinterUtils {
    /**
     * Imaging major class with the printer bit set (Bluetooth assigned numbers); Android's
     * BluetoothClass.Device has no constant for it.
     */
    public static final int IMAGING_PRINTER = 0x0680;
    private final Context myContext;

    public BluetoothPrinterUtils(Context context) {
        myContext = context;
    }

    /**
     * A device passes on its class alone; otherwise its name must contain "printer" in any case.
     * For example, a device named "POS-Printer-58" with an unrelated class still passes.
     */
    public boolean isPrinterDevice(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
        int deviceClass = bluetoothClass.getDeviceClass();
        if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING &&
                deviceClass == IMAGING_PRINTER) {
            return true;
        } else {
            // Locale.ROOT keeps the lowercasing independent of the device language. A device
            // without a name is no printer.
            String name = device.getName();
            return name != null && name.toLowerCase(Locale.ROOT).contains("printer");
        }
    }

    /**
     * Each call starts its own Timer thread, which is cancelled after its single run so it does
     * not stay alive. The callback only ever gets onSuccess with an empty string, after timeout
     * milliseconds.
     */
    public void scheduleTimeout(long timeout, PrinterCallback callback) {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                callback.onSuccess("");
                timer.cancel();
            }
        };
        timer.schedule(timerTask, timeout);

    }

    /**
     * printerType is fixed at 3 for every instance built here. reconnected starts false, and the
     * reconnect callback sets it afterwards.
     */
    public DffPrinterInstance createPrinterInstance(BluetoothDevice device, Boolean isConnected) {
        String printerName = device.getName();
        String macAddress = getDeviceAddress(device);
        DffPrinterInstance printer = new DffPrinterInstance();
        printer.setPrinterType(3);
        printer.setIdentifier(macAddress);
        printer.setPrinterName(printerName);
        printer.setReconnected(false);
        printer.setConnected(isConnected);
        return printer;
    }

    public String getDeviceAddress(BluetoothDevice device) {
        return device.getAddress();
    }
}
