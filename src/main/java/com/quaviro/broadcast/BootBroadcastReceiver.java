/*
 * Logs the action of each broadcast it receives and starts NotificationService from the receiver's
 * context, so the service can run without any activity on screen.
 */
package com.quaviro.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaviro.common.util.L;
import com.quaviro.notification.NotificationService;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        L.e("监控到的事件：" + intent.getAction());

        Intent it = new Intent(context, NotificationService.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(it);
    }

}
