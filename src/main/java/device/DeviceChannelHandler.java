/*
 * Answers Flutter method calls on the device channel once register installs a handler:
 * cashDrawerOpen opens the cash box through CashBox and then replies success with null, and any
 * other method replies notImplemented.
 */
package device;

import android.content.Context;

import com.quadazo.tea.printer.model.DffPrinterMCMethod;
import com.sankuai.mtcashboxsdk.CashBox;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Device calls from Flutter on one method channel; cashDrawerOpen kicks the cash drawer.
 */
public class DeviceChannelHandler {
    public final String DEVICE_METHOD_CHANNEL = "com.quadazo.tea.checkstand/device";

    private final MethodChannel deviceMethodChannel;

    public DeviceChannelHandler(FlutterEngine flutterEngine, Context context) {
        // The channel uses this engine's messenger, so only that engine's Dart side reaches the
        // handler.
        this.deviceMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.DEVICE_METHOD_CHANNEL);
    }

    public void register() {
        this.deviceMethodChannel.setMethodCallHandler((call, result) -> {
            if (DffPrinterMCMethod.cashDrawerOpen.equals(call.method)) {
                new CashBox().openCashBox();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
