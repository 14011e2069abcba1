/*
 * Runs the runtime-permission flow for an activity and reports each outcome to the callback
 * registered under its request code. doCheckForPermissions collects the permissions not yet
 * granted and reports at once if there are none. Otherwise it asks the system directly, or first
 * shows a rationale dialog whose OK asks and whose cancel reports a denial. The pending set holds
 * codes with a dialog or system prompt open, so repeated checks do not stack prompts.
 * onRequestPermissionsResult, forwarded by the activity, clears that mark and splits the answer
 * into granted and denied.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime permissions per request code. The owning activity forwards its
 * onRequestPermissionsResult here; callbacks are registered once per code.
 */
public class PermissionsManager {

    /**
     * One callback per request code; registering again for the same code replaces the previous
     * one.
     */
    private final Map<Integer, PermissionCallbacks> callbacks = new HashMap<>();
    // codes whose system dialog is open, so a resume does not ask again
    private final Set<Integer> pending = new HashSet<>();

    public PermissionsManager() {
    }

    public PermissionCallbacks getPermissionCallbacks(int requestCode) {
        return callbacks.get(requestCode);
    }

    public void registerPermissionCallbacks(int requestCode, PermissionCallbacks permissionCallbacks) {
        callbacks.put(requestCode, permissionCallbacks);
    }

    public void doCheckForPermissions(final Activity activity, final int requestCode, int rationaleRes,
                                      final String... permissions) {
        if (activity == null) return;

        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        // With nothing missing, the callback gets every permission asked for as a new list, and no
        // prompt is shown; an empty permissions argument also ends here.
        if (missing.isEmpty()) {
            PermissionCallbacks cb = callbacks.get(requestCode);
            if (cb != null) {
                cb.onPermissionsAlreadyGranted(requestCode, new ArrayList<>(Arrays.asList(permissions)));
            }
            return;
        }

        // A rationale dialog or system prompt is already open for this code, and asking again
        // would stack a second one.
        if (pending.contains(requestCode)) return;

        // Android suggests a rationale only after an earlier refusal; one such permission is
        // enough to explain first and then ask for all the missing ones together.
        boolean showRationale = false;
        for (String permission : missing) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale = true;
                break;
            }
        }

        final String[] toAsk = missing.toArray(new String[missing.size()]);
        // Without a rationale string (0), the permissions are asked for straight away even when
        // Android suggests a rationale.
        if (!showRationale || rationaleRes == 0) {
            request(activity, requestCode, toAsk);
            return;
        }

        // Explain first; asking happens when the user agrees
        pending.add(requestCode);
        new AlertDialog.Builder(activity)
                .setMessage(rationaleRes)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared here because request() marks the code again for the system
                        // prompt that follows.
                        pending.remove(requestCode);
                        request(activity, requestCode, toAsk);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling routes to the cancel listener below, so the Cancel button and
                        // dismissal with Back both end in the same denial.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pending.remove(requestCode);
                        PermissionCallbacks cb = callbacks.get(requestCode);
                        if (cb != null) {
                            // The denial lists only the permissions that were missing, not those
                            // already granted.
                            cb.onPermissionsDenied(requestCode, missing);
                        }
                    }
                })
                .show();
    }

    private void request(Activity activity, int requestCode, String[] permissions) {
        // The code stays pending until onRequestPermissionsResult arrives for it.
        pending.add(requestCode);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared before the callback lookup, so the mark goes even when no callback is registered
        // and a later check can ask again.
        pending.remove(requestCode);

        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                // an interrupted request comes back with no results: counted as refused
                if (grantResults != null && i < grantResults.length
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
        }

        PermissionCallbacks cb = callbacks.get(requestCode);
        if (cb == null) return;

        // Reported as granted only when every returned permission was granted; an empty answer is
        // a denial with an empty list. For example, [CAMERA, LOCATION] with results [GRANTED,
        // DENIED] reports denied [LOCATION].
        if (denied.isEmpty() && !granted.isEmpty()) {
            cb.onPermissionsGranted(requestCode, granted);
        } else {
            cb.onPermissionsDenied(requestCode, denied);
        }
    }
}
