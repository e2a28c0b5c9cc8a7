/*
 * Stand-in for androidx core's permission request (not served): the activity's own request.
 */
package activity;

import android.app.Activity;

public final class PermissionRequest {
    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
