/*
 * Reads the app's versionCode from the package manager, and returns 0 after printing the stack
 * trace if the app's own package isn't found.
 */
package com.telsaria.xiehouyu.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CommonUtil {

    // 获取清单文件里的 versionCode
    public static int getPackageVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
