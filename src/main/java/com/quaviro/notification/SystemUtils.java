/*
 * Reports whether the app has a live task by scanning up to 100 running tasks from ActivityManager
 * for a base activity in the given package.
 */
package com.quaviro.notification;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 简介：判断APP是否在线
 */
public class SystemUtils {

    /**
     * True when one of the running tasks has its base activity in packageName.
     */
    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // A task's baseActivity can be null, hence the check; the first match returns at once.
            if (task.baseActivity != null && task.baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
