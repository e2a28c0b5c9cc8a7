/*
 * Base for tests that run the whole app under Robolectric: startApp launches MainActivity, stopApp
 * tears it down, and the helpers play the Dart side. Calls Android sends to a Dart side are logged
 * in toDart, and the replies of those that expect an answer wait in waiting for the test to
 * answer. call sends a method call from Dart and returns a Reply whose outcome the test reads
 * directly or through await.
 */
package com.quadazo.tea.checkstand;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher would and plays the Dart side of its engines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.RecordingUsbManager.class, Devices.RecordingUsbConnection.class, Devices.RecordingBluetoothDevice.class})
public abstract class AppTestBase {
    public static final String PRINTER = "com.quadazo.tea.checkstand/printer";
    public static final String BT_MAC = "66:55:44:33:22:11";

    /** Calls Android sent to a Dart side, as "method arguments". */
    protected final List<String> toDart = new CopyOnWriteArrayList<>();
    // Replies Android waits for, oldest first; a test answers them through poll().
    protected final Queue<MethodChannel.Result> waiting = new ConcurrentLinkedQueue<>();
    // Kept so stopApp can drive the rest of the lifecycle.
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** One call's outcome: "success value", "error code message details" or "notImplemented". */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Null until answered; volatile because answers may come from another thread while await
         * polls.
         */
        public volatile String outcome;

        public void success(Object result) {
            outcome = "success " + result;
        }

        public void error(String code, String message, Object details) {
            outcome = "error " + code + " " + message + " " + details;
        }

        public void notImplemented() {
            outcome = "notImplemented";
        }
    }

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Device recordings are static, so they are reset before each start.
        Devices.reset();
        // Installed before the activity starts, so calls made during startup are recorded too.
        DartExecutor.dartSide = (executor, channel, call, reply) -> {
            toDart.add(call.method + " " + call.arguments);
            if (reply != null) {
                waiting.add(reply);
            }
        };
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // A test may already have destroyed the activity; destroying it again is skipped.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected Reply call(String channel, String method, Object arguments) {
        return call(activity.getFlutterEngine(), channel, method, arguments);
    }

    protected static Reply call(FlutterEngine engine, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // Idling afterwards lets main-looper work run, so handlers that answer there are done on
        // return; outcome stays null when the answer waits on a reply or another thread.
        engine.getDartExecutor().invokeFromDart(channel, new MethodCall(method, arguments), reply);
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /** Lets background threads and the main looper run until the condition holds, two seconds at most. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Returns silently at the deadline whether or not the condition holds; callers check the
        // result themselves.
        long end = System.currentTimeMillis() + 2000;
        do {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    protected static String await(Reply reply) throws InterruptedException {
        // Null when no answer came within the two seconds.
        await(() -> reply.outcome != null);
        return reply.outcome;
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key and value: args("total", 1250) gives {total=1250}; a repeated
        // key keeps its last value, an odd count throws on the missing value, and a non-String key
        // throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
