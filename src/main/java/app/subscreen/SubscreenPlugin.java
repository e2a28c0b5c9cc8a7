/*
 * Bridges Flutter method calls between the main engine's channel and a second engine's channel,
 * and streams SubscreenManager status over an event channel. onAttachedToEngine opens the main and
 * status channels. onAttachedToActivity then gives the manager three callbacks: one opens the
 * secondary channel when an engine is configured, one tears it down on release, and one pushes
 * status on update. Main-side calls not handled locally are relayed to the secondary engine, and
 * secondary-side calls other than the ready signal are relayed back to the main side. Each relayed
 * call is answered at most once, by whichever comes first: the reply, a five-second timeout, a
 * send failure or the secondary screen closing.
 */
package app.subscreen;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Flutter plugin that relays method calls between the main engine and the secondary screen's engine.
 */
public final class SubscreenPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Static entry point whose setSuppressed writes subscreenSuppressed. The flag is copied into
     * disabled in onAttachedToEngine, so it only affects engines attached afterwards.
     */
    public static final Companion companion = new Companion();
    /**
     * Set by onAttachedToEngine when not suppressed, and set to null by onDetachedFromEngine.
     */
    public static SubscreenPlugin instance;
    public static boolean subscreenSuppressed;
    public MethodChannel mainChannel;
    public EventChannel statusChannel;
    /**
     * Non-null only while a Dart listener is subscribed to the status stream; pushStatus does
     * nothing otherwise.
     */
    public EventChannel.EventSink eventSink;
    public Context appContext;
    /**
     * Current activity binding, null between detach and reattach. ActivityAware plugins added
     * during that gap are tracked but not attached.
     */
    public ActivityPluginBinding activityBinding;

    /**
     * Channel on the secondary engine; replaced each time the manager configures an engine and
     * nulled by releaseSecondaryState.
     */
    public MethodChannel secondaryChannel;
    /**
     * Timeout runnables are posted here, so they run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each unanswered relayed call to its timeout runnable. OneShotResult defines no equals,
     * so entries are keyed by instance, and they leave the map through cancelTimeout when the call
     * completes.
     */
    public final Map<OneShotResult, Runnable> pendingTimeouts = new LinkedHashMap<>();
    public final List<ActivityAware> attachedPlugins = new ArrayList<>();
    /**
     * Copied from subscreenSuppressed at engine attach; when true, every lifecycle callback
     * returns early and no channel is opened.
     */
    public boolean disabled;

    /** Plugins to register on the secondary engine once it exists. */
    public static ArrayList<FlutterPlugin> pendingPlugins = new ArrayList<>();

    public final SubscreenManager getManager() {
        return SubscreenManager.Companion.getInstance();
    }

    /**
     * Registers queued plugins on the manager's current engine and does nothing when there is
     * none. pendingPlugins is not cleared here, so a later engine receives the same plugins.
     */
    public final void attachPlugins() {
        FlutterEngine flutterEngine = getManager().getEngine();
        if (flutterEngine == null) {
            return;
        }
        for (FlutterPlugin plugin : pendingPlugins) {
            // Skips a plugin whose class is already registered on this engine, so repeated calls
            // add no duplicates.
            if (flutterEngine.getPlugins().has(plugin.getClass())) {
                continue;
            }
            flutterEngine.getPlugins().add(plugin);
            if (!(plugin instanceof ActivityAware)) {
                continue;
            }
            // Attaches the plugin to the activity only if one is bound right now; it is tracked in
            // attachedPlugins either way.
            if (activityBinding != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
            attachedPlugins.add((ActivityAware) plugin);
        }
    }

    /**
     * Tears down the secondary side: unhooks its channel handler, fails every pending relayed call
     * with SUBSCREEN_CLOSED, and detaches the tracked plugins from the activity.
     */
    public final void releaseSecondaryState() {
        final MethodChannel channel = secondaryChannel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        secondaryChannel = null;
        // Iterate over a copy: completing a pending call removes it from the map.
        for (OneShotResult oneShotResult : CollectionsKt.toList(this.pendingTimeouts.keySet())) {
            // Each completion runs cancelTimeout through the release callback, which removes the
            // entry and its posted timeout. This covers calls relayed in both directions.
            oneShotResult.complete(result -> replySubscreenClosed((MethodChannel.Result) result));
        }
        for (ActivityAware activityAware : attachedPlugins) {
            activityAware.onDetachedFromActivity();
        }
        attachedPlugins.clear();
    }

    /**
     * Reached through the engine configurator. The handler captures this engine, so calls later
     * arriving from a replaced engine are rejected in handleSecondaryCall.
     */
    public final void openSecondaryChannel(final FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), "screen_plugin_sub_channel");
        channel.setMethodCallHandler((call, result) -> {
            handleSecondaryCall(this, flutterEngine, call, result);
        });
        secondaryChannel = channel;
        attachPlugins();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        Intrinsics.checkNotNullParameter(activityPluginBinding, "binding");
        if (disabled) {
            return;
        }
        activityBinding = activityPluginBinding;
        getManager().setEngineConfigurator(flutterEngine -> {
            createSecondaryChannel(this, flutterEngine);
            return Unit.INSTANCE;
        });
        getManager().setReleaseCallback(() -> {
            clearSecondaryChannel(this);
            return Unit.INSTANCE;
        });
        getManager().setOnUpdate(() -> {
            emitStatus(this);
            return Unit.INSTANCE;
        });
        SubscreenManager manager = getManager();
        Activity activity = activityPluginBinding.getActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
        Context context = appContext;
        // throwUninitializedPropertyAccessException always throws, so context is non-null past
        // this check; it is null only if onAttachedToEngine has not run.
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
        }
        manager.attach(activity, context.getResources().getBoolean(SubscreenBoolRes.resId));
    }

    @Override
    public void onAttachedToEngine(final FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "binding");
        boolean suppressed = subscreenSuppressed;
        disabled = suppressed;
        if (suppressed) {
            return;
        }
        instance = this;
        appContext = flutterPluginBinding.getApplicationContext();
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "screen_plugin_main_channel");
        channel.setMethodCallHandler(this);
        mainChannel = channel;
        EventChannel statusEvents = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "screen_plugin_status");
        statusEvents.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                Intrinsics.checkNotNullParameter(eventSink, "sink");
                setEventSink(SubscreenPlugin.this, eventSink);
                // A new subscriber gets the current status at once instead of waiting for the next
                // manager update.
                emitStatus(SubscreenPlugin.this);
            }

            @Override
            public void onCancel(Object arguments) {
                // Dropping the sink makes pushStatus stop sending.
                setEventSink(SubscreenPlugin.this, null);
            }
        });
        statusChannel = statusEvents;
    }

    @Override
    public void onDetachedFromActivity() {
        if (disabled) {
            return;
        }
        // Passes false, whereas the configuration-change path below passes true.
        getManager().detach(false);
        activityBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        if (disabled) {
            return;
        }
        getManager().detach(true);
        activityBinding = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        if (disabled) {
            return;
        }
        // Detaches the manager, then fails pending relayed calls and unhooks both main-side
        // channels and the activity binding.
        getManager().detach(false);
        releaseSecondaryState();
        MethodChannel channel = this.mainChannel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        this.mainChannel = null;
        EventChannel events = this.statusChannel;
        if (events != null) {
            events.setStreamHandler(null);
        }
        this.statusChannel = null;
        this.eventSink = null;
        this.activityBinding = null;
        instance = null;
        // Empties the shared static list, so plugins must be queued again before a later engine
        // can receive them.
        pendingPlugins.clear();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(methodCall, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            String method = methodCall.method;
            if (method != null) {
                switch (method) {
                    case "getStatus":
                        result.success(getManager().getStatus());
                        return;
                    case "checkOverlayPermission":
                        result.success(getManager().canDrawOverlays());
                        return;
                    case "requestOverlayPermission":
                        Context context = appContext;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                        }
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                        // Starting an activity from the application context rather than an
                        // Activity requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // Replies right away without waiting for the user's choice; the outcome
                        // can be queried afterwards with checkOverlayPermission.
                        result.success(null);
                        return;
                    case "doubleScreenShow":
                        getManager().enable();
                        result.success(null);
                        return;
                    case "doubleScreenCancel":
                        getManager().disable();
                        result.success(null);
                        return;
                    case "supportDoubleScreen":
                        result.success(getManager().isAvailable());
                        return;
                    default:
                        break;
                }
            }
            // Relaying needs the manager to be both enabled and ready. Ready is set when the
            // secondary side sends __subscreen_ready.
            if (!getManager().isEnabled() || !getManager().isReady()) {
                result.error("SUBSCREEN_NOT_READY", "Secondary screen is closed or not ready", null);
            } else {
                forwardToSecondary(this.secondaryChannel, methodCall, result);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions from the manager or from starting the settings screen become an
            // error reply instead of propagating out of the handler.
            result.error("SUBSCREEN_OPERATION_FAILED", e.getMessage(), null);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        Intrinsics.checkNotNullParameter(activityPluginBinding, "binding");
        onAttachedToActivity(activityPluginBinding);
    }

    /**
     * Sends the manager's status to the stream if a listener is subscribed. It runs on listen, on
     * manager updates and after the ready signal.
     */
    public final void pushStatus() {
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(getManager().getStatus());
        }
    }

    /** Forwards a call to the other engine and fails it if no reply arrives within five seconds. */
    public final void forwardToSecondary(MethodChannel methodChannel, final MethodCall methodCall, MethodChannel.Result result) {
        // A null channel fails the call at once, and no timeout is scheduled.
        if (methodChannel == null) {
            result.error("SUBSCREEN_NOT_READY", "Receiving channel is unavailable", null);
            return;
        }

        // The release callback cancels the timeout, so whichever outcome completes the call first
        // also removes the map entry and the posted runnable.
        final OneShotResult oneShotResult = new OneShotResult(result, oneShot -> cancelTimeout(this, (OneShotResult) oneShot));
        final Runnable runnable = () -> {
            scheduleTimeout(oneShotResult);
        };
        // The entry is registered before sending, so a reply that arrives synchronously still
        // finds and cancels its timeout.
        pendingTimeouts.put(oneShotResult, runnable);
        // Example: a call sent at t that is answered at t+2s completes and its runnable is
        // removed. A reply at t+6s finds the call already completed by the timeout and is dropped.
        mainHandler.postDelayed(runnable, 5000L);

        try {
            methodChannel.invokeMethod(methodCall.method, methodCall.arguments, new RelayResult(oneShotResult));
        } catch (RuntimeException e) {
            // A send that throws completes the call with SUBSCREEN_SEND_FAILED, which also cancels
            // its timeout.
            oneShotResult.complete(reply -> replySendFailed(e, (MethodChannel.Result) reply));
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public final void setSuppressed(boolean suppressed) {
            SubscreenPlugin.setSubscreenSuppressed(suppressed);
        }
    }

    /**
     * Static bridges called from the lambdas handed to the manager and to the status stream
     * handler.
     */
    public static final void clearSecondaryChannel(final SubscreenPlugin subscreenPlugin) {
        subscreenPlugin.releaseSecondaryState();
    }

    public static final void createSecondaryChannel(final SubscreenPlugin subscreenPlugin, final FlutterEngine flutterEngine) {
        subscreenPlugin.openSecondaryChannel(flutterEngine);
    }

    public static final void emitStatus(final SubscreenPlugin subscreenPlugin) {
        subscreenPlugin.pushStatus();
    }

    /**
     * Release callback of every relayed call. It removes the entry and cancels the posted runnable
     * if it has not run; when the timeout itself fires, only the removal has an effect.
     */
    public static final Unit cancelTimeout(final SubscreenPlugin subscreenPlugin, final OneShotResult oneShotResult) {
        Intrinsics.checkNotNullParameter(oneShotResult, "completed");
        Runnable remove = subscreenPlugin.pendingTimeouts.remove(oneShotResult);
        if (remove != null) {
            subscreenPlugin.mainHandler.removeCallbacks(remove);
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs five seconds after sending. If the call has already completed, complete does nothing.
     */
    public static final void scheduleTimeout(final OneShotResult oneShotResult) {
        oneShotResult.complete(result -> replyTimeout((MethodChannel.Result) result));
    }

    public static final Unit replyTimeout(MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "it");
        result.error("SUBSCREEN_TIMEOUT", "Receiver did not acknowledge within five seconds", null);
        return Unit.INSTANCE;
    }

    /**
     * Uses the exception's message, which may be null.
     */
    public static final Unit replySendFailed(final RuntimeException runtimeException, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "it");
        result.error("SUBSCREEN_SEND_FAILED", runtimeException.getMessage(), null);
        return Unit.INSTANCE;
    }

    public static final Unit replySubscreenClosed(MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(result, "it");
        result.error("SUBSCREEN_CLOSED", "Secondary screen was closed", null);
        return Unit.INSTANCE;
    }

    public static final void setEventSink(final SubscreenPlugin subscreenPlugin, final EventChannel.EventSink eventSink) {
        subscreenPlugin.eventSink = eventSink;
    }

    public static final void setSubscreenSuppressed(final boolean suppressed) {
        subscreenSuppressed = suppressed;
    }

    /**
     * Handles calls that come from the secondary engine's Dart side over the channel opened in
     * openSecondaryChannel.
     */
    public static final void handleSecondaryCall(final SubscreenPlugin subscreenPlugin, final FlutterEngine flutterEngine, final MethodCall methodCall, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(methodCall, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // Rejects calls arriving through a handler bound to an engine the manager no longer holds;
        // engines are compared by reference.
        if (subscreenPlugin.getManager().getEngine() != flutterEngine) {
            result.error("SUBSCREEN_CLOSED", "Secondary engine has been replaced", null);
            return;
        }
        // Ready handshake: marks the manager ready so that main-side calls start being relayed,
        // replies, then pushes the new status.
        if (Intrinsics.areEqual(methodCall.method, "__subscreen_ready")) {
            subscreenPlugin.getManager().setReady(true);
            result.success(null);
            subscreenPlugin.pushStatus();
        } else {
            // Any other method is relayed the opposite way, over the main channel to the main
            // engine's Dart side, under the same five-second timeout.
            subscreenPlugin.forwardToSecondary(subscreenPlugin.mainChannel, methodCall, result);
        }
    }

    /** Passes the receiver's reply on to the waiting caller, at most once. */
    public static final class RelayResult implements MethodChannel.Result {
        /**
         * Shared completion guard; a late or repeated reply from the receiver finds it already
         * completed and is ignored.
         */
        public final OneShotResult oneShot;

        public RelayResult(final OneShotResult oneShotResult) {
            this.oneShot = oneShotResult;
        }

        /**
         * Each reply method passes the same kind of reply to the waiting caller through the guard,
         * so only the first reply, timeout or failure reaches it.
         */
        @Override
        public void error(final String code, final String message, final Object details) {
            Intrinsics.checkNotNullParameter(code, "code");
            this.oneShot.complete(reply -> replyError(code, message, details, (MethodChannel.Result) reply));
        }

        @Override
        public void notImplemented() {
            this.oneShot.complete(result -> replyNotImplemented((MethodChannel.Result) result));
        }

        @Override
        public void success(final Object value) {
            this.oneShot.complete(result -> replySuccess(value, (MethodChannel.Result) result));
        }

        /**
         * Copies code, message and details to the waiting caller unchanged.
         */
        public static final Unit replyError(final String code, final String message, final Object details, MethodChannel.Result result) {
            Intrinsics.checkNotNullParameter(result, "it");
            result.error(code, message, details);
            return Unit.INSTANCE;
        }

        public static final Unit replyNotImplemented(MethodChannel.Result result) {
            Intrinsics.checkNotNullParameter(result, "it");
            result.notImplemented();
            return Unit.INSTANCE;
        }

        public static final Unit replySuccess(final Object value, MethodChannel.Result result) {
            Intrinsics.checkNotNullParameter(result, "it");
            result.success(value);
            return Unit.INSTANCE;
        }
    }
}
