/*
 * Stand-in for Flutter's DartExecutor. No Dart VM runs: the Android-side handlers are kept by
 * channel name, and whoever plays the Dart side (a test or the console) calls them through
 * invokeFromDart and listenFromDart, and receives Android's calls through the static dartSide.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** Receives every call that Android sends to a Dart side. */
    public interface DartSide {
        void onMethodCall(DartExecutor executor, String channel, MethodCall call, MethodChannel.Result reply);
    }

    public static DartSide dartSide;

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private final Map<String, Object> handlers = new HashMap<>();
    public DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        entrypoint = dartEntrypoint;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        DartSide side = dartSide;
        if (side != null) {
            side.onMethodCall(this, channel, call, reply);
        }
    }

    /** The Dart side calls a method channel; with no handler it answers notImplemented, as Flutter does. */
    public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }

    /** The Dart side listens on an event channel; returns false when nothing handles it. */
    public boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, events);
            return true;
        }
        return false;
    }
}
