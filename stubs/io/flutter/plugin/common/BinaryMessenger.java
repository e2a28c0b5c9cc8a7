/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's engine is a host program that is not rebuilt
 * here). Messages are routed by channel name as decoded calls, with no binary codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets, or clears with null, the Android-side handler of a channel. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a call from Android to the Dart side; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
