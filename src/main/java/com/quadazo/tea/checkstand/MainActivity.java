/*
 * Hosts the Flutter UI. Once the engine is configured, it wires three channel handlers and a
 * keyboard-forbid method channel onto the engine's binary messenger, registers the printer
 * managers' USB and Bluetooth broadcast receivers, and asks for Bluetooth runtime permissions. The
 * order in configureFlutterEngine matters: printerChannel must exist before
 * registerPrinterReceivers reads its receivers, and onDestroy unregisters those same two
 * receivers. refreshTitle runs again on several lifecycle events so the window title and task
 * label stay in step with the app name string.
 */
package com.quadazo.tea.checkstand;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadazo.tea.printer.PrinterMChannel;
import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import resources.AppStringResources;

import device.DeviceChannelHandler;

import network.NetworkChannelHandler;

public class MainActivity extends FlutterActivity {
    public PrinterMChannel printerChannel;
    public DeviceChannelHandler deviceChannel;
    public NetworkChannelHandler networkChannel;
    /**
     * This name must match the channel name used on the Dart side for handleKeyboardForbid to
     * receive calls.
     */
    public final String keyboardForbidChannelName = "com.quadazo.tea.checkstand/keyboard_forbid";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 配置标题与任务标签
        refreshTitle();

        // 初始化渠道 / 处理器
        printerChannel = new PrinterMChannel(flutterEngine, this.getContext());
        printerChannel.registerMethodCallHandler();

        deviceChannel = new DeviceChannelHandler(flutterEngine, this.getContext());
        deviceChannel.register();

        networkChannel = new NetworkChannelHandler(flutterEngine, this.getContext());
        networkChannel.register();

        // The handler is a lambda over this activity, so calls reach handleKeyboardForbid and act
        // on this activity's window.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), keyboardForbidChannelName)
                .setMethodCallHandler((call, result) -> this.handleKeyboardForbid(call, result));

        // 注册广播
        registerPrinterReceivers();
        // 蓝牙打印需要运行时权限（Android12+）
        requestBluetoothPermissions();
    }

    public final void requestBluetoothPermissions() {
        // Runtime Bluetooth permissions exist only from Android 12 (S), so older versions return
        // without asking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // 检查蓝牙连接权限是否已授予
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Only BLUETOOTH_CONNECT is checked, but scan and fine location are requested
                // together with it in one batch.
                List<String> permissions = new ArrayList<>();
                permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                // Request code 1001 tags this request in the permission result callback.
                ActivityCompat.requestPermissions(this.getActivity(), permissions.toArray(new String[0]), 1001);
            }
        }
    }


    /**
     * Reads receivers from printerChannel, so it must run after printerChannel is assigned in
     * configureFlutterEngine.
     */
    public void registerPrinterReceivers() {
        // 注册USB打印接收器
        PendingIntent.getBroadcast(this, 0, new Intent(), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        // The custom permission action and the system attach and detach actions all go to one USB
        // receiver.
        IntentFilter usbFilter = new IntentFilter("com.quadazo.tea.ACTION_USB_PERMISSION");
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // Not exported: the permission result comes through the app's own PendingIntent and
        // attach/detach from the system.
        registerReceiverCompat(printerChannel.usbPrinterManager.receiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);

        // 注册蓝牙打印接收器
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Discovery, link and adapter-state events all reach the single Bluetooth receiver, which
        // has to tell them apart by action.
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Exported, as the Bluetooth process sends these protected broadcasts.
        registerReceiverCompat(printerChannel.bluetoothPrinterManager.receiver, bluetoothFilter, Context.RECEIVER_EXPORTED);
    }

    public final void handleKeyboardForbid(MethodCall call, MethodChannel.Result result) {
        // 判断方法名称
        Object state = call.method;
        // The method name itself carries the state: "on" sets FLAG_ALT_FOCUSABLE_IM, "off" clears
        // it, and any other name changes nothing but still gets success.
        if (Objects.equals(state, "on")) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else if (Objects.equals(state, "off")) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        result.success("success");
    }

    public final void updateTaskLabel(String label) {
        ActivityManager.TaskDescription desc;
        // From API 33 the builder is used, and older levels use the label-only constructor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            desc = new ActivityManager.TaskDescription.Builder().setLabel(label).build();
        } else {
            desc = new ActivityManager.TaskDescription(label);
        }
        setTaskDescription(desc);
    }

    public final void registerReceiverCompat(android.content.BroadcastReceiver receiver, IntentFilter filter, int exportFlag) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33 adds the exported/not-exported registration flag; each caller picks its own.
            registerReceiver(receiver, filter, exportFlag);
        } else {
            // Below API 33, exportFlag is ignored and the two-argument overload is used.
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called from configureFlutterEngine, onCreate, onResume and on focus gain, so the title and
     * task label are reapplied each time.
     */
    public final void refreshTitle() {
        String title = getString(AppStringResources.appName);
        setTitle(title);
        // The task label is posted to the decor view's queue, so it is applied on the UI thread
        // after the current work, using the title captured in this call.
        getWindow().getDecorView().post(() -> updateTaskLabel(title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshTitle();
        // Crash reporting starts after super.onCreate, and false is passed as the debug flag.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        unregisterReceiver(printerChannel.usbPrinterManager.receiver);
        unregisterReceiver(printerChannel.bluetoothPrinterManager.receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitle();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus refreshes the title, and losing focus does nothing.
        if (hasFocus) {
            refreshTitle();
        }
    }
}
