/*
 * Reads the app's debuggable flag and its installed version from the package manager. The version
 * comes back as a two-element array, or null if the lookup fails.
 */
package org.peldevo.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class FlyVersionUtils {
    /**
     * 判断当前应用是否为debug版本
     */
    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 取得当前应用的版本：{versionCode(Long), versionName(String)}，读取失败时返回null
     */
    public static Object[] getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int versionCode is widened to long, so 12 becomes 12L. versionName may be null.
            return new Object[]{(long) info.versionCode, info.versionName};
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
