package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.helper.PermissionsManager;

/**
 * Implemented by activities that ask for runtime permissions through a PermissionsManager
 * (they forward onRequestPermissionsResult to it).
 */
public interface ActionPermission {
    PermissionsManager getPermissionManager();
}
