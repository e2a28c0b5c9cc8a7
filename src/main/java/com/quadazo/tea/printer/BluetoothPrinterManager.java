/*
 * Connects Android Bluetooth printers and a Sunmi built-in printer service to a Flutter
 * MethodChannel. The broadcast receiver tracks discovery, ACL disconnects and adapter power
 * changes. It records found or bonded devices in btPrintersForFlutter by MAC and posts events to
 * Flutter through the main-looper handler. connectPrinter looks a MAC up in that map and starts a
 * ConnThread, which opens an RFCOMM socket and, once connected, registers itself in
 * connectedPrinters. print writes raw bytes through PrintStarter to that thread's stream,
 * connecting first when no thread exists. MACs that could not be reached wait in
 * needReconnectPrinterMacs and are retried when the adapter reports STATE_ON.
 */
package com.quadazo.tea.printer;

import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.quadazo.tea.printer.model.DffPrinterInstance;
import com.quadazo.tea.printer.model.DffPrinterMCMethod;
import com.quadazo.tea.printer.model.PrintRequest;
import com.quadazo.tea.printer.model.PrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import i18n.LocaleText;

public class BluetoothPrinterManager {
    private final BluetoothManager btManager;
    private final BluetoothAdapter btAdapter;
    private final Context myContext;
    /**
     * Stays false when the device has no Bluetooth adapter; isBtPoweredOn is a cached flag,
     * refreshed by the receiver's state changes and by checkBluetoothReady.
     */
    public boolean isSupportBt = false;
    public boolean isBtPoweredOn = false;
    private final MethodChannel mChannel;
    private final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Devices the Flutter side can target, keyed by MAC. It is filled by ACTION_FOUND and
     * loadBondedPrinters and cleared by refreshPrinters, and it is the only map connectPrinter
     * reads, so a MAC absent here cannot be connected.
     */
    private final HashMap<String, BluetoothDevice> btPrintersForFlutter = new HashMap<String, BluetoothDevice>();
    /**
     * Open connections keyed by MAC: a ConnThread adds itself only after its socket connects and
     * removes itself in closeConnection. The map is synchronized because ConnThreads, the receiver
     * and the Timer thread in the STATE_OFF branch all touch it.
     */
    private final Map<String, ConnThread> connectedPrinters = Collections.synchronizedMap(new HashMap<>());
    private final Gson gson = new Gson();
    /**
     * MACs waiting to be reconnected when Bluetooth turns on again; the STATE_ON branch drains and
     * then clears it.
     */
    private final List<String> needReconnectPrinterMacs = new ArrayList<>();
    private final BluetoothPrinterUtils printerUtils;
    /**
     * Flutter MethodChannel calls must run on the main thread, so work from connect threads and
     * the receiver posts its notifications through this handler.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Set asynchronously by the callback in bindSunmiService; while it is null, print sends every
     * request down the Bluetooth path.
     */
    private SunmiPrinterService sunmiService;

    /**
     * The adapter is read once here. isBtPoweredOn reflects the power state at construction until
     * the receiver or checkBluetoothReady updates it. The Sunmi binding starts last and completes
     * later.
     */
    public BluetoothPrinterManager(Context context, MethodChannel sender) {
        myContext = context;
        mChannel = sender;
        btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        isSupportBt = null != btAdapter;
        if (isSupportBt) {
            isBtPoweredOn = btAdapter.isEnabled();
        }

        printerUtils = new BluetoothPrinterUtils(context);
        bindSunmiService();
    }


