/*
 * Robolectric tests that drive MainActivity through the channel calls of the inherited call helper
 * and check what Android can see afterwards: the window title and task label, the permission
 * request, receiver registration, window flags, the file written for the cash drawer and the
 * network answer. Each test uses the activity and controller that the base class has already set
 * up. Outcomes compare as strings such as "success X", "error code message" or "notImplemented".
 */
package com.quadazo.tea.checkstand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsWithTitleAndAnswersPrinterScanStop() {
        // The title is checked as it stands right after setup, with no looper idling.
        assertEquals("Checkstand", activity.getTitle().toString());
        assertEquals("success End scanning", call(PRINTER, "printerScanStop", null).outcome);
    }

    @Test
    public void taskLabelIsTheAppName() {
        // Idling the main looper first lets any work posted during setup run before the task
        // description is read.
        ShadowLooper.idleMainLooper();
        // The label is read from the activity's private mTaskDescription field by reflection.
        ActivityManager.TaskDescription description = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("Checkstand", description.getLabel());
    }

    @Test
    public void asksForBluetoothPermissionsOnlyWhileConnectIsMissing() {
        // The activity from the base setup asked for nothing, so holding BLUETOOTH_CONNECT is
        // enough to skip the request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Only CONNECT is denied, yet the new activity asks for all three permissions in one
        // request with code 1001.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(second.get()).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The second activity is torn down here so that its receivers do not stay registered with
        // the application, which the next test shows happens on destroy.
        second.pause().stop().destroy();
    }

    @Test
    public void printerReceiversAreRegisteredUntilDestroy() {
        BroadcastReceiver usb = activity.printerChannel.usbPrinterManager.receiver;
        BroadcastReceiver bluetooth = activity.printerChannel.bluetoothPrinterManager.receiver;
        assertTrue(registered().contains(usb));
        assertTrue(registered().contains(bluetooth));
        // The mask keeps only the two export bits, so other flags cannot affect the check, which
        // covers the USB receiver alone.
        int usbFlags = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver == usb).findFirst().orElseThrow().flags;
        assertEquals(Context.RECEIVER_NOT_EXPORTED, usbFlags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));

        // Destroying through the base controller is what unregisters both printer receivers.
        controller.pause().stop().destroy();
        assertFalse(registered().contains(usb));
        assertFalse(registered().contains(bluetooth));
    }

    /**
     * The list is built again on each call, so it reflects registrations at the moment of the
     * call.
     */
    private static List<BroadcastReceiver> registered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(ShadowApplication.Wrapper::getBroadcastReceiver).toList();
    }

    @Test
    public void keyboardSwitchSetsAndClearsAltFocusable() {
        // The channel name is taken from the activity's field rather than written as a literal.
        String channel = activity.keyboardForbidChannelName;
        assertEquals("success success", call(channel, "on", null).outcome);
        // "on" sets FLAG_ALT_FOCUSABLE_IM and "off" clears it again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        assertEquals("success success", call(channel, "off", null).outcome);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Test
    public void cashDrawerOpenKicksTheDrawer() throws Exception {
        // The CASHBOX_DEVICE environment variable names the file that receives the drawer output;
        // if it is unset, Path.of throws a NullPointerException. The file is deleted first, so
        // readString sees only this one kick.
        Path drawer = Path.of(System.getenv("CASHBOX_DEVICE"));
        Files.deleteIfExists(drawer);

        // Opening answers success with a null result and appends one line of hex bytes to the
        // file.
        assertEquals("success null", call("com.quadazo.tea.checkstand/device", "cashDrawerOpen", null).outcome);
        assertEquals("cash drawer kick: 1b 70 00 19 fa\n", Files.readString(drawer));
        assertEquals("notImplemented", call("com.quadazo.tea.checkstand/device", "cashDrawerClose", null).outcome);
    }

    @Test
    public void networkCheckFollowsTheActiveNetwork() {
        String channel = "com.quadazo.tea.checkstand/network";
        assertEquals("success true", call(channel, "isConnected", null).outcome);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, isConnected answers false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("success false", call(channel, "isConnected", null).outcome);
        assertEquals("notImplemented", call(channel, "ping", null).outcome);
    }
}
