/*
 * Answers Flutter's isConnected question on the network channel: after register installs the
 * handler, each call looks up the ConnectivityManager and replies whether an active network exists
 * and is connected. Any other method replies notImplemented.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Network calls from Flutter on one method channel; isConnected answers whether the active network
 * is connected.
 */
public class NetworkChannelHandler {
    public final String NETWORK_METHOD_CHANNEL = "com.quadazo.tea.checkstand/network";

    /**
     * Kept for the system-service lookup at call time, so each answer reflects the network state
     * then.
     */
    private final Context myContext;
    private final MethodChannel networkMethodChannel;

    public NetworkChannelHandler(FlutterEngine flutterEngine, Context context) {
        this.myContext = context;
        this.networkMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.NETWORK_METHOD_CHANNEL);
    }

    public void register() {
        this.networkMethodChannel.setMethodCallHandler((call, result) -> {
            if ("isConnected".equals(call.method)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // No active network answers false, as does one that is not connected.
                result.success(activeNetwork != null && activeNetwork.isConnected());
            } else {
                result.notImplemented();
            }
        });
    }
}
