/*
 * Connects a Flutter method channel to a USB and a Bluetooth printer manager. The constructor
 * builds one MethodChannel and hands it to both managers, and registerMethodCallHandler must be
 * called afterward before any call is dispatched. Each incoming call is routed by method name and
 * by printerConnType (2 is USB, 3 is Bluetooth). For a print, the data is converted to bytes and
 * wrapped with its id and a callback in a PrintRequest. That callback answers the pending call and
 * also sends a JSON PrintResponse back to Dart through the same channel.
 */
package com.quadazo.tea.printer;

import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadazo.tea.printer.model.DffPrinterMCMethod;
import com.quadazo.tea.printer.model.PrintRequest;
import com.quadazo.tea.printer.model.PrintResponse;
import com.quadazo.tea.printer.model.PrinterCallback;
import com.quadazo.tea.printer.model.PrinterMessageCode;

import io.flutter.embedding.engine.FlutterEngine;

public class PrinterMChannel {
    /**
     * This is an instance constant and must match the channel name used on the Dart side.
     */
    public final String PRINTER_METHOD_CHANNEL = "com.quadazo.tea.checkstand/printer";

    public BluetoothPrinterManager bluetoothPrinterManager;
    public UsbPrinterManager usbPrinterManager;
    private final Gson gson;
    /**
     * Bound to the main looper, so the printRes invokeMethod runs on the main thread whichever
     * thread the manager calls the callback from.
     */
    private final Handler uiThreadHandler;

    private final MethodChannel printerMethodChannel; // 统一使用一个方法通道

