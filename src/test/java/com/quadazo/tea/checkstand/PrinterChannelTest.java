/*
 * Robolectric tests of the printer channel: scanning, connecting, printing, disconnecting and the
 * messages Android sends to Dart, which toDart records as "method json" strings. Fake USB and
 * Bluetooth printers, permission answers, power changes and link drops all come from Devices.
 * Replies stay null until answered, and await waits for asynchronous ones. printerConnType 2
 * selects USB and 3 selects Bluetooth throughout.
 */
package com.quadazo.tea.checkstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.sunmi.peripheral.printer.InnerPrinterManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterChannelTest extends AppTestBase {
    /**
     * This is the payload a scan sends for a paired Bluetooth printer: connected, not a reconnect,
     * and with isBtPaired set.
     */
    private static final String BT_JSON = "{\"identifier\":\"66:55:44:33:22:11\",\"isConnected\":true,\"isReconnected\":false,"
            + "\"printerName\":\"BT-Printer\",\"isBtPaired\":true,\"printerType\":3}";
    /**
     * A reconnect has isReconnected true and no isBtPaired field.
     */
    private static final String RECONNECT_JSON = "{\"identifier\":\"66:55:44:33:22:11\",\"isConnected\":true,\"isReconnected\":true,"
            + "\"printerName\":\"BT-Printer\",\"printerType\":3}";
    /**
     * For the call in usbA, the identifier joins the second number, the serial and the first
     * number given to Devices.usbPrinter with "|": 1155, 8211 and "SA" give "8211|SA|1155".
     */
    private static final String USB_A = "8211|SA|1155";
    private static final String USB_A_JSON = "{\"identifier\":\"8211|SA|1155\",\"isConnected\":false,\"printerName\":\"USB Printer\","
            + "\"usbDevicePath\":\"/dev/bus/usb/001/002\",\"printerType\":2}";

    /**
     * Both helpers build printers that differ only in path, second number and serial; permitted
     * says whether USB permission is already held.
     */
    private UsbDevice usbA(boolean permitted) {
        return Devices.usbPrinter(activity, "/dev/bus/usb/001/002", 1155, 8211, "SA", permitted);
    }

    private UsbDevice usbB(boolean permitted) {
        return Devices.usbPrinter(activity, "/dev/bus/usb/001/003", 1155, 8212, "SB", permitted);
    }

    /**
     * deviceName carries the USB device path; the tests sometimes pass "" so that only the
     * identifier matches.
     */
    private Reply connect(int type, String identifier, String deviceName) {
        return call(PRINTER, "connect", args("printerConnType", type, "identifier", identifier, "deviceName", deviceName));
    }

    /**
     * printId is always 7, which the expected response JSON echoes.
     */
    private Reply print(int type, String identifier, String deviceName, Object data) {
        return call(PRINTER, "print", args("printerConnType", type, "identifier", identifier, "deviceName", deviceName,
                "printId", 7, "printData", data));
    }

    private static String response(String code, String message) {
        return "{\"printId\":7,\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    @Test
    public void scanAnnouncesPairedBluetoothPrintersAndUsbPrintersOnceTheirPermissionChainEnds() throws Exception {
        Devices.btPrinter(BT_MAC, "BT-Printer");
        usbA(true);
        usbB(false);

        // Only the paired Bluetooth printer is announced at once; USB A is not announced yet,
        // although it is permitted.
        assertEquals("success Start scanning", call(PRINTER, "printerScanStart", null).outcome);
        assertEquals(List.of("printerDiscover " + BT_JSON), toDart);

        // A single granted answer ends the permission chain, and then both USB printers are
        // announced: 1 Bluetooth plus 2 USB gives 3 messages.
        assertTrue(Devices.usbGrant(activity, true));
        assertEquals(3, toDart.size());
        assertTrue(toDart.contains("printerDiscover " + USB_A_JSON));
        // Only the identifier prefix of B's payload is checked.
        assertTrue(toDart.stream().anyMatch(sent -> sent.startsWith("printerDiscover {\"identifier\":\"8212|SB|1155\"")));
        assertEquals("success End scanning", call(PRINTER, "printerScanStop", null).outcome);
    }

    @Test
    public void bluetoothPrintersAreKnownByClassOrByName() {
        // All three share the same class value, so only the name decides here: "Kitchen PRINTER"
        // is announced, while "Phone" and the null name are not.
        Devices.btPaired("11:11:11:11:11:11", "Phone", 0x5a020c);
        Devices.btPaired("22:22:22:22:22:22", "Kitchen PRINTER", 0x5a020c);
        Devices.btPaired("33:33:33:33:33:33", null, 0x5a020c);
        call(PRINTER, "printerScanStart", null);
        assertEquals(1, toDart.size());
        assertTrue(toDart.get(0).contains("\"printerName\":\"Kitchen PRINTER\""));
    }

    @Test
    public void bluetoothIsOffAnswersNothingFromTheScan() {
        Devices.btPrinter(BT_MAC, "BT-Printer");
        Devices.btPower(activity, false);
        // The list is cleared because powering off sends messages of its own, as the power test
        // below shows.
        toDart.clear();
        assertEquals("success Start scanning", call(PRINTER, "printerScanStart", null).outcome);
        assertTrue(toDart.isEmpty());
    }

    /** A, B and C are known from a scan; only A is permitted. */
    private void scanThreeUsbPrintersOnePermitted() throws Exception {
        usbA(true);
        usbB(false);
        Devices.usbPrinter(activity, "/dev/bus/usb/001/004", 1155, 8213, "SC", false);
        call(PRINTER, "printerScanStart", null);
        // Pending USB permission requests are refused until usbGrant reports that none was left to
        // answer.
        while (Devices.usbGrant(activity, false)) {
        }
    }

    @Test
    public void usbConnectAsksPermissionAndQueuesTheNextConnects() throws Exception {
        scanThreeUsbPrintersOnePermitted();
        toDart.clear();

        // B is not permitted, so its connect asks for permission and stays unanswered (null).
        Reply first = connect(2, "8212|SB|1155", "/dev/bus/usb/001/003");
        // An identifier and path that match no scanned printer fail with 401 "No related device
        // found".
        Reply unknown = connect(2, "1|2|3", "/dev/none");
        // A already holds permission but is still queued behind B's pending request, so it is also
        // null.
        Reply second = connect(2, USB_A, "/dev/bus/usb/001/002");
        Reply third = connect(2, "8213|SC|1155", "/dev/bus/usb/001/004");
        assertNull(first.outcome);
        assertNull(second.outcome);

        // The one grant answers B, and then the queued A runs. C needs its own request, so it
        // stays null until the second grant.
        assertTrue(Devices.usbGrant(activity, true));
        assertEquals("success Printer connect successfully: 8212|SB|1155", first.outcome);
        assertEquals("error 401 Printer connect failed No related device found", unknown.outcome);
        assertEquals("success Printer connect successfully: " + USB_A, second.outcome);
        // A successful connect also sends deviceUpdateAfterConnected to Dart.
        assertTrue(toDart.get(0).startsWith("deviceUpdateAfterConnected {\"identifier\":\"8212|SB|1155\""));

        assertNull(third.outcome);
        assertTrue(Devices.usbGrant(activity, true));
        assertEquals("success Printer connect successfully: 8213|SC|1155", third.outcome);
    }

    @Test
    public void usbConnectRefusedFailsAndLetsTheQueuedConnectRun() throws Exception {
        usbA(true);
        // Attaching B raises a permission request, which is refused here; the scan below raises
        // another, which is refused as well.
        Devices.usbAttached(activity, usbB(false));
        Devices.usbGrant(activity, false);
        call(PRINTER, "printerScanStart", null);
        Devices.usbGrant(activity, false);

        Reply refused = connect(2, "8212|SB|1155", "/dev/bus/usb/001/003");
        Reply queued = connect(2, USB_A, "/dev/bus/usb/001/002");
        // Refusing the connect's request fails B with "permission denied" and lets the queued A go
        // ahead.
        assertTrue(Devices.usbGrant(activity, false));
        assertEquals("error 401 Printer connect failed USB Printer permission denied", refused.outcome);
        assertEquals("success Printer connect successfully: " + USB_A, queued.outcome);

        // The refusal is not remembered: a later connect to B asks again and succeeds once
        // granted.
        Reply allowed = connect(2, "8212|SB|1155", "/dev/bus/usb/001/003");
        assertTrue(Devices.usbGrant(activity, true));
        assertEquals("success Printer connect successfully: 8212|SB|1155", allowed.outcome);
    }

    @Test
    public void anEarlierConnectsTimeoutLeavesALaterConnectWaitingForPermission() throws Exception {
        scanThreeUsbPrintersOnePermitted();

        connect(2, USB_A, "");
        // The sleeps use real time. B is sent 5 seconds after A, and C 5.5 seconds after B. Per
        // the test's name, A's timeout passes in between, yet the single grant still completes B
        // while C stays waiting for its own permission.
        Thread.sleep(5000);
        Reply waiting = connect(2, "8212|SB|1155", "");
        Thread.sleep(5500);
        Reply later = connect(2, "8213|SC|1155", "");

        assertTrue(Devices.usbGrant(activity, true));
        assertEquals("success Printer connect successfully: 8212|SB|1155", waiting.outcome);
        assertNull(later.outcome);
    }

    @Test
    public void usbConnectWithPermissionHeldAnswersAtOnceAndDisconnectAnswersAlways() {
        Devices.usbAttached(activity, usbA(true));
        // With permission held, the connect answers at once.
        assertEquals("success Printer connect successfully: " + USB_A, connect(2, USB_A, "").outcome);
        // Matching by path alone succeeds and echoes the empty identifier.
        assertEquals("success Printer connect successfully: ", connect(2, "", "/dev/bus/usb/001/002").outcome);
        // An identifier without the "|" separators still connects and is echoed exactly as given.
        assertEquals("success Printer connect successfully: 8211SA1155", connect(2, "8211SA1155", "").outcome);
        assertEquals("error 401 Printer connect failed No related device found", connect(2, "1|2|3", "/dev/none").outcome);

        assertEquals("success Printer disconnect successfully", call(PRINTER, "disconnect", args("printerConnType", 2, "identifier", USB_A)).outcome);
        // Disconnect answers success even with no arguments at all.
        assertEquals("success Printer disconnect successfully", call(PRINTER, "disconnect", null).outcome);
    }

    @Test
    public void bluetoothConnectAndDisconnect() throws Exception {
        call(PRINTER, "printerScanStart", null);
        // Before the printer is paired and scanned, the connect fails, and the MAC is appended to
        // the message.
        assertEquals("error 401 Printer connect failed No related device found: " + BT_MAC, connect(3, BT_MAC, "").outcome);

        Devices.btPrinter(BT_MAC, "BT-Printer");
        call(PRINTER, "printerScanStart", null);
        // A Bluetooth connect answers asynchronously, so the reply is awaited.
        assertEquals("success Printer connect successfully: " + BT_MAC, await(connect(3, BT_MAC, "")));
        // RecordingBluetoothDevice.sockets records each socket created; the first one is open
        // after connect and closed after disconnect.
        assertTrue(Devices.RecordingBluetoothDevice.sockets.keySet().iterator().next().isConnected());

        assertEquals("success Printer disconnect successfully", call(PRINTER, "disconnect", args("printerConnType", 3, "identifier", BT_MAC)).outcome);
        assertFalse(Devices.RecordingBluetoothDevice.sockets.keySet().iterator().next().isConnected());
    }

    @Test
    public void bluetoothConnectWhileBluetoothIsOffFails() {
        Devices.btPrinter(BT_MAC, "BT-Printer");
        call(PRINTER, "printerScanStart", null);
        Devices.btPower(activity, false);
        assertEquals("error 401 Printer connect failed Bluetooth is off, please check", connect(3, BT_MAC, "").outcome);
    }

    @Test
    public void bluetoothSocketThatCannotBeMadeFailsTheConnectWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler collects exceptions thrown on any thread; it is restored in finally so
        // that later tests keep the original one.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            Devices.btPrinter(BT_MAC, "BT-Printer");
            call(PRINTER, "printerScanStart", null);
            // noSocket makes socket creation fail for this MAC. The reply is read without await,
            // so the failure is already answered when call returns.
            Devices.RecordingBluetoothDevice.noSocket.add(BT_MAC);
            assertTrue(connect(3, BT_MAC, "").outcome.startsWith("error 401 Printer connect failed Socket's create() method failed"));
            // The sleep gives any background thread time to throw before the crash list is
            // checked.
            Thread.sleep(200);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void usbPrintSendsTheBytesToTheBulkEndpointAndAnswersWithPrintId() throws Exception {
        Devices.usbAttached(activity, usbA(true));
        toDart.clear();

        // Each number is narrowed to its low byte: 27, 64, 200 and 256 become 1b 40 c8 00.
        Reply reply = print(2, USB_A, "/dev/bus/usb/001/002", List.of(27, 64, 200, 256));
        assertEquals("success " + response("PRINT_SUCCESS", "打印成功"), await(reply));
        // printRes reaches Dart separately from the reply, so the test waits until it arrives.
        await(() -> !toDart.isEmpty());
        assertEquals(List.of("printRes " + response("PRINT_SUCCESS", "打印成功")), toDart);
        assertEquals(List.of("usb 1b 40 c8 00"), Devices.received());

        // The failing flag makes the USB transfer fail, which gives error 403 with "Print failed:
        // -1".
        Devices.RecordingUsbConnection.failing = true;
        assertEquals("error 403 Print failed " + response("PRINTER_PRINT_FAILED", "Print failed: -1"),
                await(print(2, USB_A, "/dev/bus/usb/001/002", List.of(27, 64))));
    }

    @Test
    public void bluetoothPrintConnectsOnDemand() throws Exception {
        Devices.btPrinter(BT_MAC, "BT-Printer");
        call(PRINTER, "printerScanStart", null);

        // A byte array is accepted as printData as it is, and the printer, scanned but not
        // connected, is connected for the print: 72, 105 and 10 arrive as 48 69 0a.
        Reply reply = print(3, BT_MAC, "", new byte[]{72, 105, 10});
        assertEquals("success " + response("PRINT_SUCCESS", "打印成功"), await(reply));
        assertEquals(List.of("bluetooth " + BT_MAC + " 48 69 0a"), Devices.received());
    }

    @Test
    public void builtInPrinterTakesItsIdentifierOnceBound() throws Exception {
        // This MAC was never scanned, yet the bytes land in the built-in printer service.
        Reply reply = print(3, "00:11:22:33:44:55", "", List.of(27, 64, 10));
        assertEquals("success " + response("PRINT_SUCCESS", "打印成功"), await(reply));
        // The service is a singleton that keeps bytes from earlier tests, so only the last entry
        // is checked.
        List<byte[]> received = InnerPrinterManager.getInstance().service.received;
        assertEquals("1b 40 0a", Devices.hex(received.get(received.size() - 1)));
    }

    @Test
    public void printErrors() throws Exception {
        // Without printId the call fails before any printer is looked up.
        assertEquals("error 403 PrintId cannot be empty PrintId cannot be empty",
                call(PRINTER, "print", args("printerConnType", 2, "identifier", USB_A)).outcome);
        // The first three errors come as "Print failed, unknown error" without the JSON; the last
        // three carry PRINTER_PRINT_FAILED JSON.
        assertEquals("error 403 Print failed, unknown error Unsupported printData type", print(2, USB_A, "", "text").outcome);
        assertEquals("error 403 Print failed, unknown error Print data item is not a number", print(2, USB_A, "", List.of(1, "x")).outcome);
        assertEquals("error 403 Print failed " + response("PRINTER_PRINT_FAILED", "Print data cannot be empty"),
                print(2, USB_A, "", List.of()).outcome);
        assertEquals("error 403 Print failed " + response("PRINTER_PRINT_FAILED", "Printer identifier cannot be empty"),
                print(2, "", "", List.of(1)).outcome);
        // With type 3, an empty identifier is reported as an invalid MAC address rather than as an
        // empty identifier.
        assertEquals("error 403 Print failed " + response("PRINTER_PRINT_FAILED", "Invalid printer MAC address: "),
                print(3, "", "", List.of(1)).outcome);
        // Idling delivers posted printRes messages. The first one is for empty data, so the three
        // earlier errors put nothing in toDart.
        ShadowLooper.idleMainLooper();
        assertEquals("printRes " + response("PRINTER_PRINT_FAILED", "Print data cannot be empty"), toDart.get(0));
        assertEquals("notImplemented", call(PRINTER, "printerReset", null).outcome);
    }

    @Test
    public void usbAttachAndDetachBroadcasts() throws Exception {
        Devices.usbAttached(activity, usbA(true));
        // Attaching a permitted printer sends printerDiscover and then printerAttached.
        assertEquals(List.of("printerDiscover " + USB_A_JSON, "printerAttached " + USB_A_JSON), toDart);

        UsbDevice b = usbB(false);
        Devices.usbAttached(activity, b);
        // The unpermitted B sends nothing until its permission is granted; the grant then adds
        // entries at indexes 2 and 3, and index 3 is B's printerAttached.
        assertEquals(2, toDart.size());
        assertTrue(Devices.usbGrant(activity, true));
        assertTrue(toDart.get(3).startsWith("printerAttached {\"identifier\":\"8212|SB|1155\""));

        // Detaching by path sends "disconnected" with A's identifier at index 4.
        Devices.usbDetach(activity, "/dev/bus/usb/001/002");
        assertEquals("disconnected " + USB_A, toDart.get(4));
    }

    @Test
    public void bluetoothDeviceFoundIsAnnouncedUnconnected() {
        BluetoothDevice device = Devices.btPrinter(BT_MAC, "BT-Printer");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // A found device is reported as not connected and without isBtPaired, unlike the payload a
        // scan sends.
        assertEquals(List.of("printerDiscover {\"identifier\":\"66:55:44:33:22:11\",\"isConnected\":false,\"isReconnected\":false,"
                + "\"printerName\":\"BT-Printer\",\"printerType\":3}"), toDart);
    }

    @Test
    public void bluetoothLinkDropReconnects() throws Exception {
        Devices.btPrinter(BT_MAC, "BT-Printer");
        call(PRINTER, "printerScanStart", null);
        await(connect(3, BT_MAC, ""));
        toDart.clear();

        Devices.btDrop(activity, BT_MAC);
        // After the drop, "disconnected" comes first and then the reconnect, which arrives later,
        // hence the wait.
        await(() -> toDart.size() == 2);
        assertEquals(List.of("disconnected " + BT_MAC, "reconnect " + RECONNECT_JSON), toDart);
    }

    @Test
    public void bluetoothPowerOffAndOnReconnectsThePrintersThatWereConnected() throws Exception {
        Devices.btPrinter(BT_MAC, "BT-Printer");
        call(PRINTER, "printerScanStart", null);
        await(connect(3, BT_MAC, ""));
        toDart.clear();

        Devices.btPower(activity, false);
        // Power-off sends bluetoothPower false, then "disconnected" for each printer that was
        // connected.
        assertEquals(List.of("bluetoothPower false", "disconnected " + BT_MAC), toDart);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        toDart.clear();
        Devices.btPower(activity, true);
        // Power-on rediscovers, reports the power, then reconnects the printer.
        await(() -> toDart.size() == 3);
        assertEquals(List.of("printerDiscover " + BT_JSON, "bluetoothPower true",
                "reconnect " + RECONNECT_JSON), toDart);

        // The power-off's 50-second cleanup leaves the reconnected printer known, so it still disconnects.
        Thread.sleep(50_500);
        call(PRINTER, "disconnect", args("printerConnType", 3, "identifier", BT_MAC));
        // Every socket recorded in this test is closed afterwards, including the reconnected one.
        assertTrue(Devices.RecordingBluetoothDevice.sockets.keySet().stream().noneMatch(BluetoothSocket::isConnected));
    }
}
