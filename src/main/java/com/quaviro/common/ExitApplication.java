/*
 * Lazily created, process-wide singleton that keeps the open activities in the order they were
 * added. getInstance is synchronized so only one list is ever made. Callers must remove each
 * activity they add, since nothing here clears the list.
 */
package com.quaviro.common;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 简介：打开的界面列表
 */
public class ExitApplication {
    private static ExitApplication instance;
    private List<Activity> activityList = new LinkedList<Activity>();

    public static synchronized ExitApplication getInstance() {
        if (instance == null) {
            instance = new ExitApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }
}
