/*
 * Robolectric checks of the launch screen against the local site data. A plain launch loads the
 * home page and starts the services and the message count. A cached ad covers the screen and its
 * tap opens the ad link. A notification's argsBundle opens its page on top, and WXEntryActivity
 * finishes as soon as it is set up.
 */
package com.quaviro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.common.service.ADIntentService;
import com.quaviro.common.util.FileUtil;
import com.quaviro.notification.NotificationService;
import com.quaviro.webview.WebviewShow;
import com.quaviro.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTabActivityTest extends SiteTest {

    private MainTabActivity launch(Intent intent) {
        // setup runs create, start and resume, so onResume's message count request has already
        // gone out when this returns.
        return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }

    @Test
    public void launchLoadsHomeStartsTheServiceAdAndMessageCount() throws Exception {
        // Logged in first, so the message count request is made for member 42.
        login("42");
        MainTabActivity home = launch(app.getPackageManager().getLaunchIntentForPackage("com.quaviro"));
        assertEquals("https://m.site.example/", shadowOf((android.webkit.WebView) home.findViewById(R.id.mWebView)).getLastLoadedUrl());
        // Started services are queued in order: NotificationService comes first from onCreate,
        // while the ad download service is only queued once the ad request answers, hence the
        // wait.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ADIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The site data answers member 42's count with 2, which ends up under message_number.
        waitFor(() -> "2".equals(prefs("message_number").getString("message", null)));
    }

    @Test
    public void cachedAdCoversTheScreenAndItsTapOpensTheLink() throws Exception {
        // Puts an image and its prefs entries in the cache as an earlier download would, so showAd
        // finds them during launch.
        Files.copy(new File("stubs/site/data/spring.jpg").toPath(), FileUtil.getDiskCacheDir(app, "spring.jpg").toPath());
        prefs("advertising").edit().putString("adImageName", "spring.jpg").putString("adUrl", "https://m.site.example/promo/spring.html").commit();
        MainTabActivity home = launch(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = home.findViewById(android.R.id.content);
        // The ad is added last, so it is the content view's last child.
        View ad = content.getChildAt(content.getChildCount() - 1);
        assertTrue(ad instanceof ImageView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewShow.class.getName(), page.getComponent().getClassName());
        assertEquals("https://m.site.example/promo/spring.html", page.getStringExtra("webUrl"));
    }

    @Test
    public void launchFromANotificationOpensItsPage() {
        Bundle args = new Bundle();
        args.putString("webUrl", "https://m.service.example/members/pms_list.html?msg_id=7&msg_type=pms");
        args.putString("visible_more", "gone");
        MainTabActivity home = launch(new Intent(Intent.ACTION_MAIN).putExtra("argsBundle", args));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewShow.class.getName(), page.getComponent().getClassName());
        assertEquals(args.getString("webUrl"), page.getStringExtra("webUrl"));
        assertEquals("gone", page.getStringExtra("visible_more"));
    }

    @Test
    public void wechatCallbackScreenCloses() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
