package com.quaviro.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quaviro.R;
import com.quaviro.SiteTest;
import com.quaviro.common.util.CookieUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import cz.msebera.android.httpclient.cookie.Cookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebviewShowTest extends SiteTest {
    private static final String URL = "https://m.site.example/a.html";
    private WebviewShow screen;
    private LcjWebView page;
    private ShadowWebView web;

    private void open(String visibleMore) {
        Intent intent = new Intent(app, WebviewShow.class).putExtra("webUrl", URL).putExtra("visible_more", visibleMore);
        screen = Robolectric.buildActivity(WebviewShow.class, intent).setup().get();
        page = screen.findViewById(R.id.mWebView);
        web = shadowOf(page);
    }

    @Test
    public void pageScreenLoadsTitlesFollowsLinksSharesAndGoesBack() {
        open(null);
        assertEquals(URL, web.getLastLoadedUrl());
        web.getWebChromeClient().onReceivedTitle(page, "订单-示例站点");
        assertEquals("订单", ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString());
        web.getWebChromeClient().onReceivedTitle(page, "-示例站点");
        assertEquals("-示例站点", ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString());

        WebViewClient links = web.getWebViewClient();
        assertTrue(links.shouldOverrideUrlLoading(page, "https://m.site.example/b.html"));
        assertEquals("https://m.site.example/b.html", web.getLastLoadedUrl());
        links.shouldOverrideUrlLoading(page, "tel:10086");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        links.shouldOverrideUrlLoading(page, "https://m.site.example/c.html#applink");
        Intent applink = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebviewShow.class.getName(), applink.getComponent().getClassName());
        assertEquals("https://m.site.example/c.html", applink.getStringExtra("webUrl"));

        // The share button shares the page in the view, not the tel: or #applink links.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actionbar_more).getVisibility());
        screen.findViewById(R.id.actionbar_more).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("-示例站点 https://m.site.example/b.html", share.getStringExtra(Intent.EXTRA_TEXT));

        web.setCanGoBack(true);
        screen.findViewById(R.id.actionbar_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        web.setCanGoBack(false);
        screen.findViewById(R.id.actionbar_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void privateMessagePageHidesTheShareButton() {
        open("gone");
        assertEquals(View.GONE, screen.findViewById(R.id.actionbar_more).getVisibility());
    }

    @Test
    public void errorPageReloadsTheFailingUrl() throws Exception {
        open(null);
        web.getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals(LcjWebViewClient.ERROR_PAGE, web.getLastLoadedUrl());
        String errorPage = new Scanner(app.getAssets().open("error.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(errorPage.contains("jsinterface.errorReload()"));

        ((WebviewShow.JsInterface) web.getJavascriptInterface("jsinterface")).errorReload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, web.getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web.getWebViewClient().onPageFinished(page, URL);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedImageComesBackCompressedAndACancelledPickEmpty() throws Exception {
        open(null);
        final List<Uri[]> chosen = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> input = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.add(value);
            }
        };
        web.getWebChromeClient().onShowFileChooser(page, input, null);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[0], chosen.get(0));

        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        web.getWebChromeClient().onShowFileChooser(page, input, null);
        pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        File sent = new File(chosen.get(1)[0].getPath());
        assertEquals("compress.jpg", sent.getName());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent.getPath(), size);
        assertEquals(750, size.outWidth);

        // A pick whose provider gives no file path comes back empty, also on Android before 5.0.
        Intent noPath = new Intent().setData(Uri.parse("content://media/external/images/media/5"));
        web.getWebChromeClient().onShowFileChooser(page, input, null);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, noPath);
        assertArrayEquals(new Uri[0], chosen.get(2));
        final List<Uri> single = new ArrayList<Uri>();
        web.getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(web.getWebChromeClient(), (ValueCallback<Uri>) single::add, "image/*", "");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, noPath);
        assertNull(single.get(0));
    }

    @Test
    public void closedPageDestroysItsWebViewOnTheMainThread() {
        ActivityController<WebviewShow> shown = Robolectric.buildActivity(WebviewShow.class, new Intent(app, WebviewShow.class).putExtra("webUrl", URL)).setup();
        web = shadowOf((LcjWebView) shown.get().findViewById(R.id.mWebView));
        shown.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getZoomControlsTimeout(), TimeUnit.MILLISECONDS);
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void loginFromThePagesIsKeptAndLogoutClearsIt() throws Exception {
        open(null);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(URL, "app_cookie_uid=42");
        cookies.setCookie(URL, "app_cookie_key=k42");
        assertNull(CookieUtil.getWebview(app, URL));
        cookies.setCookie(URL, "app_cookie_val=v42");
        web.getWebViewClient().onPageFinished(page, URL);
        Cookie login = CookieUtil.getCookie(app).get(0);
        assertEquals("42", login.getName());
        assertEquals("v42", new JSONObject(login.getValue()).getString("app_cookie_val"));
        assertEquals("42", prefs("push_user_data").getString("user_uid", ""));

        cookies.removeAllCookies(null);
        web.getWebViewClient().onPageFinished(page, URL);
        assertTrue(CookieUtil.getCookie(app).isEmpty());
        assertFalse(prefs("push_user_data").contains("user_uid"));
    }

    @Test
    public void scrollDirectionIsReportedOncePerChange() {
        final List<String> seen = new ArrayList<String>();
        WebviewScroll view = new WebviewScroll(app);
        view.setListener(new WebviewScroll.OnScrollListener() {
            @Override
            public void onScrollUp() {
                seen.add("up");
            }

            @Override
            public void onScrollDown() {
                seen.add("down");
            }
        });
        view.scrollTo(0, 100);
        view.scrollTo(0, 200);
        view.scrollTo(0, 190);
        view.scrollTo(0, 50);
        assertEquals(Arrays.asList("down", "up"), seen);
    }
}
