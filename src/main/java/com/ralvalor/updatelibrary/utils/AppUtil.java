/*
 * Reads the installed versionName through PackageManager; a package that is not found gives an
 * empty string instead of an exception.
 */
package com.ralvalor.updatelibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
    /**
     * 当前安装的版本号(versionName)
     */
    public static String getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
