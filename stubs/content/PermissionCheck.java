/*
 * Stand-in for androidx core's permission check (not served): the context's own check.
 */
package content;

import android.content.Context;

public final class PermissionCheck {
    public static int check(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
