/*
 * Unit tests for two compatibility helpers: addSuppressed on PlatformSuppressor and the Kotlin
 * cast function in casts.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import casts.TypeCastsKt;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.junit.Test;

import java.io.IOException;

public class CompatTest {
    @Test
    public void addSuppressedAttachesTheExceptionAndRejectsNull() {
        // An empty anonymous subclass, so the addSuppressed tested is the type's own.
        PlatformSuppressor suppressor = new PlatformSuppressor() {
        };
        Throwable cause = new IllegalStateException("cause");
        Throwable exception = new IOException("closing");
        suppressor.addSuppressed(cause, exception);
        // The exception lands in the cause's suppressed list, not the other way round.
        assertArrayEquals(new Throwable[]{exception}, cause.getSuppressed());
        assertThrows(NullPointerException.class, () -> suppressor.addSuppressed(null, exception));
    }

    @Test
    public void castReturnsInstancesAndThrowsForOthersAndNull() {
        KClass<String> text = JvmClassMappingKt.getKotlinClass(String.class);
        assertEquals("a", TypeCastsKt.cast(text, "a"));
        // A non-instance throws ClassCastException naming the Kotlin class; null throws too rather
        // than passing through.
        ClassCastException wrong = assertThrows(ClassCastException.class, () -> TypeCastsKt.cast(text, 1));
        assertEquals("Value cannot be cast to kotlin.String", wrong.getMessage());
        assertThrows(ClassCastException.class, () -> TypeCastsKt.cast(text, null));
    }
}
