package com.dalmeria.inevent.listener;

import java.util.List;

/**
 * Outcome of PermissionsManager.doCheckForPermissions for one request code.
 */
public interface PermissionCallbacks {

    // Every permission was granted before asking
    void onPermissionsAlreadyGranted(int requestCode, List<String> perms);

    // The user granted every permission asked for
    void onPermissionsGranted(int requestCode, List<String> perms);

    // At least one permission was refused; perms holds the refused ones
    void onPermissionsDenied(int requestCode, List<String> perms);
}
