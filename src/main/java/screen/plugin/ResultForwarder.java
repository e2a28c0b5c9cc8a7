/*
 * Adapts a OneShotResult to the MethodChannel.Result that the receiving engine answers, so
 * success, error and notImplemented each go through complete.
 */
package screen.plugin;

import app.subscreen.OneShotResult;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Passes a reply from the receiving side back to the original caller, at most once
public final class ResultForwarder implements MethodChannel.Result {
    /**
     * Shared with forwardToSecondary's timeout and send-failure paths, so the caller sees only
     * whichever reply comes first.
     */
    public final OneShotResult pending;

    public ResultForwarder(OneShotResult pending) {
        this.pending = pending;
    }

    @Override
    public void error(final String code, final String message, final Object details) {
        this.pending.complete(new Function1<MethodChannel.Result, Unit>() {
            @Override
            public Unit invoke(MethodChannel.Result it) {
                it.error(code, message, details);
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void success(final Object value) {
        this.pending.complete(new Function1<MethodChannel.Result, Unit>() {
            @Override
            public Unit invoke(MethodChannel.Result it) {
                it.success(value);
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void notImplemented() {
        this.pending.complete(new Function1<MethodChannel.Result, Unit>() {
            @Override
            public Unit invoke(MethodChannel.Result it) {
                it.notImplemented();
                return Unit.INSTANCE;
            }
        });
    }
}
