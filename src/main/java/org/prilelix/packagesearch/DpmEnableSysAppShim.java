package org.prilelix.packagesearch;

import android.app.admin.DevicePolicyManager;

/**
 * Calls the {@link DevicePolicyManager} {@link DevicePolicyManager#enableSystemApp(ComponentName, String)} method
 * without an admin component
 */
public class DpmEnableSysAppShim {

    // avoid instantiating this class
    private DpmEnableSysAppShim() {
    }

    /**
     * Call {@link DevicePolicyManager#enableSystemApp(ComponentName, String)} with a null {@link ComponentName}
     * for callers with {@link DevicePolicyManager#DELEGATION_ENABLE_SYSTEM_APP} delegated scope
     *
     * @param dpm         {@link DevicePolicyManager} instance
     * @param packageName Package ID of app
     */
    public static void enableSystemAppAsDelegate(DevicePolicyManager dpm, String packageName) {
        // The null admin only works when the caller holds the enable-system-app delegated scope,
        // otherwise the platform throws SecurityException; the package must already exist on the
        // device as a system app.
        dpm.enableSystemApp(null, packageName);
    }
}
