/*
 * Reports whether the device currently has an active network that is available, using
 * ConnectivityManager; when there is no active network, it logs this and returns false.
 */
package com.quaviro.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 简介：网络判断
 */
public class NetUtil {
    public static boolean isNetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            // 当前网络是连接的
            return true;
        } else {
            L.i("没有可用网络");
            return false;
        }
    }
}
