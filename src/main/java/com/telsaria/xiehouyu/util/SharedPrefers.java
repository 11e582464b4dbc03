package com.telsaria.xiehouyu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefers {
    // 两个内置数据库共用的表名
    public static String sqlTableName = "xiehouyu";

    // 是否是本版本的第一次运行
    public static boolean isThisVerFstRun = false;

    private static final String PREFS_NAME = "xiehouyu";
    private static final String KEY_VERSION_CODE = "version_code";

    /**
     * Sets isThisVerFstRun when the version code stored on the last run differs from this one,
     * then stores this one. Call it before the databases are set up.
     */
    public static void checkThisVerFstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int code = CommonUtil.getPackageVersionCode(context);
        isThisVerFstRun = prefs.getInt(KEY_VERSION_CODE, -1) != code;
        prefs.edit().putInt(KEY_VERSION_CODE, code).apply();
    }
}
