// Stand-in for PermissionHandler of the permissions library (com.nabinbhandari.android.permissions),
// which no registry here serves. Only the callback the app overrides.
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {

    /** Called when the permission asked for in Permissions.check is granted. */
    public abstract void onGranted();
}
