/*
 * Tests of the notification path. Boot starts NotificationService, and a poll posts each message
 * of the logged-in member as a notification and acknowledges those that carry an id. A tap
 * relaunches MainTabActivity with the page when the app has no task, or opens WebviewShow over it
 * when the app is running. Notification numbers start at 100 here and go up one per message.
 */
package com.quaviro.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quaviro.MainTabActivity;
import com.quaviro.SiteTest;
import com.quaviro.broadcast.NotificationReceiver;
import com.quaviro.webview.WebviewShow;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationServiceTest extends SiteTest {
    /**
     * Shadow of the notification manager, read for the number posted and for each notification by
     * its number.
     */
    private final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private ServiceController<NotificationService> service;

    @After
    public void stopService() {
        // Destroys the service a test created so it does not outlive that test.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void bootStartsTheService() {
        // Idling the main looper delivers the boot broadcast, whose receiver queues the service
        // start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pollPostsTheMembersMessagesAndAcknowledgesThem() throws Exception {
        login("42");
        service = Robolectric.buildService(NotificationService.class).create();
        // Member 42 has two messages in the site data, ids 7 and 8; they become notifications 100
        // and 101, and both ids come back as acknowledged.
        waitFor(() -> site.acknowledged.size() == 2);
        assertEquals(2, notices.size());
        assertEquals("订单已发货", text(100, Notification.EXTRA_TITLE));
        assertEquals("恭喜您成为高级会员", text(101, Notification.EXTRA_TEXT));
        assertTrue(site.acknowledged.containsAll(Arrays.asList("7", "8")));
    }

    @Test
    public void messageWithoutIdIsShownButNotAcknowledged() throws Exception {
        login("43");
        // Member 43's single message has no id: it is posted but never acknowledged.
        service = Robolectric.buildService(NotificationService.class).create();
        waitFor(() -> notices.size() == 1);
        // An empty message on m_handler triggers another poll without waiting, and the same
        // message is posted again as 101.
        service.get().m_handler.sendMessage(service.get().m_handler.obtainMessage());
        waitFor(() -> notices.size() == 2);
        assertTrue(site.acknowledged.isEmpty());
        // Without an id the page takes the notification's own number.
        assertEquals("https://m.service.example/members/pms_list.html?msg_id=101&msg_type=pms", page(shadowOf(notices.getNotification(101).contentIntent).getSavedIntent()).getString("webUrl"));
    }

    @Test
    public void tapWhileTheAppIsClosedRelaunchesItWithThePage() throws Exception {
        login("42");
        service = Robolectric.buildService(NotificationService.class).create();
        waitFor(() -> notices.size() == 2);
        // Sending the content intent delivers it to the receiver, and since no running task is
        // reported, the app is relaunched.
        notices.getNotification(100).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), launch.getComponent().getClassName());
        // The older notification keeps its own page.
        assertEquals("https://m.service.example/members/pms_list.html?msg_id=7&msg_type=pms", page(launch).getString("webUrl"));
        assertEquals("gone", page(launch).getString("visible_more"));
    }

    @Test
    public void tapWhileTheAppRunsOpensThePageOverIt() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainTabActivity.class);
        // A running task whose base activity is MainTabActivity makes SystemUtils.isAppAlive
        // report the app as alive.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Bundle args = new Bundle();
        args.putString("webUrl", "https://m.service.example/members/pms_list.html?msg_id=7&msg_type=pms");
        args.putString("visible_more", "gone");
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("argsBundle", args));
        shadowOf(Looper.getMainLooper()).idle();
        // Two activities start in this order: WebviewShow with the page first, then
        // MainTabActivity.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewShow.class.getName(), page.getComponent().getClassName());
        assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(args.getString("webUrl"), page.getStringExtra("webUrl"));
        assertEquals("gone", page.getStringExtra("visible_more"));
    }

    private String text(int id, String key) {
        return notices.getNotification(id).extras.getCharSequence(key).toString();
    }

    private static Bundle page(Intent intent) {
        // The page and its visible_more flag travel inside the argsBundle extra, the same extra
        // MainTabActivity reads.
        return intent.getBundleExtra("argsBundle");
    }
}
