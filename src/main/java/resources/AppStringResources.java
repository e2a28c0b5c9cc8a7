package resources;

import com.quadazo.tea.checkstand.R;

public abstract class AppStringResources {
    /**
     * String resource id of the app name, read by MainActivity.refreshTitle.
     */
    public static int appName = R.string.app_name;
}
