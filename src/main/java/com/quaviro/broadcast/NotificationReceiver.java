/*
 * Turns a broadcast that carries an "argsBundle" extra into an open page. If the app's process is
 * alive, it starts MainTabActivity with WebviewShow on top and passes webUrl and visible_more
 * straight to WebviewShow. Otherwise it relaunches the package's launcher activity and packs the
 * same two values into a new "argsBundle" extra for that activity to read.
 */
package com.quaviro.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaviro.MainTabActivity;
import com.quaviro.common.util.L;
import com.quaviro.notification.SystemUtils;
import com.quaviro.webview.WebviewShow;

/** 接收消息广播
 *  根据APP是否在线，跳转到相应的网页界面
 * */
public class NotificationReceiver extends BroadcastReceiver {
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("argsBundle");

        // A broadcast without the bundle is ignored.
        if(bundle != null){
            String webUrl = bundle.getString("webUrl");
            String visible_more  = bundle.getString("visible_more");
            // Both values may be null if the bundle lacks them; they are forwarded as they are.
            boolean appStatus = SystemUtils.isAppAlive(context, "com.quaviro");

            if (appStatus) { // APP 在线
                L.e("NotificationReceiver：App在线");

                // 执行 APP唤醒、并带入指定的网页资源
                Intent mainIntent = new Intent (context, MainTabActivity.class);
                mainIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

                Intent pageIntent = new Intent (context, WebviewShow.class);
                pageIntent.putExtra("webUrl", webUrl);
                pageIntent.putExtra("visible_more", visible_more);

                // startActivities builds a back stack, so WebviewShow is shown and back returns to
                // MainTabActivity. From a receiver context, only the first intent needs NEW_TASK.
                context.startActivities(new Intent[]{mainIntent,pageIntent});

            } else { // APP 不在线
                L.e("NotificationReceiver：App不在线");

                // 重新打开APP，并带入指定的网页资源
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.quaviro");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                Bundle argsBundle = new Bundle();
                argsBundle.putString("webUrl", webUrl);
                argsBundle.putString("visible_more", visible_more);
                // 作为启动页的参数传过去
                launchIntent.putExtra("argsBundle", argsBundle);
                context.startActivity(launchIntent);
            }
        }
    }
}
