package com.hyphenate.chat.runtimepermissions;

/**
 * The answer to a permission request made through PermissionsManager.
 */
public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
