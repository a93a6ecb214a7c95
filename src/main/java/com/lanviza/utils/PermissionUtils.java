/*
 * Reports whether the app's manifest requests REQUEST_INSTALL_PACKAGES by reading the package's
 * requested permissions, fetched with GET_PERMISSIONS through ManifestUtils.
 */
package com.lanviza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * Whether REQUEST_INSTALL_PACKAGES is among the permissions the app's manifest requests.
     */
    public static boolean hasInstallPackagesPermission(Context context) {
        PackageInfo info = ManifestUtils.getPackageInfo(context, PackageManager.GET_PERMISSIONS);
        // Missing package info or a null permission list both give false.
        return info != null && info.requestedPermissions != null
                && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
    }
}
