package app.subscreen;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds a reply target that can be completed only once; the release callback runs before the action.
 */
public final class OneShotResult {
    /**
     * Null once completed. A null target from the start makes every complete call a no-op.
     */
    public Object value;
    public final Function1 onRelease;

    public OneShotResult(final Object target, final Function1 release) {
        Intrinsics.checkNotNullParameter(release, "release");
        this.onRelease = release;
        this.value = target;
    }

    public final void complete(final Function1 action) {
        Intrinsics.checkNotNullParameter(action, "action");
        Object value = this.value;
        if (value != null) {
            // Cleared before either callback runs, so a nested complete call does nothing.
            this.value = null;
            this.onRelease.invoke(this);
            action.invoke(value);
        }
    }
}
