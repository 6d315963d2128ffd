/*
 * Manual end-to-end run. It starts MainTabActivity against the site data and plays the web
 * engine's part for the home page. It then prints the title, message count, push alias, the
 * notifications posted over two polls, and whether the cached ad covers the next launch.
 * Robolectric records started services without running them, so the run starts them itself through
 * ServiceController. It lets the main looper run in timed steps so replies can arrive.
 */
package com.quaviro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.webview.LcjWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import example.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=StartApp` runs the app as a phone would, against the site server
 * stand-in with stubs/site/data (or the folder named by -Dsite.data), and prints what a user sees.
 * Plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // site.data picks another data folder; the finally block stops the server even when a step
        // throws.
        SiteServer site = SiteServer.start(new File(System.getProperty("site.data", "stubs/site/data")));
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ActivityController<MainTabActivity> launch = Robolectric.buildActivity(MainTabActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            LcjWebView page = launch.get().findViewById(R.id.mWebView);
            ShadowWebView web = shadowOf(page);
            // The web engine's part: the home page reports its title, the member logs in on it.
            web.getWebChromeClient().onReceivedTitle(page, "首页-示例站点");
            // Cookies a logged-in page would set; onPageFinished then has LcjWebViewClient save
            // the login it finds for this url.
            CookieManager.getInstance().setCookie(web.getLastLoadedUrl(), "app_cookie_uid=42");
            CookieManager.getInstance().setCookie(web.getLastLoadedUrl(), "app_cookie_key=k42");
            CookieManager.getInstance().setCookie(web.getLastLoadedUrl(), "app_cookie_val=v42");
            web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
            System.out.println("page loaded: " + web.getLastLoadedUrl());
            System.out.println("title: " + ((TextView) launch.get().findViewById(R.id.actionbar_title)).getText());

            // Back on the home screen: the message count and the push binding follow the login.
            launch.pause().resume();
            // Two seconds for the message count request that the pause and resume reran in
            // onResume, and for the push binding that follows it.
            run(2000);
            printMessageCount();
            System.out.println("push alias: " + app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", "none"));

            // Starts the queued services, NotificationService and the ad download first; after
            // five seconds the second call starts whatever those queued meanwhile.
            ServiceController<?> notifications = startServices();
            run(5000);
            startServices();
            printNotifications("");

            // The system restarts the service; its next poll finds the messages acknowledged.
            notifications.destroy();
            // A new instance made from the same class and a plain intent, not from the recorded
            // one.
            startService(new Intent(app, notifications.get().getClass()));
            run(5000);
            printNotifications("after the next poll, ");
            launch.pause().resume();
            run(2000);
            printMessageCount();

            // A second launch, which reads the ad the first launch's download service cached.
            MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            ViewGroup content = again.findViewById(android.R.id.content);
            View top = content.getChildAt(content.getChildCount() - 1);
            System.out.println("launch-screen ad shows on the next start: " + (top instanceof ImageView && top.getVisibility() == View.VISIBLE));
            run(2000);
        } finally {
            site.stop();
        }
    }

    private void printMessageCount() {
        System.out.println("message count: " + app.getSharedPreferences("message_number", Context.MODE_PRIVATE).getString("message", "none"));
    }

    private void printNotifications(String when) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println(when + "notifications posted in all: " + manager.getActiveNotifications().length);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Starts the services the app asked for, which Robolectric records instead of running. */
    private ServiceController<?> startServices() throws Exception {
        // Only the first controller is kept, which on the first call is NotificationService, the
        // first service onCreate queued.
        ServiceController<?> first = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<?> service = startService(intent);
            first = first == null ? service : first;
        }
        return first;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<?> startService(Intent intent) throws Exception {
        Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand as a first start would.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Lets the main looper run for that long, as the phone's would. */
    private static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Reuses SiteTest.waitFor with a condition on time alone, so the looper is idled every 20
        // ms until the time is up.
        SiteTest.waitFor(() -> System.currentTimeMillis() > end);
    }
}
