/*
 * Singleton that asks, in one system dialog, for every dangerous permission the app's manifest
 * declares and the user has not yet granted, using request code 2. The user's answer arrives in
 * the activity's onRequestPermissionsResult.
 */
package com.hyphenate.chat.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    private static PermissionsManager instance = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return instance;
    }

    /** Requests the dangerous manifest permissions not yet granted; onGranted when there are none. */
    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        PackageManager pm = activity.getPackageManager();
        List<String> missing = new ArrayList<String>();
        // Stays empty when the package lookup fails, so the loop is skipped and onGranted runs.
        String[] requested = new String[0];
        try {
            requested = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        for (String permission : requested) {
            try {
                // Masking with PROTECTION_MASK_BASE drops the flag bits, so a dangerous level
                // carrying extra flags still compares equal.
                int level = pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                if (level == PermissionInfo.PROTECTION_DANGEROUS
                        && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // unknown to this system
            }
        }
        // onGranted is called synchronously only here; when a request is made, this method calls
        // neither callback.
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 2);
        }
    }
}