    /**
     * Handles bond, ACL, discovery and adapter power broadcasts; any other action falls through
     * every branch with nothing done.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            // 获取蓝牙服务变化
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            else
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            String address;
            if (device != null) {
                address = device.getAddress();
            } else {
                address = "";
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.d("BT RECEIVER", "[" + address + "]" + "设备绑定状态改变...");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("BT RECEIVER", "[" + address + "]" + "蓝牙已连接");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("BT RECEIVER", "[" + address + "]" + "蓝牙断开连接" + isBtPoweredOn);
                // A link drop counts as a printer loss only while the adapter is still on; when
                // Bluetooth is being switched off, the STATE_OFF branch closes and queues the
                // connected printers instead.
                if (isBtPoweredOn) { // 如果蓝牙还开着
                    // 拿到打印机信息
                    ConnThread connThread = connectedPrinters.get(address);
                    // Links to devices this manager never connected have no ConnThread and are
                    // ignored.
                    if (connThread == null) {
                        Log.d("BT RECEIVER", "[" + address + "]" + "没找到已连接的" + isBtPoweredOn);
                        return;
                    }
                    // 发送断连事件
                    connThread.closeConnection();
                    Log.d("BT RECEIVER", "[" + address + "]" + "发送断连" + isBtPoweredOn);
                    // ui thread 发送通知
                    uiThreadHandler.post(() -> notifyDisconnected(address));
                    // 进行重连
                    if (btAdapter.isEnabled()) {
                        // The reconnect runs at once on a new ConnThread; the callback tells
                        // Flutter on success. If the MAC is missing from btPrintersForFlutter,
                        // connectPrinter fails it and queues it.
                        connectPrinter(address, true, buildReconnectCallback(device));
                    } else {
                        // The adapter turned off between the broadcast and this check, so the MAC
                        // waits for the STATE_ON branch; the contains check keeps the queue free
                        // of duplicates.
                        if (!needReconnectPrinterMacs.contains(address))
                            needReconnectPrinterMacs.add(address);
                    }

                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("BT RECEIVER", "发现设备");
                if (null != device) {
                    // Discovered devices are stored without the isPrinterDevice filter that
                    // loadBondedPrinters applies, and they are reported to Flutter as not
                    // connected.
                    btPrintersForFlutter.put(printerUtils.getDeviceAddress(device), device);
                    DffPrinterInstance printerInstance = printerUtils.createPrinterInstance(device, false);
                    uiThreadHandler.post(() -> notifyPrinterDiscover(printerInstance));
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 监测到蓝牙开关变化
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // EXTRA_STATE defaults to 0, which matches none of the cases, so an intent without
                // the extra changes nothing.
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON -> {
                    }
                    case BluetoothAdapter.STATE_ON -> {
                        isBtPoweredOn = true;
                        uiThreadHandler.post(() -> notifyBluetoothOn());
                        Log.d("BT RECEIVER", "打开蓝牙====");
                        // refreshPrinters reloads the bonded printers first, so the queued MACs
                        // below are looked up in the fresh map.
                        refreshPrinters();
                        // 重连所有断连的蓝牙打印机
                        for (String printerMac : needReconnectPrinterMacs) {
                            BluetoothDevice device1 = btPrintersForFlutter.get(printerMac);
                            connectPrinter(printerMac, true, buildReconnectCallback(device1));
                        }
                        // The queue is cleared whatever each attempt returns; each connect runs on
                        // its own thread and reports only through its callback.
                        needReconnectPrinterMacs.clear();
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF -> {
                    }
                    case BluetoothAdapter.STATE_OFF -> {
                        isBtPoweredOn = false;
                        Log.d("BT RECEIVER", "关闭蓝牙====");
                        uiThreadHandler.post(() -> notifyBluetoothOff());
                        // 将连接的打印机销毁，并添加到待重连队列
                        Collection<ConnThread> connectedTmp = new ArrayList<>(connectedPrinters.values());
                        for (ConnThread connThread : connectedTmp) {
                            String address1 = connThread.mDevice.getAddress();
                            // Queued so the STATE_ON branch reconnects this printer when Bluetooth
                            // comes back.
                            needReconnectPrinterMacs.add(address1);
                            connThread.closeConnection();
                            uiThreadHandler.post(() -> notifyDisconnectedAddress(address1));
                        }
                        // After 50000 ms (50 s), the threads closed here leave connectedPrinters,
                        // including any whose close threw; printers reconnected since then stay.
                        // onSuccess runs on the Timer's thread, not the main thread.
                        printerUtils.scheduleTimeout(50000, new PrinterCallback() {
                            @Override
                            public void onSuccess(String data) {
                                // Removing from the values view deletes every map entry whose
                                // value is one of the closed threads, so a new ConnThread stored
                                // under the same MAC is kept.
                                connectedPrinters.values().removeAll(connectedTmp);
                            }

                            @Override
                            public void onFailure(String message) {
                            }

                        });
                    }
                }
            }
        }

        /**
         * 主线程发送匹配到蓝牙设备
         *
         * @param printerInstance 打印机实例
         */
        public final void notifyPrinterDiscover(DffPrinterInstance printerInstance) {
            // The instance goes to Flutter as a JSON string produced by Gson.
            mChannel.invokeMethod(DffPrinterMCMethod.printerDiscover, gson.toJson(printerInstance));
        }

