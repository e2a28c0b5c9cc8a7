/*
 * Links Android USB printers to a Flutter MethodChannel. It finds printer-class devices, asks for
 * USB permission one device at a time, tracks which devices are usable and sends print bytes over
 * a bulk OUT endpoint. Found devices sit in usbPrintersForFlutter, and devices with permission sit
 * in connectedPrinters, both keyed by "productId|serial|vendorId". The broadcast receiver updates
 * these maps on permission answers, attaches and detaches. Connects run one at a time through
 * isOnConnecting and a FIFO queue, and scan-time permission requests run one at a time through
 * isOnPermReq; both queues move on when a permission broadcast arrives.
 */
package com.quadazo.tea.printer;

import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.quadazo.tea.printer.model.DffPrinterInstance;
import com.quadazo.tea.printer.model.DffPrinterMCMethod;
import com.quadazo.tea.printer.model.PrintRequest;
import com.quadazo.tea.printer.model.PrinterCallback;
import com.quadazo.tea.printer.model.UsbPrinterWaitToConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UsbPrinterManager {
    /**
     * The PendingIntent in sendPermissionIntent uses this action, so the receiver only gets
     * permission answers if it is registered for this exact string.
     */
    public static final String ACTION_USB_PERMISSION = "com.quadazo.tea.ACTION_USB_PERMISSION";

    private final Context myContext;
    private final UsbManager usbManager;
    /**
     * Found printers keyed by getPrinterKey; connectPrinter resolves devices only from here, and
     * each scan clears it.
     */
    private final HashMap<String, UsbDevice> usbPrintersForFlutter = new HashMap<>();
    /**
     * Printers known to have permission, the only map print looks in; removing an entry closes
     * nothing.
     */
    private final HashMap<String, UsbDevice> connectedPrinters = new HashMap<>();
    private final Gson gson = new Gson();
    private final MethodChannel mChannel;
    /**
     * Callback of the connect in progress; while it is non-null, the next permission broadcast
     * completes that connect.
     */
    private PrinterCallback connectCallback;
    private final UsbPrinterUtils printerUtils;
    /**
     * Devices still to be asked for permission during a scan, taken from the front one per
     * broadcast.
     */
    private final List<UsbDevice> waitToReqPermDevices = new ArrayList<>();
    /**
     * True while a scan's permission request waits for its broadcast, which blocks
     * requestNextPermission.
     */
    private boolean isOnPermReq = false;
    /**
     * Set once the scan queue is empty, so further requestNextPermission calls do nothing until
     * scanPrinters resets it.
     */
    private boolean allGetPerm = false;
    /**
     * Connects that arrived while another was running; they are started in arrival order.
     */
    private final List<UsbPrinterWaitToConnect> waitToConnectPrinters = new ArrayList<>();
    private boolean isOnConnecting = false;
    /**
     * Timer of the latest connect; it clears isOnConnecting after 10 seconds if no broadcast does.
     */
    private Timer connectingTimer;
    /**
     * Devices attached without permission, keyed by device name; the receiver uses membership here
     * to treat a permission answer as an attach and not as a connect.
     */
    private final HashMap<String, UsbDevice> usbDeviceFromAttach = new HashMap<>();

    public UsbPrinterManager(Context ctx, MethodChannel c) {
        myContext = ctx;
        mChannel = c;
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        printerUtils = new UsbPrinterUtils(ctx);
    }

    /**
     * Handles the permission answer, detach and attach broadcasts; it only sees those actions it
     * is registered for.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // Locks the receiver object, not the manager, so it only excludes other
                    // onReceive calls and not connectPrinter or the timer thread.
                    synchronized (this) {
                        UsbDevice usbDevice;
                        // API 33 added the typed getParcelableExtra; older releases need the
                        // untyped form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                        } else {
                            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        }
                        // A denied result fails a pending connect and forgets a denied attach, and
                        // the flags further down are still reset so queued work moves on.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                String oldDeviceName = usbDevice.getDeviceName();
                                boolean isAttached = false;
                                // Key lookup by device name; a hit means this answer belongs to an
                                // attach.
                                for (Map.Entry<String, UsbDevice> item : usbDeviceFromAttach.entrySet()) {
                                    if (item.getKey().equals(oldDeviceName)) {
                                        isAttached = true;
                                        break;
                                    }
                                }
                                // An attached device becomes findable and is announced twice,
                                // first as discovered, then as attached. It is not put in
                                // connectedPrinters, so a later print goes through connectPrinter,
                                // which sees the permission and adds it there.
                                if (isAttached) {
                                    usbDeviceFromAttach.remove(oldDeviceName);
                                    usbPrintersForFlutter.put(printerUtils.getPrinterKey(usbDevice), usbDevice);
                                    DffPrinterInstance printerInfo = printerUtils.createPrinterInstance(usbDevice);
                                    mChannel.invokeMethod(DffPrinterMCMethod.printerDiscover, gson.toJson(printerInfo));
                                    mChannel.invokeMethod(DffPrinterMCMethod.printerAttached, gson.toJson(printerInfo));
                                } else {
                                    // Answer for a connect or for a scan request; in both cases
                                    // the device counts as connected, even with no callback.
                                    String printerKey = printerUtils.getPrinterKey(usbDevice);
                                    connectedPrinters.put(printerKey, usbDevice);
                                    if (connectCallback != null) {
                                        connectCallback.onSuccess(printerKey);
                                    }

                                    // The key is computed again after permission because
                                    // getSerialOrDefault may have given "ept_sn" before; e.g.
                                    // "8211|ept_sn|1155" may become "8211|<serial>|1155". The old
                                    // entry is found by device name and moved to the new key.
                                    String oldKey = "";
                                    for (Map.Entry<String, UsbDevice> item : usbPrintersForFlutter.entrySet()) {
                                        if (item.getValue().getDeviceName().equals(oldDeviceName)) {
                                            oldKey = item.getKey();
                                            break;
                                        }
                                    }

                                    if (!oldKey.isEmpty()) {
                                        // 在 usbPrintersForFlutter 中找到了相同deviceName的对象
                                        usbPrintersForFlutter.remove(oldKey);
                                        usbPrintersForFlutter.put(printerKey, usbDevice);
                                        DffPrinterInstance printerInfo = printerUtils.createPrinterInstance(usbDevice);
                                        // During a scan no update is sent; the scan finishes by
                                        // announcing every connected printer through
                                        // requestNextPermission.
                                        if (!isOnPermReq) {
                                            mChannel.invokeMethod(DffPrinterMCMethod.deviceUpdateAfterConnected, gson.toJson(printerInfo));
                                        }
                                    }
                                }
                            } else {
                                // Granted but without a device: only a pending connect is failed,
                                // and nothing is stored.
                                if (connectCallback != null) {
                                    connectCallback.onFailure("USB Printer connect failed");
                                }
                            }
                        } else {
                            // Denied: the attach record is dropped, so a later answer for the same
                            // device name is treated as a connect or scan.
                            if (usbDevice != null) usbDeviceFromAttach.remove(usbDevice.getDeviceName());
                            if (connectCallback != null) connectCallback.onFailure("USB Printer permission denied");
                        }

                        // One broadcast can end both a pending connect and a pending scan request,
                        // because both checks run on each answer.
                        if (connectCallback != null) {
                            // 处理连接回调
                            connectCallback = null;
                            isOnConnecting = false;
                            connectNextWaiting();
                        }

                        if (isOnPermReq) {
                            // 处理权限回调后续
                            isOnPermReq = false;
                            requestNextPermission();
                        }

                        Log.d("PERMISSION", "END");
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // The device comes from the same extra as for permission answers.
                    UsbDevice usbDevice;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    Log.d("USB_BROADCAST", UsbManager.ACTION_USB_DEVICE_DETACHED);
                    if (usbDevice != null) {
                        if (printerUtils.isPrinterDevice(usbDevice)) {
                            String deviceName = usbDevice.getDeviceName();
                            // Matched by device name, since the stored key can differ from the key
                            // computed now.
                            String oldKey = "";
                            for (Map.Entry<String, UsbDevice> item : usbPrintersForFlutter.entrySet()) {
                                if (item.getValue().getDeviceName().equals(deviceName)) {
                                    oldKey = item.getKey();
                                    break;
                                }
                            }

                            // Devices that were never listed send no event; a listed one is
                            // dropped from both maps and reported by its key.
                            if (!oldKey.isEmpty()) {
                                connectedPrinters.remove(oldKey);
                                usbPrintersForFlutter.remove(oldKey);
                                mChannel.invokeMethod(DffPrinterMCMethod.disconnected, oldKey);
                            }
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    Log.d("USB_BROADCAST", UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    UsbDevice newUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (printerUtils.isPrinterDevice(newUsbDevice)) {
                        // With permission the device is announced at once; the identifier follows
                        // the same format as getPrinterKey, so it matches keys stored elsewhere.
                        if (usbManager.hasPermission(newUsbDevice)) {
                            DffPrinterInstance printerInfo = printerUtils.createPrinterInstance(newUsbDevice);
                            usbPrintersForFlutter.put(printerInfo.getIdentifier(), newUsbDevice);
                            mChannel.invokeMethod(DffPrinterMCMethod.printerDiscover, gson.toJson(printerInfo));
                            mChannel.invokeMethod(DffPrinterMCMethod.printerAttached, gson.toJson(printerInfo));
                        } else {
                            // Kept by device name so the permission answer can tell this request
                            // apart from connect and scan requests.
                            usbDeviceFromAttach.put(newUsbDevice.getDeviceName(), newUsbDevice);
                            sendPermissionIntent(newUsbDevice);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Connect USB Printer
     */
    public void connectPrinter(String id, String deviceName, PrinterCallback callback) {
        // Only one connect runs at a time; later ones are queued with their callbacks and started
        // by connectNextWaiting.
        if (isOnConnecting) {
            UsbPrinterWaitToConnect c = new UsbPrinterWaitToConnect();
            c.setIdentifier(id);
            c.setDeviceName(deviceName);
            c.setCallback(callback);
            waitToConnectPrinters.add(c);
            return;
        }

        isOnConnecting = true;
        // Starts the 10-second timer that clears isOnConnecting if no permission broadcast
        // arrives.
        resetConnectingFlag();

        // Looks in the found printers, so a device must have come from a scan or an attach first.
        UsbDevice device = printerUtils.findDevice(id, deviceName, usbPrintersForFlutter);

        // An unknown device fails at once, and the queue moves on before returning.
        if (device == null) {
            callback.onFailure("No related device found");
            isOnConnecting = false;
            connectNextWaiting();
            return;
        }

        // Stored so the permission broadcast can complete this connect.
        connectCallback = callback;

        // With permission the connect succeeds at once without a broadcast.
        if (usbManager.hasPermission(device)) {
            String printerKey = printerUtils.getPrinterKey(device);
            connectedPrinters.put(printerKey, device);
            connectCallback.onSuccess(printerUtils.getPrinterKey(device));
            isOnConnecting = false;
            // Cleared before connectNextWaiting, which may install the next connect's callback.
            connectCallback = null;
            connectNextWaiting();
            return;
        } else sendPermissionIntent(device);
    }

    /**
     * Scan, attach and connect all request permission through here, so the receiver tells them
     * apart only by usbDeviceFromAttach, connectCallback and isOnPermReq.
     */
    public final void sendPermissionIntent(UsbDevice device) {
        // Request code 0 and a fixed action make every request reuse one PendingIntent. It is mutable
        // so the system can fill in the device and the answer, and a mutable PendingIntent needs an
        // explicit package from Android 14.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(myContext, 0, new Intent(UsbPrinterManager.ACTION_USB_PERMISSION).setPackage(myContext.getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        usbManager.requestPermission(device, permissionIntent);
    }

    public void disconnect(String id) {
        // Only forgets the device; the next print to it goes through connectPrinter again.
        connectedPrinters.remove(id);
    }

    public final void resetConnectingFlag() {
        // The timer only clears the flag; queued connects start on the next connectNextWaiting
        // call. A new connect cancels the previous connect's timer.
        if (connectingTimer != null) connectingTimer.cancel();
        Timer timer = new Timer();
        connectingTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread; the queue is not started here.
                isOnConnecting = false;
                // Ends this timer's thread after its one run.
                timer.cancel();
            }
        }, 10000);
    }

    public void print(PrintRequest printParams) {
        String identifier = printParams.getIdentifier();
        PrinterCallback callback = printParams.getCallback();

        // Rejected before any lookup or connect, with the reason given to the caller's callback.
        if (identifier == null || identifier.isEmpty()) {
            callback.onFailure("Printer identifier cannot be empty");
            return;
        }

        if (printParams.getPrintData().length <= 0) {
            callback.onFailure("Print data cannot be empty");
            return;
        }

        final String deviceName = printParams.getDeviceName();

        // Only connected printers are used here; otherwise a connect runs first and printing
        // continues in its success callback.
        UsbDevice device = printerUtils.findDevice(identifier, deviceName, connectedPrinters);

        if (device == null) {
            connectPrinter(identifier, deviceName, new PrinterCallback() {
                @Override
                public void onSuccess(String deviceCode) {
                    // onSuccess only gives a key, so the device is looked up again in
                    // connectedPrinters, which the connect has just filled.
                    UsbDevice device = printerUtils.findDevice(identifier, deviceName, connectedPrinters);

                    if (device == null) {
                        callback.onFailure("No corresponding printer found: " + identifier + ":" + deviceName);
                        return;
                    }

                    printData(device, printParams);
                }

                @Override
                public void onFailure(String reason) {
                    callback.onFailure(reason);
                }
            });
        } else {
            printData(device, printParams);
        }
    }

    public void scanPrinters() {
        // Clear the list before scanning
        usbPrintersForFlutter.clear();
        waitToReqPermDevices.clear();
        // Each printer is listed and queued for permission, including printers that already have
        // it.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (printerUtils.isPrinterDevice(device)) {
                String id = printerUtils.getPrinterKey(device);
                usbPrintersForFlutter.put(id, device);
                waitToReqPermDevices.add(device);
            }
        }

        // With no printers, no permission chain starts and no discovery event is sent.
        if (!usbPrintersForFlutter.isEmpty()) {
            // Both flags are reset so the new chain starts even if an earlier scan had not
            // finished.
            allGetPerm = false;
            isOnPermReq = false;
            requestNextPermission();
        }
    }

    public final void printData(UsbDevice usbDevice, PrintRequest printParams) {
        String identifier = printParams.getIdentifier();
        PrinterCallback callback = printParams.getCallback();
        String deviceName = printParams.getDeviceName();
        byte[] data = printParams.getPrintData();
        UsbInterface mInterface = null;
        int interfaceCount = usbDevice.getInterfaceCount();

        // Stops at the first printer-class interface; otherwise the last interface is kept
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = usbDevice.getInterface(i);
            mInterface = anInterface;
            if (anInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                break;
            }
        }

        // openDevice gives null when the device cannot be opened; the caller then gets a failure
        // and a Toast.
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            Toast.makeText(myContext, "connect failed:" + identifier, Toast.LENGTH_LONG).show();
            callback.onFailure("Printer data transmission channel open failed: " + identifier + ":" + deviceName);
            return;
        }

        UsbEndpoint ep = null;
        if (mInterface != null) {
            // Force set to true lets the claim detach a kernel driver bound to the interface.
            connection.claimInterface(mInterface, true);
            int endpointCount = mInterface.getEndpointCount();
            // The loop does not break, so the last bulk OUT endpoint of the interface wins.
            for (int i = 0; i < endpointCount; i++) {
                UsbEndpoint endpoint = mInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        ep = endpoint;
                    }
                }
            }
        }

        final UsbEndpoint endPoint = ep;
        final UsbInterface iface = mInterface;
        if (iface != null && endPoint != null) {
            // The callback runs on this worker thread, not on the caller's thread.
            new Thread(() -> {
                try {
                    // Timeout 0 waits without limit, hence the worker thread; status is the byte
                    // count, or negative when the transfer failed.
                    int status = connection.bulkTransfer(endPoint, data, data.length, 0);
                    // Release and close happen before the callback, so the device is free again
                    // when the caller learns the result.
                    connection.releaseInterface(iface);
                    connection.close();
                    if (status < 0) callback.onFailure("Print failed: " + status);
                    else callback.onSuccess("Print successfully: " + status);
                } catch (Exception e) {
                    // On an exception the connection is closed without releasing the interface.
                    connection.close();
                    Log.d("PRINT_ERROR", String.valueOf(e));
                    callback.onFailure("Print failed: " + e);
                }
            }).start();
        } else {
            String reason = "Printer connect failed[" + identifier + "]";
            // The reason says whether the interface or the endpoint was missing; the connection
            // opened above is closed first.
            reason += iface == null ? ": No suitable printer interface found" : ": No suitable data transmission node found";
            connection.close();
            callback.onFailure(reason);
        }

        // This log runs on every call, before the worker thread finishes.
        Log.d("USBBBBBBBB", "没找到打印机3");
    }

    /**
     * Starts at most one queued connect; a connect that finishes at once calls back here, so a run
     * of such connects empties the queue through recursion.
     */
    public final void connectNextWaiting() {
        if (isOnConnecting || waitToConnectPrinters.isEmpty()) return;
        UsbPrinterWaitToConnect c = waitToConnectPrinters.remove(0);
        connectPrinter(c.getIdentifier(), c.getDeviceName(), c.getCallback());
    }

    public final void requestNextPermission() {
        // Nothing happens while a request is pending or once the current scan is finished.
        if (allGetPerm || isOnPermReq) return;

        // An empty queue ends the scan: each connected printer is announced as discovered, and
        // printers without permission are not announced.
        if (waitToReqPermDevices.isEmpty()) {
            allGetPerm = true;
            for (UsbDevice device : connectedPrinters.values()) {
                DffPrinterInstance printer = printerUtils.createPrinterInstance(device);
                mChannel.invokeMethod(DffPrinterMCMethod.printerDiscover, gson.toJson(printer));
            }
        } else {
            isOnPermReq = true;

            UsbDevice newUsbDevice = waitToReqPermDevices.remove(0);
            // Devices that already have permission skip the broadcast; the recursion goes one
            // level deeper for each such device in a row.
            if (usbManager.hasPermission(newUsbDevice)) {
                isOnPermReq = false;
                connectedPrinters.put(printerUtils.getPrinterKey(newUsbDevice), newUsbDevice);
                requestNextPermission();
                return;
            }
            // The receiver's permission branch clears isOnPermReq and calls back here to take the
            // next device.
            sendPermissionIntent(newUsbDevice);
        }
    }
}
