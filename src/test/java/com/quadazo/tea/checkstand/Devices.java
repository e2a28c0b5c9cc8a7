/*
 * Test double for the hardware around the app, shared by AppTestBase and Console. Three
 * Robolectric shadows record USB permission requests, USB bulk transfers and Bluetooth socket
 * creation in static collections. The static helpers add or remove Bluetooth devices, USB printers
 * and a presentation display, sending the broadcasts the app would get. State lives in static
 * fields across tests, so reset must run before each start, and received reads the recordings
 * through cursors so each call reports only new bytes.
 */
package com.quadazo.tea.checkstand;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.Display;

import com.sunmi.peripheral.printer.InnerPrinterManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the devices around the app: Bluetooth and USB printers, the second display, and what printers receive. */
public final class Devices {
    /** Records the USB permission requests that the app makes, with the PendingIntent to answer. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Oldest first; cleared by reset and consumed by usbGrant.
         */
        public static final List<Map.Entry<UsbDevice, PendingIntent>> permissionRequests = new CopyOnWriteArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // Only records: no answer is sent, so the request stays pending until usbGrant answers
            // it.
            permissionRequests.add(Map.entry(device, pendingIntent));
        }
    }

    /** Records what the app sends to USB bulk endpoints; a failing printer refuses every transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        public static final List<byte[]> sent = new CopyOnWriteArrayList<>();
        /**
         * Set true to make every transfer fail; reset sets it back.
         */
        public static volatile boolean failing;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // A negative result reports the transfer as failed, and nothing is recorded.
            if (failing) {
                return -1;
            }
            // Copies only the first length bytes, since the caller's buffer may be longer or
            // reused.
            sent.add(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    /** Records the Bluetooth sockets that the app creates, with their device's address; devices in noSocket refuse. */
    @Implements(BluetoothDevice.class)
    public static class RecordingBluetoothDevice extends ShadowBluetoothDevice {
        /**
         * Socket to device address; received drains each socket's output.
         */
        public static final Map<BluetoothSocket, String> sockets = new ConcurrentHashMap<>();
        /**
         * Addresses whose socket creation throws, to play a printer that cannot be reached.
         */
        public static final Set<String> noSocket = ConcurrentHashMap.newKeySet();
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (noSocket.contains(device.getAddress())) {
                throw new IOException("read failed, socket might closed");
            }
            // A new socket for each call, as a device gives (Robolectric's shadow shares one).
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            sockets.put(socket, device.getAddress());
            return socket;
        }
    }

    /**
     * Every paired device, handed whole to the adapter each time so earlier pairings stay bonded;
     * BluetoothDevice equality is by address, so pairing a MAC again adds no duplicate.
     */
    private static final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    /**
     * Cursors into the cumulative USB and built-in recordings: entries before them were already
     * reported.
     */
    private static int usbPrinted;
    private static int builtInPrinted;

    private Devices() {
    }

    /** Bluetooth on, nothing attached and nothing recorded yet. */
    public static void reset() {
        // The sent list is static and never cleared, so the cursor moves to its end instead and
        // earlier transfers are skipped.
        usbPrinted = RecordingUsbConnection.sent.size();
        RecordingBluetoothDevice.sockets.clear();
        RecordingBluetoothDevice.noSocket.clear();
        RecordingUsbConnection.failing = false;
        bonded.clear();
        // The same for the built-in printer service's received list.
        builtInPrinted = InnerPrinterManager.getInstance().service.received.size();
        RecordingUsbManager.permissionRequests.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static BluetoothDevice btPrinter(String mac, String name) {
        return btPaired(mac, name, 0x040680);
    }

    /**
     * Sets name, class and bond state on the device for mac, then gives the adapter the whole
     * bonded set.
     */
    public static BluetoothDevice btPaired(String mac, String name, int bluetoothClass) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    public static void btPower(Context context, boolean on) {
        // The adapter's state changes before the broadcast, so receivers that query the adapter
        // see the new state; idling runs them before return.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
    }

    public static void btDrop(Context context, String mac) {
        // Sends ACL_DISCONNECTED for the device at mac without changing its bond, so it stays
        // paired.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        ShadowLooper.idleMainLooper();
    }

    /** A USB printer is plugged in: interface class 7, subclass 1, with one bulk OUT endpoint. */
    public static UsbDevice usbPrinter(Context context, String deviceName, int vendorId, int productId, String serial, boolean permitted) {
        // Interface id 0 and alternate setting 0; the numbers after the name are class, subclass
        // and protocol.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Arguments are endpoint address, attributes, maximum packet size and interval.
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        // The serial is both the builder's serial and what the serial reader returns to any
        // package.
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "POS", "USB Printer", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    public String getSerial(String packageName) {
                        return serial;
                    }

                    public IBinder asBinder() {
                        return null;
                    }
                });
        // Registers the device with the UsbManager shadow; permitted says whether the app already
        // holds permission. No broadcast is sent here: usbAttached does that.
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void usbAttached(Context context, UsbDevice device) {
        // Only announces the device; it must already be registered, as usbPrinter does.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    public static void usbDetach(Context context, String deviceName) {
        // Looks the device up by name and removes it before the broadcast, so receivers that query
        // the device list no longer find it.
        UsbDevice device = usbManager(context).getDeviceList().get(deviceName);
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user answers the oldest pending USB permission dialog, and the system fills the device and
     * the answer into the app's PendingIntent; returns false when none is pending.
     */
    public static boolean usbGrant(Context context, boolean granted) throws PendingIntent.CanceledException {
        if (RecordingUsbManager.permissionRequests.isEmpty()) {
            return false;
        }
        // Answered in request order.
        Map.Entry<UsbDevice, PendingIntent> request = RecordingUsbManager.permissionRequests.remove(0);
        if (granted) {
            // Permission is granted only for yes, before the intent is sent, so the app's receiver
            // can already see it.
            usbManager(context).grantPermission(request.getKey());
        }
        // Fills the device and answer into the app's intent as the system would; send throws
        // CanceledException if that PendingIntent was canceled.
        request.getValue().send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, request.getKey())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** A second, presentation display appears; returns its id. */
    public static int display(Context context) {
        // The qualifiers give a 640 by 480 dp external display.
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL);
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        // The flag is set after the display was added, so a change is reported to let listeners
        // see it as a presentation display.
        ShadowDisplayManager.changeDisplay(id, "w640dp-h480dp");
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** What the printers received since the last call, one entry per printer that received bytes. */
    public static List<String> received() throws IOException {
        List<String> out = new ArrayList<>();
        // Reading a socket's output sink consumes it, so each call reports only bytes written
        // since the last.
        for (Map.Entry<BluetoothSocket, String> socket : RecordingBluetoothDevice.sockets.entrySet()) {
            add(out, "bluetooth " + socket.getValue(), shadowOf(socket.getKey()).getOutputStreamSink());
        }
        // Each USB transfer is its own entry; the cursor moves past it.
        while (usbPrinted < RecordingUsbConnection.sent.size()) {
            out.add("usb " + hex(RecordingUsbConnection.sent.get(usbPrinted++)));
        }
        List<byte[]> builtIn = InnerPrinterManager.getInstance().service.received;
        while (builtInPrinted < builtIn.size()) {
            out.add("built-in " + hex(builtIn.get(builtInPrinted++)));
        }
        return out;
    }

    private static void add(List<String> out, String printer, InputStream in) throws IOException {
        // Reads what is available now in one read; copyOf trims to the count actually read.
        int available = in.available();
        if (available > 0) {
            byte[] bytes = new byte[available];
            int read = in.read(bytes);
            out.add(printer + " " + hex(Arrays.copyOf(bytes, read)));
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case hex digits per byte, space separated, with negative bytes shown
            // unsigned: {27, -1} gives 1b ff.
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
