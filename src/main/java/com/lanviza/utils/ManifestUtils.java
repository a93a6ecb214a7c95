/*
 * Answers questions about the running app's own package through its PackageManager: whether an
 * activity class has a manifest entry, and the package's name, version name and version code.
 * Failed lookups become false, null or 0 instead of throwing, and getPackageInfo is shared with
 * PermissionUtils, which passes its own flags.
 */
package com.lanviza.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * What the app's manifest declares, read from the PackageManager.
 */
public class ManifestUtils {

    /**
     * Looks the class up as a component of this package with no extra flags; a
     * NameNotFoundException means there is no manifest entry for it.
     */
    public static boolean isActivityDeclared(Context context, Class activityClass) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Package-private so that other classes in this package can ask for extra flags; returns null
     * when the package can't be found.
     */
    static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
