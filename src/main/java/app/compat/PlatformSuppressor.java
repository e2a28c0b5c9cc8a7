/*
 * Routes Kotlin's suppressed-exception hook to the JDK's Throwable.addSuppressed when the detected
 * Android SDK level is at least 19, and otherwise to the base implementation. SdkVersion's static
 * initializer reads the SDK level once, and isAtLeast treats a missing level as passing.
 */
package app.compat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;

public abstract class PlatformSuppressor extends PlatformImplementations {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // On a non-Android JVM sdkInt is null, so this branch is taken.
        if (isAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    // An unknown SDK level counts as supported.
    public final boolean isAtLeast(int minSdk) {
        Integer sdkInt = SdkVersion.sdkInt;
        return sdkInt == null || sdkInt.intValue() >= minSdk;
    }

    public static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();

        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; stays null off Android or when not positive.
        static {
            Integer fallback = null;
            Integer value;
            try {
                Class<?> buildClass = Class.forName("android.os.Build$VERSION");
                Field sdkField = buildClass.getField("SDK_INT");
                Object sdkValue = sdkField.get(null);
                value = sdkValue instanceof Integer ? (Integer) sdkValue : null;
            } catch (Throwable ignored) {
                value = null;
            }
            // A zero or negative reading, such as 0, is discarded and sdkInt stays null.
            if (value != null && value.intValue() > 0) {
                fallback = value;
            }
            sdkInt = fallback;
        }
    }
}
