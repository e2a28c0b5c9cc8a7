/*
 * Helpers that classify USB devices as printers, build the "productId|serial|vendorId" key and the
 * DffPrinterInstance sent to Flutter, and find a requested printer in a device map. getPrinterKey
 * and createPrinterInstance build the same string, so identifiers coming back from Flutter match
 * the map keys. findDevice tries four lookups in turn and returns null when all of them miss.
 */
package com.quadazo.tea.printer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.quadazo.tea.printer.model.DffPrinterInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UsbPrinterUtils {
    private final Context myContext;

    public UsbPrinterUtils(Context ctx) {
        myContext = ctx;
    }

    /**
     * A device is a printer only if some interface has the printer class and subclass 1; a device
     * with no interfaces is rejected.
     */
    public boolean isPrinterDevice(UsbDevice device) {
        if (device.getInterfaceCount() == 0) return false;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && iface.getInterfaceSubclass() == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries the exact key, then the device name, then productId and vendorId parsed from the
     * identifier, then a key with its separators removed. For example, identifier "8211ept_sn1155"
     * matches key "8211|ept_sn|1155" only in the last step.
     */
    public UsbDevice findDevice(String identifier, String deviceName, HashMap<String, UsbDevice> usbPrinters) {
        UsbDevice device = null;

        try {
            // An empty identifier skips the key lookup; a null identifier throws here, the catch
            // swallows it, and null is returned.
            if (!identifier.isEmpty()) device = usbPrinters.get(identifier);

            if (device == null) {
                for (Map.Entry<String, UsbDevice> entry : usbPrinters.entrySet()) {
                    UsbDevice usbDevice = entry.getValue();
                    // Objects.equals lets a null deviceName match only a device whose name is also
                    // null.
                    if (Objects.equals(usbDevice.getDeviceName(), deviceName)) {
                        device = usbDevice;
                        break;
                    }
                }
            }

            if (device == null) {
                // Expects "productId|serial|vendorId": "8211|ept_sn|1155" gives productId "8211"
                // and vendorId "1155"; with fewer than three parts nothing matches here.
                String[] idArr = identifier.split("\\|");
                String productId = idArr[0];
                // With no third part, vendorId is null and the equals check below never matches.
                String vendorId = idArr.length > 2 ? idArr[2] : null;

                for (Map.Entry<String, UsbDevice> entry : usbPrinters.entrySet()) {
                    UsbDevice usbDevice = entry.getValue();
                    if (String.valueOf(usbDevice.getProductId()).equals(productId) &&
                            String.valueOf(usbDevice.getVendorId()).equals(vendorId)
                    ) {
                        device = usbDevice;
                        break;
                    }
                }
            }

            if (device == null) {
                for (Map.Entry<String, UsbDevice> entry : usbPrinters.entrySet()) {
                    UsbDevice usbDevice = entry.getValue();
                    String key = entry.getKey();

                    if (String.join("", key.split("\\|")).equals(identifier)) {
                        device = usbDevice;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // A malformed identifier leaves the device unresolved
        }

        return device;
    }

    public DffPrinterInstance createPrinterInstance(UsbDevice device) {
        int vendorID = device.getVendorId();
        // The device ID is only logged and is not put into the instance.
        Integer deviceID = device.getDeviceId();
        String deviceName = device.getDeviceName();
        String productName = device.getProductName();
        Integer productId = device.getProductId();
        String serialNumber = getSerialOrDefault(device);
        // Same format as getPrinterKey, so the identifier Flutter receives can be used directly as
        // a map key.
        String id = productId + "|" + serialNumber + "|" + vendorID;
        Log.d("DEVICE NAME:", deviceName);
        Log.d("DEVICE ID:", String.valueOf(deviceID));
        Log.d("ID:", id);

        DffPrinterInstance printer = new DffPrinterInstance();
        // Every instance is marked as type 2 and not connected, whatever its permission state.
        printer.setPrinterType(2);
        printer.setIdentifier(id);
        printer.setPrinterName(productName);
        printer.setUsbDevicePath(deviceName);
        printer.setConnected(false);

        return printer;
    }

    public String getPrinterKey(UsbDevice device) {
        String serialNumber = getSerialOrDefault(device);
        return device.getProductId() + "|" + serialNumber + "|" + device.getVendorId();
    }

    /**
     * Returns "ept_sn" when getSerialNumber gives null or throws; Android can throw when the app
     * lacks permission for the device. A device's key can therefore change once permission is
     * granted.
     */
    public String getSerialOrDefault(UsbDevice device) {
        String deviceSerial = "ept_sn";
        try {
            deviceSerial = device.getSerialNumber();
        } catch (Exception e) {
            Log.d("ERROR", e.toString());
        }
        return (deviceSerial == null) ? "ept_sn" : deviceSerial;
    }
}
