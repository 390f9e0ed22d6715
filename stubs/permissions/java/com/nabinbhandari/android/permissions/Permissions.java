// Stand-in for Permissions of the permissions library (com.nabinbhandari.android.permissions),
// which no registry here serves. It runs the handler when the permission is already granted, and
// otherwise asks for it through the activity; the user then chooses the action again.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {

    /** Request code used with Activity.requestPermissions. */
    public static final int REQUEST_CODE = 6739;

    public static void check(Context context, String permission, String rationale,
                             PermissionHandler handler) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }
}
