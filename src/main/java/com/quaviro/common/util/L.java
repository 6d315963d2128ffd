/*
 * Writes error and info messages to the Android log under the single tag quaviro.
 */
package com.quaviro.common.util;

import android.util.Log;

/**
 * 简介：日志输出
 */
public class L {
    private static final String TAG = "quaviro";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
