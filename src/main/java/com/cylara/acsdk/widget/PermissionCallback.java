/*
 * Result of a runtime permission request made through PermissionHelper.
 */
package com.cylara.acsdk.widget;

public interface PermissionCallback {
    void onGranted(String[] permissions);

    void onDenied(String[] permissions);
}