        /**
         * 主线程发送蓝牙打开事件
         */
        public final void notifyBluetoothOn() {
            // Flutter receives a boolean under the same bluetoothPower method for both power
            // states.
            mChannel.invokeMethod(DffPrinterMCMethod.bluetoothPower, true);
        }

        /**
         * 主线程发送蓝牙关闭事件
         */
        public final void notifyBluetoothOff() {
            mChannel.invokeMethod(DffPrinterMCMethod.bluetoothPower, false);
        }

        /**
         * 主线程发送设备断开连接事件
         *
         * @param mac 断连的mac地址
         */
        public final void notifyDisconnectedAddress(String mac) {
            // Only the MAC string is sent, not a serialized printer instance.
            mChannel.invokeMethod(DffPrinterMCMethod.disconnected, mac);
        }

        /**
         * 主线程发送设备断开连接事件
         *
         * @param mac 断连的mac地址
         */
        public final void notifyDisconnected(String mac) {
            mChannel.invokeMethod(DffPrinterMCMethod.disconnected, mac);
        }
    };

    /**
     * 从所有蓝牙设备中加载可以打印的打印机
     */
    public final void loadBondedPrinters() {
        // refreshPrinters calls this only after checkBluetoothReady, so btAdapter is present and
        // enabled here. The invokeMethod calls run on the caller's thread rather than through
        // uiThreadHandler.
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (printerUtils.isPrinterDevice(device)) {
                    // Bonded printers are reported with connected set to true, and refreshState
                    // runs on the instance before it is serialized.
                    DffPrinterInstance printer = printerUtils.createPrinterInstance(device, true);
                    btPrintersForFlutter.put(printerUtils.getDeviceAddress(device), device);
                    printer.refreshState();
                    mChannel.invokeMethod(DffPrinterMCMethod.printerDiscover, gson.toJson(printer));
                }
            }
        }
    }

    /**
     * 检查蓝牙是否打开
     *
     * @return {boolean}
     */
    public final boolean checkBluetoothReady() {
        // Each failure shows a toast in the current locale and returns false. Every path also
        // resynchronizes isBtPoweredOn with the adapter.
        if (!isSupportBt) {
            Toast.makeText(myContext, LocaleText.select("当前设备不支持蓝牙", "Current device does not support Bluetooth"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!btAdapter.isEnabled()) {
            isBtPoweredOn = false;
            Toast.makeText(myContext, LocaleText.select("设备蓝牙未启用，请开启蓝牙后重试", "Bluetooth is off. Turn it on and try again."), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            isBtPoweredOn = true;
            return true;
        }
    }


    /**
     * Each request is validated first, and a bad request fails through its own callback before any
     * I/O. It is then routed either to the Sunmi service or to a Bluetooth socket.
     */
    public void print(PrintRequest printRequest) {
        String mac = printRequest.getIdentifier();
        PrinterCallback callback = printRequest.getCallback();
        if (mac == null || mac.isEmpty()) {
            callback.onFailure("Invalid printer MAC address: " + mac);
            return;
        }
        byte[] data = printRequest.getPrintData();
        // An empty byte array is rejected before routing.
        if (data.length <= 0) {
            callback.onFailure("Print data cannot be empty");
            return;
        }
        // All three conditions must hold: the fixed identifier, a bound Sunmi service, and a
        // printer type other than -1. Otherwise even that identifier goes down the Bluetooth path.
        if (mac.equals("00:11:22:33:44:55") && this.sunmiService != null && printRequest.getPrinterType() != -1) {
            try {
                // The bytes go to the service unchanged; the outcome comes back asynchronously in
                // onRunResult or onRaiseException.
                this.sunmiService.sendRAWData(data, new InnerResultCallback() {
                    @Override
                    public void onRunResult(boolean isSuccess) {
                        Log.d("SUNMIPRINT Run", String.valueOf(isSuccess));
                        // A false flag is reported as a failure.
                        if (isSuccess)
                            callback.onSuccess("Print successfully");
                        else
                            callback.onFailure("Print failed");
                    }

                    @Override
                    public void onRaiseException(int code, String msg) {
                        Log.d("SUNMIPRINT err", code + msg);
                        callback.onFailure("Print failed: " + code + "|" + msg);
                    }

                    @Override
                    public void onPrintResult(int index, String msg) {
                        // This callback and onReturnString only log; the caller hears only from
                        // onRunResult and onRaiseException.
                        Log.d("SUNMIPRINT", index + msg);

                    }

                    @Override
                    public void onReturnString(String msg) {
                        Log.d("SUNMIPRIN return", msg);

                    }
                });
            } catch (RemoteException e) {
                // A RemoteException means the binder call itself failed, so no InnerResultCallback
                // will fire and the failure is reported here.
                Log.d("SUNMIPRINT EX", e.toString());
                callback.onFailure("Print failed: " + e);
            }
        } else {
            ConnThread connectedThread = this.connectedPrinters.get(mac);
            if (connectedThread == null) {
                Log.d("BT", "dont have a thread");
                // Connect on demand. ConnThread puts itself into connectedPrinters before it calls
                // onSuccess, so the lookup below finds it, and the write then runs on that
                // ConnThread.
                connectPrinter(mac, true, new PrinterCallback() {
                    @Override
                    public void onSuccess(String message) {
                        ConnThread connectedThread = connectedPrinters.get(mac);
                        if (connectedThread != null && connectedThread.mSocket.isConnected()) {
                            new PrintStarter(connectedThread.mOutStream, callback).writeData(data);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }
                });
            } else if (connectedThread.mSocket.isConnected()) {
                // The write blocks on the caller's thread until the stream accepts the bytes.
                new PrintStarter(connectedThread.mOutStream, callback).writeData(data);
            } else {
                // An entry exists for this MAC, but its socket no longer reports a connection.
                callback.onFailure("No connected Bluetooth printer found: " + mac);
            }
        }
    }

    /**
     * 刷新打印机列表
     */
    public void refreshPrinters() {
        // Clearing the map drops devices that were only discovered, so after a refresh only bonded
        // printers can be connected until discovery finds others again.
        boolean bluetoothReady = checkBluetoothReady();
        if (!bluetoothReady) {
            return;
        }
        this.btPrintersForFlutter.clear();
        loadBondedPrinters();
    }

    /**
     * Returns at once; the connection is made on a new ConnThread, which reports through callback
     * from that thread. An unknown MAC or a disabled adapter queues the MAC for the next STATE_ON
     * and fails immediately on the caller's thread.
     */
    public void connectPrinter(String mac, Boolean needReConnect, PrinterCallback callback) {
        BluetoothDevice targetPrinter = btPrintersForFlutter.get(mac);
        // The MAC was never discovered or bonded since the last refresh, so there is no
        // BluetoothDevice to open a socket to.
        if (targetPrinter == null) {
            if (!needReconnectPrinterMacs.contains(mac))
                needReconnectPrinterMacs.add(mac);
            callback.onFailure("No related device found: " + mac);
            Log.d("BT", "dont fina a printer via connect bt");
        } else {
            if (!btAdapter.isEnabled()) {
                Toast.makeText(myContext, LocaleText.select("设备蓝牙已关闭，请检查", "Bluetooth is turned off. Please check."), Toast.LENGTH_SHORT).show();
                if (!needReconnectPrinterMacs.contains(mac))
                    needReconnectPrinterMacs.add(mac);
                callback.onFailure("Bluetooth is off, please check");
                return;
            }
            Log.d("BT", "find a printer via connect bt");
            // 启动一个线程去连接打印机
            ConnThread connThread = new ConnThread(targetPrinter, needReConnect, callback);
            // Without a socket the failure has already been reported.
            if (connThread.mSocket != null) connThread.start();
        }
    }

    /**
     * Unknown MACs are ignored. closeConnection removes the entry, so a later print to this MAC
     * reconnects first. No disconnect event is sent to Flutter from here.
     */
    public void disconnectPrinter(String mac) {
        ConnThread connThread = connectedPrinters.get(mac);
        if (connThread != null) {
            connThread.closeConnection();
        }
    }

    // 绑定商米内置打印机服务
    public final void bindSunmiService() {
        // Binding is asynchronous: sunmiService stays null until onConnected, so prints issued
        // before that go through Bluetooth.
        InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
            @Override
            public void onConnected(SunmiPrinterService service) {
                // Kept until replaced, because onDisconnected does not reset it.
                sunmiService = service;
            }

            @Override
            public void onDisconnected() {
            }
        };
        try {
            // If the binding throws InnerPrinterException, only the stack trace is printed and
            // sunmiService stays null.
            InnerPrinterManager.getInstance().bindService(myContext, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }

    }

    /**
     *  处理重连事件
     */
    public final PrinterCallback buildReconnectCallback(BluetoothDevice device) {
        // The success path builds a connected instance from the captured device, marks it
        // reconnected, and posts it to the main thread, because onSuccess runs on the ConnThread.
        // Failures are dropped silently.
        return new PrinterCallback() {
            @Override
            public void onSuccess(String data) {
                DffPrinterInstance printerInstance = printerUtils.createPrinterInstance(device, true);
                printerInstance.setReconnected(true);
                uiThreadHandler.post(() -> notifyReconnected(printerInstance));
            }

            @Override
            public void onFailure(String message) {
            }


            public final void notifyReconnected(DffPrinterInstance data) {
                mChannel.invokeMethod(DffPrinterMCMethod.reconnect, gson.toJson(data));
            }
        };
    }

    /**
     * Makes one blocking write per call. It never closes the stream, which stays owned by the
     * ConnThread that opened it.
     */
    public static class PrintStarter {
        private final OutputStream mOutStream;
        private final PrinterCallback mCallback;

        /**
         * PrintStarter 实例
         *
         * @param out      输出流，用于将数据写入到已连接的Bluetooth设备。
         * @param callback 打印回调，用于处理打印结果和异常。
         */
        public PrintStarter(OutputStream out, PrinterCallback callback) {
            mOutStream = out;
            mCallback = callback;
        }
        /**
         * writeData 方法将字节数组 data 写入到已连接的 Bluetooth 设备，并调用 PrinterCallback 来处理执行结果。
         */
        public void writeData(byte[] data) {
            try {
                mOutStream.write(data);
                // Success is reported as soon as write returns, which only means the stream
                // accepted the bytes.
                mCallback.onSuccess("Print successfully");
            } catch (IOException e) {
                Log.e("BLT PRINT", "Error occurred when sending data", e);
                mCallback.onFailure("Print failed: " + "Error occurred when sending data" + e);
            }
        }
    }

    /**
     * Handles one connection attempt per instance. The socket is created in the constructor on the
     * caller's thread, and the blocking connect happens in run.
     */
    public class ConnThread extends Thread {
        private final BluetoothDevice mDevice;
        public BluetoothSocket mSocket;
        public OutputStream mOutStream;
        private final PrinterCallback mCallback;
        private final boolean needReConnect;

        public ConnThread(BluetoothDevice device, boolean needReConnect, PrinterCallback callback) {
            mCallback = callback;
            mDevice = device;
            this.needReConnect = needReConnect;
            // mCallback is assigned before this call because createSocket reports its failure
            // through it.
            this.mSocket = createSocket(device);
        }

        /**
         * On IOException the failure is reported and null is returned; connectPrinter starts the
         * thread only when a socket exists.
         */
        public final BluetoothSocket createSocket(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                tmp = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
            } catch (IOException e) {
                mCallback.onFailure("Socket's create() method failed" + e);
            }
            return tmp;
        }

        public void run() {
            // Cancel discovery because it otherwise slows down the connection.
            btAdapter.cancelDiscovery();
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mSocket.connect();
                // The stream is fetched before registration, so any thread that finds this entry
                // in connectedPrinters can write to it.
                mOutStream = mSocket.getOutputStream();
                // Registration replaces any thread stored earlier under the same MAC.
                connectedPrinters.put(mDevice.getAddress(), this);
                mCallback.onSuccess("Printer connect successfully: " + mDevice.getAddress());
            } catch (IOException connectException) {
                // Unable to connect; close the socket and return.
                mCallback.onFailure("Printer connect failed: " + connectException);
                try {
                    mSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    return;
                }
                return;
            }
        }


        // Closes the client socket.
        public void closeConnection() {
            // The entry is removed only if both closes succeed. An IOException from either close
            // skips the removal and leaves the thread in connectedPrinters.
            try {
                mOutStream.close();
                mSocket.close();
                connectedPrinters.remove(mDevice.getAddress());
            } catch (IOException e) {
                Log.e("BLT SOCKET", "Could not close the client socket", e);
            }
        }
    }
}
