/*
 * Base for the Robolectric tests. Each test gets a SiteServer serving the files under
 * stubs/site/data and mounted external storage. It also gets helpers to log a member in, open
 * SharedPreferences by name and run the main looper until a condition holds. Subclasses use site
 * for what the server recorded and app for the application context.
 */
package com.quaviro;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.quaviro.common.util.CookieUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import example.SiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the site server stand-in with stubs/site/data, external storage mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start(new File("stubs/site/data"));
        // Mounted so FileUtil.getDiskCacheDir picks the external cache, the same folder the tests
        // copy ad images into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Lets the requests the app still has under way finish against this test's site first. */
    @After
    public void stopSite() throws Exception {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        site.stop();
    }

    /** A member logged in on the site's pages, as LcjWebViewClient stores it. */
    protected void login(String uid) {
        // Saves the same JSON shape LcjWebViewClient builds around app_cookie_uid, and records the
        // uid under push_user_data as well.
        CookieUtil.saveCookie(app, uid, "{\"app_cookie_uid\":\"" + uid + "\"}");
        prefs("push_user_data").edit().putString("user_uid", uid).commit();
    }

    protected android.content.SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the phone's would while the app waits on the site. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails after 10 s; each round idles the main looper, then sleeps 20 ms so that
            // background requests can answer.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
