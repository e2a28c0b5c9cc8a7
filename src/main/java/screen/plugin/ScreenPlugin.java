/*
 * Bridges a main Flutter engine and a secondary-screen engine that SubscreenManager creates, and
 * relays method calls between them with a five-second timeout. The main channel answers a fixed
 * set of screen commands itself and forwards every other call to the secondary engine once the
 * screen is showing and ready. The secondary channel forwards its calls back the other way.
 * SubscreenManager callbacks registered on activity attach create or tear down the secondary channel
 * and push status over the event channel. Every forwarded call stays in pendingTimeouts until it
 * is answered, times out or the secondary channel is reset.
 */
package screen.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.subscreen.OneShotResult;
import app.subscreen.SubscreenBoolRes;
import app.subscreen.SubscreenManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ScreenPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    public static final Companion Companion = new Companion();
    // Plugins to register on the secondary engine once it exists
    public static ArrayList<FlutterPlugin> plugins = new ArrayList<>();
    /**
     * Set through Companion.setDisabled and read only in onAttachedToEngine, so it must be set
     * before the plugin attaches to an engine to take effect.
     */
    public static boolean disabledFlag;
    /**
     * Points at the most recently attached instance that is not disabled, and is cleared in
     * onDetachedFromEngine.
     */
    public static ScreenPlugin instance;
    public ActivityPluginBinding activityBinding;
    public Context context;
    /**
     * Non-null only while a Dart listener is subscribed to the status stream; emitStatus drops
     * updates otherwise.
     */
    public EventChannel.EventSink statusSink;
    public EventChannel statusChannel;
    public MethodChannel mainChannel;
    /**
     * Channel on the current secondary engine; null until SubscreenManager reports an engine, and
     * null again after resetSecondaryChannel.
     */
    public MethodChannel secondaryChannel;
    /**
     * Copied from disabledFlag at engine attach; every lifecycle callback returns early when it is
     * set, so later changes to the flag do not affect this instance.
     */
    public boolean skipAttach;
    /**
     * Main-looper handler that runs the timeout callbacks, so timeouts fire on the platform
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Forwarded calls still waiting for a reply, with their timeout callbacks
    public final Map<OneShotResult, Runnable> pendingTimeouts = new LinkedHashMap<>();
    /**
     * ActivityAware plugins added to the secondary engine by attachSubPlugins; each gets
     * onDetachedFromActivity when the secondary channel is reset.
     */
    public final List<ActivityAware> attachedPlugins = new ArrayList<>();

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        if (this.skipAttach) {
            return;
        }
        this.activityBinding = binding;
        // The three callbacks are registered before attach, so any engine or status change that
        // attach triggers reaches this instance.
        getScreenManager().setEngineConfigurator(engine -> {
            createSecondaryChannel(engine);
            return Unit.INSTANCE;
        });
        getScreenManager().setReleaseCallback(() -> {
            resetSecondaryChannel();
            return Unit.INSTANCE;
        });
        getScreenManager().setOnUpdate(() -> {
            emitStatus();
            return Unit.INSTANCE;
        });
        SubscreenManager screenManager = getScreenManager();
        Activity activity = binding.getActivity();
        Context context = this.context;
        screenManager.attach(activity, context.getResources().getBoolean(SubscreenBoolRes.resId));
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // A disabled instance stays inert for its whole lifetime
        this.skipAttach = disabledFlag;
        if (disabledFlag) {
            return;
        }
        instance = this;
        this.context = binding.getApplicationContext();
        // Calls on this channel from the main engine's Dart side are handled by onMethodCall.
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "screen_plugin_main_channel");
        methodChannel.setMethodCallHandler(this);
        this.mainChannel = methodChannel;
        EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(), "screen_plugin_status");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                ScreenPlugin.this.statusSink = sink;
                // Sends the current status at once, so a new listener does not wait for the next
                // change.
                ScreenPlugin.this.emitStatus();
            }

            @Override
            public void onCancel(Object arguments) {
                ScreenPlugin.this.statusSink = null;
            }
        });
        this.statusChannel = eventChannel;
    }

    @Override
    public void onDetachedFromActivity() {
        if (this.skipAttach) {
            return;
        }
        // Full activity detach, as opposed to detach(true) used for configuration changes.
        getScreenManager().detach(false);
        this.activityBinding = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        if (this.skipAttach) {
            return;
        }
        // Tears down in order: the screen manager, then the secondary channel with its pending
        // calls, then the main channels, then the shared static state.
        getScreenManager().detach(false);
        resetSecondaryChannel();
        MethodChannel methodChannel = this.mainChannel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.mainChannel = null;
        EventChannel eventChannel = this.statusChannel;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        this.statusChannel = null;
        this.statusSink = null;
        this.activityBinding = null;
        instance = null;
        // Because the static list is cleared, plugins must be registered again before a later
        // engine attach can add them to a secondary engine.
        plugins.clear();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Re-runs the full attach, registering the SubscreenManager callbacks again with the new
        // binding.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        if (this.skipAttach) {
            return;
        }
        // Passes true to mark a configuration-change detach, unlike the full detach in
        // onDetachedFromActivity.
        getScreenManager().detach(true);
        this.activityBinding = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intent intent;
        try {
            String method = call.method;
            if (method != null) {
                switch (method) {
                case "checkOverlayPermission":
                    result.success(getScreenManager().canDrawOverlays());
                    return;
                case "getStatus":
                    result.success(getScreenManager().getStatus());
                    return;
                case "doubleScreenCancel":
                    getScreenManager().disable();
                    result.success(null);
                    return;
                case "supportDoubleScreen":
                    result.success(getScreenManager().isAvailable());
                    return;
                case "doubleScreenShow":
                    getScreenManager().enable();
                    result.success(null);
                    return;
                case "requestOverlayPermission":
                    Context context = this.context;
                    // The settings screen is started from the application context rather than from
                    // the activity binding.
                    intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    result.success(null);
                    return;
                }
            }
            // Any other call is passed on to the secondary screen
            if (!getScreenManager().isEnabled() || !getScreenManager().isReady()) {
                // Both checks must pass; for example, a shown screen whose Dart side has not yet
                // sent __subscreen_ready still gets this error.
                result.error("SUBSCREEN_NOT_READY", "Secondary screen is closed or not ready", null);
                return;
            } else {
                forwardToSecondary(this.secondaryChannel, call, result);
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions from SubscreenManager, the intent launch or forwarding are
            // caught, and their message becomes the error text.
            result.error("SUBSCREEN_OPERATION_FAILED", e.getMessage(), null);
        }
    }

    /**
     * Called on SubscreenManager status changes, when a new listener subscribes and after the ready
     * handshake; does nothing when no one is listening.
     */
    public final void emitStatus() {
        EventChannel.EventSink eventSink = this.statusSink;
        if (eventSink != null) {
            eventSink.success(getScreenManager().getStatus());
        }
    }

    /**
     * Runs when SubscreenManager reports a new secondary engine; the handler captures that engine, so
     * calls arriving after the engine was replaced are rejected.
     */
    public final void createSecondaryChannel(FlutterEngine engine) {
        MethodChannel methodChannel = new MethodChannel(engine.getDartExecutor(), "screen_plugin_sub_channel");
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (ScreenPlugin.this.getScreenManager().getEngine() != engine) {
                    result.error("SUBSCREEN_CLOSED", "Secondary engine has been replaced", null);
                    return;
                }
                // The secondary Dart side sends __subscreen_ready once it is listening; only after
                // that does onMethodCall forward main-side calls to it.
                if ("__subscreen_ready".equals(call.method)) {
                    ScreenPlugin.this.getScreenManager().setReady(true);
                    result.success(null);
                    ScreenPlugin.this.emitStatus();
                } else {
                    // Calls from the secondary screen go back to the main channel
                    ScreenPlugin.this.forwardToSecondary(ScreenPlugin.this.mainChannel, call, result);
                }
            }
        });
        // The channel is stored before sub-plugins attach; attachSubPlugins reads the engine from
        // SubscreenManager and does nothing if it is null.
        this.secondaryChannel = methodChannel;
        attachSubPlugins();
    }

    /**
     * Runs on engine destruction and engine detach: it stops the secondary channel, fails every
     * pending forwarded call with SUBSCREEN_CLOSED and detaches sub-plugins from the activity.
     */
    public final void resetSecondaryChannel() {
        MethodChannel methodChannel = this.secondaryChannel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.secondaryChannel = null;
        // Iterate over a copy, since each reply removes its entry
        Iterator<OneShotResult> it = new ArrayList<>(this.pendingTimeouts.keySet()).iterator();
        while (it.hasNext()) {
            it.next().complete(new Function1<MethodChannel.Result, Unit>() {
                @Override
                public Unit invoke(MethodChannel.Result reply) {
                    reply.error("SUBSCREEN_CLOSED", "Secondary screen was closed", null);
                    return Unit.INSTANCE;
                }
            });
        }
        Iterator<ActivityAware> attachedIterator = this.attachedPlugins.iterator();
        while (attachedIterator.hasNext()) {
            attachedIterator.next().onDetachedFromActivity();
        }
        this.attachedPlugins.clear();
    }

    /**
     * Adds each registered plugin to the secondary engine at most once per class; for example, two
     * instances of the same class in plugins result in only the first being added.
     */
    public final void attachSubPlugins() {
        FlutterEngine engine = getScreenManager().getEngine();
        if (engine == null) {
            return;
        }
        Iterator<FlutterPlugin> it = plugins.iterator();
        while (it.hasNext()) {
            FlutterPlugin flutterPlugin = it.next();
            if (!engine.getPlugins().has(flutterPlugin.getClass())) {
                engine.getPlugins().add(flutterPlugin);
                if (flutterPlugin instanceof ActivityAware) {
                    ActivityPluginBinding activityPluginBinding = this.activityBinding;
                    if (activityPluginBinding != null) {
                        ((ActivityAware) flutterPlugin).onAttachedToActivity(activityPluginBinding);
                    }
                    // Recorded even without a current activity binding, so resetSecondaryChannel
                    // still calls onDetachedFromActivity on it.
                    this.attachedPlugins.add((ActivityAware) flutterPlugin);
                }
            }
        }
    }

    /**
     * Sends the call to target and answers result once: with the receiver's reply, with
     * SUBSCREEN_TIMEOUT after 5000 ms, with SUBSCREEN_SEND_FAILED if sending throws, or with
     * SUBSCREEN_CLOSED from resetSecondaryChannel. It is used in both directions despite its name.
     */
    public final void forwardToSecondary(MethodChannel target, MethodCall call, MethodChannel.Result result) {
        if (target == null) {
            result.error("SUBSCREEN_NOT_READY", "Receiving channel is unavailable", null);
            return;
        }
        // The completion callback removes this call's timeout entry and cancels the posted
        // runnable, so a reply that arrives first keeps the timeout from firing.
        final OneShotResult pendingResult = new OneShotResult(result, new Function1<OneShotResult, Unit>() {
            @Override
            public Unit invoke(OneShotResult completed) {
                Runnable runnable = ScreenPlugin.this.pendingTimeouts.remove(completed);
                if (runnable != null) {
                    ScreenPlugin.this.handler.removeCallbacks(runnable);
                }
                return Unit.INSTANCE;
            }
        });
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                ScreenPlugin.onTimeout(pendingResult);
            }
        };
        // Registered before invokeMethod, so that even a synchronous reply finds the entry to
        // remove.
        this.pendingTimeouts.put(pendingResult, runnable);
        // Fail the call if the receiver does not answer in time
        this.handler.postDelayed(runnable, 5000L);
        try {
            target.invokeMethod(call.method, call.arguments, new ResultForwarder(pendingResult));
        } catch (RuntimeException e) {
            // A send failure completes the call with its own error, and the pending timeout is
            // then ignored.
            pendingResult.complete(new Function1<MethodChannel.Result, Unit>() {
                @Override
                public Unit invoke(MethodChannel.Result it) {
                    it.error("SUBSCREEN_SEND_FAILED", e.getMessage(), null);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Fired by the handler 5000 ms after forwarding; complete makes it a no-op if the call was
     * already answered.
     */
    public static final void onTimeout(OneShotResult pendingResult) {
        pendingResult.complete(new Function1<MethodChannel.Result, Unit>() {
            @Override
            public Unit invoke(MethodChannel.Result it) {
                it.error("SUBSCREEN_TIMEOUT", "Receiver did not acknowledge within five seconds", null);
                return Unit.INSTANCE;
            }
        });
    }

    public final SubscreenManager getScreenManager() {
        // Always the shared SubscreenManager instance, so all plugin instances work on one screen
        // state.
        return SubscreenManager.Companion.getInstance();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Affects only plugin instances that attach to an engine afterwards.
         */
        public final void setDisabled(boolean disabled) {
            ScreenPlugin.disabledFlag = disabled;
        }
    }
}