    public PrinterMChannel(FlutterEngine flutterEngine, Context context) {
        gson = new Gson();
        uiThreadHandler = new Handler(Looper.getMainLooper());
        // 初始化 MethodChannel
        this.printerMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.PRINTER_METHOD_CHANNEL);
        // 初始化USB管理器
        this.usbPrinterManager = new UsbPrinterManager(context, printerMethodChannel);
        // 初始化蓝牙管理器
        this.bluetoothPrinterManager = new BluetoothPrinterManager(context, printerMethodChannel);
    }

    // 设置 MethodChannel 调用监听器
    public void registerMethodCallHandler() {

        // Setting a handler replaces any earlier one. Every call first reads printerConnType,
        // identifier and deviceName, whether or not its method uses them.
        this.printerMethodChannel.setMethodCallHandler((call, result) -> {
            // 打印机连接类型与标识（2: USB，3: 蓝牙）
            Integer printerConnType = call.argument("printerConnType");
            if (printerConnType == null) {
                // -1 matches neither 2 (USB) nor 3 (Bluetooth), so connect, disconnect and print
                // call no manager for it; connect and print answer with a failure.
                printerConnType = -1;
            }
            // A missing identifier becomes an empty string, so the managers are never handed null
            // for it.
            String identifier = call.argument("identifier");
            if (identifier == null) {
                identifier = "";
            }

            String deviceName = call.argument("deviceName");
            if (deviceName == null) {
                deviceName = "";
            }

            String methodName = call.method;
            // Success is sent as soon as both refresh calls return, not when any device is found.
            if (methodName.equals(DffPrinterMCMethod.printerScanStart)) {
                // 刷新蓝牙设备列表
                bluetoothPrinterManager.refreshPrinters();

                // 刷新USB设备列表
                usbPrinterManager.scanPrinters();

                result.success("Start scanning");
            } else if (methodName.equals(DffPrinterMCMethod.printerScanStop)) {
                // Stopping a scan does no native work here; it only replies.
                result.success("End scanning");
            } else if (methodName.equals(DffPrinterMCMethod.connect)) {
                // The lambda reassigns identifier above, so it is not effectively final and must
                // be copied before the anonymous class can capture it.
                String finalIdentifier = identifier;
                // A Flutter Result may be answered only once, so the managers should call just one
                // of these methods, and only once, per connect.
                PrinterCallback printerCallback = new PrinterCallback() {
                    @Override
                    public void onSuccess(String message) {
                        result.success("Printer connect successfully: " + finalIdentifier);
                    }

                    @Override
                    public void onFailure(String error) {
                        // The error code is the enum's numeric value as a string, and the
                        // manager's message goes into the details.
                        result.error(String.valueOf(PrinterMessageCode.PRINTER_CONNECT_FAILED.getValue()), "Printer connect failed", error);
                    }
                };

                if (printerConnType == 2) {
                    usbPrinterManager.connectPrinter(identifier, deviceName,printerCallback);
                } else if (printerConnType == 3) {
                    // btReconnect is read only for Bluetooth and defaults to false when absent.
                    Boolean btReconnect = call.argument("btReconnect");
                    if (btReconnect == null) {
                        btReconnect = false;
                    }

                    bluetoothPrinterManager.connectPrinter(identifier, btReconnect, printerCallback);
                } else {
                    // An unknown type goes through the same failure reply as a real connect
                    // failure.
                    printerCallback.onFailure("Unknown printer connection type: " + printerConnType);
                }

            } else if (methodName.equals(DffPrinterMCMethod.disconnect)) {
                if (printerConnType == 2) {
                    usbPrinterManager.disconnect(identifier);
                } else if (printerConnType == 3) {
                    bluetoothPrinterManager.disconnectPrinter(identifier);
                }

                // Replies success for every type, including unknown ones, without waiting for the
                // managers.
                result.success("Printer disconnect successfully");
            } else if (methodName.equals(DffPrinterMCMethod.print)) {
                try {
                    Integer printId = call.argument("printId");

                    // Without a printId no response can be matched on the Dart side, so the call
                    // errors here and returns from the lambda.
                    if (printId == null) {
                        result.error(String.valueOf(PrinterMessageCode.PRINTER_PRINT_FAILED.getValue()), "PrintId cannot be empty", "PrintId cannot be empty");
                        return;
                    }

                    // Bad printData throws IllegalArgumentException, which the catch below reports
                    // as a print failure.
                    byte[] printData = toByteArray(call.argument("printData"));

                    // 设置打印回调
                    PrintResponse printResponse = new PrintResponse();
                    // Both callbacks share and change this one response object just before
                    // serializing it.
                    printResponse.setPrintId(printId);
                    PrinterCallback callback = new PrinterCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // 打印成功
                            Log.d("Print res", message);

                            printResponse.setCode(PrinterMessageCode.PRINT_SUCCESS);
                            printResponse.setMessage("打印成功");

                            String resultStr = gson.toJson(printResponse);

                            // 切换到主线程调用 invokeMethod
                            uiThreadHandler.post(() -> notifyPrintResultOnUi(resultStr));

                            // The direct reply carries the same JSON string as the printRes
                            // notification.
                            result.success(resultStr);
                        }

                        @Override
                        public void onFailure(String error) {
                            Log.d("Print err", error);

                            // 打印失败
                            PrinterMessageCode msgCode = PrinterMessageCode.PRINTER_PRINT_FAILED;
                            printResponse.setCode(msgCode);
                            printResponse.setMessage(error);

                            String resultStr = gson.toJson(printResponse);

                            // 切换到主线程调用 invokeMethod
                            uiThreadHandler.post(() -> notifyPrintResult(resultStr));

                            // The details hold the serialized response, so Dart still gets the
                            // printId and the error message.
                            result.error(String.valueOf(msgCode.getValue()), "Print failed", resultStr);
                        }

                        // 发送打印结果
                        private void notifyPrintResult(String resultStr) {
                            printerMethodChannel.invokeMethod(DffPrinterMCMethod.printRes, resultStr);
                        }

                        // 在主线程中发送打印结果
                        private void notifyPrintResultOnUi(String resultStr) {
                            printerMethodChannel.invokeMethod(DffPrinterMCMethod.printRes, resultStr);
                        }
                    };

                    // 构建打印参数
                    PrintRequest printRequest = new PrintRequest();
                    printRequest.setIdentifier(identifier);
                    printRequest.setPrintData(printData);
                    printRequest.setPrintId(printId);
                    printRequest.setCallback(callback);

                    // Only USB requests carry deviceName.
                    if (printerConnType == 2) {
                        // usb 还需要一个 deviceName
                        printRequest.setDeviceName(deviceName);

                        usbPrinterManager.print(printRequest);
                    } else if (printerConnType == 3) {
                        bluetoothPrinterManager.print(printRequest);
                    } else {
                        callback.onFailure("Unknown printer connection type: " + printerConnType);
                    }
                } catch (Exception exception) {
                    result.error(String.valueOf(PrinterMessageCode.PRINTER_PRINT_FAILED.getValue()), "Print failed, unknown error", exception.getMessage());
                }
            } else {
                // Any other method name is reported as not implemented.
                result.notImplemented();
            }
        });
    }

    // 转换字节
    public final byte[] toByteArray(Object printData) {
        // A byte array is returned as is, without copying.
        if (printData instanceof byte[]) {
            return (byte[]) printData;
        }

        // A Dart List<int> arrives as a List of Numbers and is converted element by element.
        if (printData instanceof java.util.List) {
            java.util.List<?> listData = (java.util.List<?>) printData;
            byte[] bytes = new byte[listData.size()];

            for (int i = 0; i < listData.size(); i++) {
                Object value = listData.get(i);

                if (value instanceof Number) {
                    // byteValue keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0;
                    // out-of-range values wrap without an error.
                    bytes[i] = ((Number) value).byteValue();
                } else {
                    // A null element also ends up here, because null is not an instance of Number.
                    throw new IllegalArgumentException("Print data item is not a number");
                }
            }

            return bytes;
        }

        // A null printData also reaches this throw.
        throw new IllegalArgumentException("Unsupported printData type");
    }
}
