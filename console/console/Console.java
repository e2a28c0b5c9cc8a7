/*
 * Drives the app by hand from a text script: a Robolectric test starts MainActivity, then reads
 * standard input and runs each line as a command. Commands either play Flutter's Dart side or play
 * devices through Devices. Playing Dart means calling into either engine, listening to streams and
 * answering calls that Android sent to Dart. Each call Android sends to a Dart side is printed,
 * and a call that expects an answer queues its reply in waiting until a reply command answers the
 * oldest. After each command the main looper is drained and any bytes the printers received are
 * printed.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import app.subscreen.SubscreenManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quadazo.tea.checkstand.Devices;
import com.quadazo.tea.checkstand.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Starts MainActivity as the launcher would, then reads one command a line from standard input,
 * playing Flutter's Dart side and the devices around the app (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.RecordingUsbManager.class, Devices.RecordingUsbConnection.class, Devices.RecordingBluetoothDevice.class})
public class Console {
    // Replies Android is waiting on, oldest first; dartSide adds them and the reply command polls
    // them.
    private final Queue<MethodChannel.Result> waiting = new ConcurrentLinkedQueue<>();
    private MainActivity activity;

    // Runs the test outside a test runner, prints the stack trace of each failure and exits with 0
    // when it passed, 1 otherwise.
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Console.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Devices.reset();
        // Installed before the activity starts, so calls made during startup are printed too; a
        // call with a reply stays open in waiting until a reply command answers it.
        DartExecutor.dartSide = (executor, channel, call, reply) -> {
            print(name(executor) + " <- " + channel + " " + call.method + " " + call.arguments);
            if (reply != null) {
                waiting.add(reply);
            }
        };
        // setup() creates, starts and resumes the activity as the launcher would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("started " + activity.getTitle());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; each remaining line is one command.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // With no terminal, as when a script is piped in, the command is echoed so the output
            // shows what produced each result.
            if (System.console() == null) {
                print("> " + line);
            }
            try {
                // A limit of 4 keeps everything after the third word in one piece, so a JSON
                // argument may hold spaces: call ch m {"a": 1} gives call, ch, m and {"a": 1}.
                command(line.split(" +", 4));
            } catch (RuntimeException e) {
                // Runtime errors such as a missing word or bad JSON are printed and the loop goes
                // on; checked exceptions end the run.
                print("failed: " + e);
            }
            // Draining the main looper lets work posted by the command run before the printers'
            // output is collected.
            ShadowLooper.idleMainLooper();
            for (String received : Devices.received()) {
                print("printer " + received);
            }
        }
    }

    private void command(String[] word) throws Exception {
        switch (word[0]) {
            case "call", "subcall" -> {
                // call targets the main engine, subcall the secondary engine, which is null until
                // the customer screen is shown.
                FlutterEngine engine = word[0].equals("call") ? activity.getFlutterEngine() : SubscreenManager.Companion.getInstance().getEngine();
                if (engine == null) {
                    print("no secondary engine");
                    return;
                }
                // The tag is built now because the Result may be answered later, after other
                // commands.
                String tag = name(engine.getDartExecutor()) + " " + word[2];
                // The optional fourth word is JSON converted by value; with none the call carries
                // null arguments.
                engine.getDartExecutor().invokeFromDart(word[1], new MethodCall(word[2], word.length > 3 ? value(JsonParser.parseString(word[3])) : null), new MethodChannel.Result() {
                    public void success(Object result) {
                        print(tag + " -> success " + result);
                    }

                    public void error(String code, String message, Object details) {
                        print(tag + " -> error " + code + " " + message + " " + details);
                    }

                    public void notImplemented() {
                        print(tag + " -> notImplemented");
                    }
                });
            }
            case "listen" -> {
                // Events are printed with the channel name; false means no handler took the
                // listen.
                boolean heard = activity.getFlutterEngine().getDartExecutor().listenFromDart(word[1], null,
                        event -> print("event " + word[1] + " " + event));
                if (!heard) {
                    print("nothing handles " + word[1]);
                }
            }
            case "reply" -> {
                // Answers the oldest waiting call; replies always succeed.
                MethodChannel.Result reply = waiting.poll();
                if (reply == null) {
                    print("no call is waiting for a reply");
                } else {
                    // The limit-4 split may have cut the JSON into words 1 to 3, so they are
                    // joined back with single spaces: reply {"a": 1, "b": 2} splits into {"a":, 1,
                    // and "b": 2} and rejoins to the original.
                    reply.success(word.length > 1 ? value(JsonParser.parseString(String.join(" ", List.of(word).subList(1, word.length)))) : null);
                }
            }
            case "bt-printer" -> Devices.btPrinter(word[1], word[2]);
            case "bt-off", "bt-on" -> Devices.btPower(activity, word[0].equals("bt-on"));
            case "bt-drop" -> Devices.btDrop(activity, word[1]);
            case "usb-printer" -> {
                String[] rest = word.length > 3 ? word[3].split(" +") : new String[0];
                // Words are name, vendor id, then product id and optional serial, which share word
                // 3 and are split again: usb-printer d 1 2 S gives product 2 and serial S. The
                // printer starts without permission, so the app must ask and usb-grant answers.
                Devices.usbAttached(activity, Devices.usbPrinter(activity, word[1], Integer.parseInt(word[2]), Integer.parseInt(rest[0]), rest.length > 1 ? rest[1] : null, false));
            }
            case "usb-detach" -> Devices.usbDetach(activity, word[1]);
            case "usb-grant" -> {
                // Only yes grants; any other word denies.
                if (!Devices.usbGrant(activity, word[1].equals("yes"))) {
                    print("no USB permission dialog is open");
                }
            }
            case "display" -> print("display " + Devices.display(activity) + " added");
            case "wait" -> {
                Thread.sleep(100);
                // The real sleeps give other threads time, while idleMainLooper advances the
                // looper clock by the given milliseconds so messages delayed up to then run.
                ShadowLooper.idleMainLooper(Long.parseLong(word[1]), java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            default -> print("unknown command " + word[0]);
        }
    }

    private String name(DartExecutor executor) {
        // Compared by identity with the main engine's executor; any other executor is the
        // secondary engine's.
        return executor == activity.getFlutterEngine().getDartExecutor() ? "main" : "sub";
    }

    /** JSON as Flutter's standard codec gives it: whole numbers as Integer, arrays as List, objects as Map. */
    private static Object value(JsonElement json) {
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(item -> list.add(value(item)));
            return list;
        }
        if (json.isJsonObject()) {
            // LinkedHashMap keeps the JSON key order, so printed maps read as typed.
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), value(entry.getValue())));
            return map;
        }
        if (json.isJsonNull()) {
            return null;
        }
        Object primitive = new Gson().fromJson(json, Object.class);
        // Gson reads JSON numbers as Double: 1250 becomes Integer 1250 while 12.5 stays Double;
        // strings and booleans pass through, and whole values beyond int range clamp to
        // Integer.MIN_VALUE or MAX_VALUE.
        return primitive instanceof Double && (Double) primitive == Math.rint((Double) primitive) ? Integer.valueOf(((Double) primitive).intValue()) : primitive;
    }

    // Synchronized, so the read loop and callbacks print one whole line at a time.
    private static synchronized void print(String line) {
        System.out.println(line);
    }
}
