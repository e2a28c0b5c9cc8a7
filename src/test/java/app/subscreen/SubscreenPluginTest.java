/*
 * Tests the plugin that puts a customer screen on a second display. Through AppTestBase it calls
 * the main engine's channels and adds displays with Devices. It checks status answers, the status
 * stream, the Presentation and its secondary engine, and how calls are relayed between the two
 * Dart sides. A relayed call stays open until a test answers the queued reply, times out after
 * five seconds or is closed when the screen is cancelled.
 */
package app.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.quadazo.tea.checkstand.AppTestBase;
import com.quadazo.tea.checkstand.Devices;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SubscreenPluginTest extends AppTestBase {
    private static final String MAIN = "screen_plugin_main_channel";
    private static final String SUB = "screen_plugin_sub_channel";
    /**
     * Outcome of a relayed call while the customer screen is closed or has not yet reported ready.
     */
    private static final String NOT_READY = "error SUBSCREEN_NOT_READY Secondary screen is closed or not ready null";

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final EventChannel.EventSink sink = events::add;

    /** Shows the customer screen on a new display and returns its engine, ready when asked. */
    private FlutterEngine show(boolean ready) {
        // A presentation display must exist before doubleScreenShow.
        Devices.display(activity);
        assertEquals("success null", call(MAIN, "doubleScreenShow", null).outcome);
        FlutterEngine engine = SubscreenManager.Companion.getInstance().getEngine();
        if (ready) {
            // The secondary Dart side announces itself ready on the sub channel; until then
            // relayed calls are refused.
            assertEquals("success null", call(engine, SUB, "__subscreen_ready", null).outcome);
        }
        return engine;
    }

    @Test
    public void answersStatusSupportAndOverlayPermission() {
        // With no second display nothing is available, enabled or ready.
        assertEquals("success {available=false, enabled=false, ready=false}", call(MAIN, "getStatus", null).outcome);
        assertEquals("success false", call(MAIN, "supportDoubleScreen", null).outcome);
        assertEquals("success false", call(MAIN, "checkOverlayPermission", null).outcome);
        // The overlay answer follows the Settings permission.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("success true", call(MAIN, "checkOverlayPermission", null).outcome);

        // The request only starts the overlay settings screen as a new task and answers null.
        assertEquals("success null", call(MAIN, "requestOverlayPermission", null).outcome);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Support depends on a presentation display existing.
        Devices.display(activity);
        assertEquals("success true", call(MAIN, "supportDoubleScreen", null).outcome);
    }

    @Test
    public void statusStreamSendsTheStatusOnListenAndOnEachChange() {
        // Listening sends the current status at once.
        assertTrue(activity.getFlutterEngine().getDartExecutor().listenFromDart("screen_plugin_status", null, sink));
        assertEquals(List.of(Map.of("available", false, "enabled", false, "ready", false)), events);

        show(true);
        // After show and ready all three are true; cancelling keeps the display available but
        // neither enabled nor ready.
        assertEquals(Map.of("available", true, "enabled", true, "ready", true), events.get(events.size() - 1));
        call(MAIN, "doubleScreenCancel", null);
        assertEquals(Map.of("available", true, "enabled", false, "ready", false), events.get(events.size() - 1));
    }

    @Test
    public void customerScreenShowsOnTheSecondDisplayAndRelaysCallsOnceReady() {
        // Before any screen exists, relayed calls are refused at once.
        assertEquals(NOT_READY, call(MAIN, "showTotal", null).outcome);
        FlutterEngine engine = show(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SubscreenDialog);
        assertTrue(dialog.isShowing());
        // The secondary engine runs the main Dart entrypoint with the subMain route.
        assertEquals("subMain", engine.getNavigationChannel().initialRoute);
        assertEquals("main", engine.getDartExecutor().entrypoint.dartEntrypointFunctionName);
        assertFalse("the secondary engine's own plugin stays inert", engine.getDartExecutor().listenFromDart("screen_plugin_status", null, sink));
        // Shown but not yet ready still refuses.
        assertEquals(NOT_READY, call(MAIN, "showTotal", null).outcome);

        assertEquals("success null", call(engine, SUB, "__subscreen_ready", null).outcome);
        Reply toCustomer = call(MAIN, "showTotal", args("total", 1250));
        // The call reached the secondary Dart side with the same method and arguments, and nothing
        // else reached any Dart side.
        assertEquals(List.of("showTotal {total=1250}"), toDart);
        // Answering the queued reply answers the cashier's call with the same value.
        waiting.poll().success("shown");
        assertEquals("success shown", toCustomer.outcome);

        // Calls also go the other way, from the secondary side to the main side, errors included.
        Reply toCashier = call(engine, SUB, "customerTapped", null);
        waiting.poll().error("BUSY", "cashier busy", null);
        assertEquals("error BUSY cashier busy null", toCashier.outcome);
    }

    @Test
    public void unansweredCallsTimeOutAfterFiveSecondsOrCloseWithTheScreen() {
        show(true);
        Reply slow = call(MAIN, "showTotal", null);
        // Time is advanced on the looper: 4999 ms leaves the call open and one more reaches the
        // five-second limit.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertNull(slow.outcome);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        String timeout = "error SUBSCREEN_TIMEOUT Receiver did not acknowledge within five seconds null";
        assertEquals(timeout, slow.outcome);
        // A late answer after the timeout does not change the outcome.
        waiting.poll().success("late");
        assertEquals(timeout, slow.outcome);

        Reply pending = call(MAIN, "showTotal", null);
        // Cancelling closes pending calls with SUBSCREEN_CLOSED, drops the engine and dismisses
        // the dialog; later calls are refused again.
        assertEquals("success null", call(MAIN, "doubleScreenCancel", null).outcome);
        assertEquals("error SUBSCREEN_CLOSED Secondary screen was closed null", pending.outcome);
        assertNull(SubscreenManager.Companion.getInstance().getEngine());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(NOT_READY, call(MAIN, "showTotal", null).outcome);
    }
}
