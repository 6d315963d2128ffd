/*
 * Tests of UrlRequestData against the site data. They cover the message count with push binding
 * and unbinding, the shared count, the rules for alias and tag, the ad fetch with its download and
 * cache lookup, and NetUtil's network check. site.bindings holds a per-member value the site sets
 * on binding requests: 1 after the bind and 2 after the unbind in these tests. The tests wait on
 * it because those requests finish in the background.
 */
package com.quaviro.common;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.quaviro.SiteTest;
import com.quaviro.common.service.ADIntentService;
import com.quaviro.common.util.FileUtil;
import com.quaviro.common.util.NetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UrlRequestDataTest extends SiteTest {
    private static final File AD_IMAGE = new File("stubs/site/data/spring.jpg");

    @Test
    public void msgCountOfALoggedInMemberBindsItsPush() throws Exception {
        login("42");
        UrlRequestData.getMsgCount(app);
        // The binding request follows the count reply, so the test waits on the site; by then the
        // count 2, the alias userid_ plus uid and the member's tags are stored.
        waitFor(() -> "1".equals(site.bindings.get("42")));
        assertEquals("2", prefs("message_number").getString("message", ""));
        assertEquals("userid_42", prefs("jpush").getString("alias", ""));
        assertEquals(new HashSet<String>(Arrays.asList("user_all", "member_vip")), prefs("jpush").getStringSet("tags", null));
    }

    @Test
    public void msgCountAfterLogoutUnbindsThePush() throws Exception {
        // Prefs as a logged-in session would leave them, but with no login cookie saved, so
        // getMsgCount meets a member who has logged out.
        prefs("push_user_data").edit().putString("user_alias", "userid_42").putString("user_tag", "member_vip").commit();
        prefs("message_number").edit().putString("message", "2").commit();
        // Binds the push alias and tags first so their removal shows in the jpush prefs.
        JPushInterface.setAlias(app, 1, "userid_42");
        JPushInterface.setTags(app, 2, new HashSet<String>(Arrays.asList("user_all", "member_vip")));
        UrlRequestData.getMsgCount(app);
        waitFor(() -> "2".equals(site.bindings.get("42")));
        assertFalse(prefs("message_number").contains("message"));
        assertFalse(prefs("push_user_data").contains("user_alias"));
        assertFalse(prefs("jpush").contains("alias"));
        assertTrue(prefs("jpush").getStringSet("tags", null).isEmpty());
    }

    @Test
    public void shareMessageKeepsChangesAndRemovesTheCount() {
        // Each non-zero count replaces the last one, while 0 removes the key.
        UrlRequestData.setShareMessage(app, "3");
        assertEquals("3", prefs("message_number").getString("message", ""));
        UrlRequestData.setShareMessage(app, "5");
        assertEquals("5", prefs("message_number").getString("message", ""));
        UrlRequestData.setShareMessage(app, "0");
        assertFalse(prefs("message_number").contains("message"));
    }

    @Test
    public void newAliasWithTheSameTagIsBound() throws Exception {
        // The saved alias differs from the new one while the tag matches; a changed alias alone is
        // enough to bind again.
        prefs("push_user_data").edit().putString("user_alias", "userid_41").putString("user_tag", "member_vip").commit();
        UrlRequestData.setUserTagAlias(app, "userid_42", "member_vip", "42");
        assertEquals("userid_42", prefs("jpush").getString("alias", ""));
        assertEquals("userid_42", prefs("push_user_data").getString("user_alias", ""));
        waitFor(() -> "1".equals(site.bindings.get("42")));
    }

    @Test
    public void aliasOrTagOfTwoCharactersOrFewerIsIgnored() {
        // An alias or tag of two characters or fewer makes setUserTagAlias store and bind nothing,
        // here 42 as alias and vi as tag.
        UrlRequestData.setUserTagAlias(app, "42", "member_vip", "42");
        UrlRequestData.setUserTagAlias(app, "userid_42", "vi", "42");
        assertFalse(prefs("push_user_data").contains("user_alias"));
        assertFalse(prefs("jpush").contains("alias"));
    }

    @Test
    public void adIsFetchedDownloadedAndReadFromTheCache() throws Exception {
        UrlRequestData.getAdvertisingImage(app);
        // The ad request answers in the background and then queues ADIntentService with the
        // download intent, which the test starts by hand because Robolectric only records it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent download = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ADIntentService.class, download).create().startCommand(0, 1);
        // The cache entry appears once the download finishes; the link is then the site's ad link,
        // and the cached file matches the served image byte for byte.
        waitFor(() -> !UrlRequestData.getCacheWithAdImage(app)[0].equals(""));
        String[] ad = UrlRequestData.getCacheWithAdImage(app);
        assertEquals("https://m.site.example/promo/spring.html", ad[1]);
        assertArrayEquals(Files.readAllBytes(AD_IMAGE.toPath()), Files.readAllBytes(new File(ad[0]).toPath()));
    }

    @Test
    public void adCacheNeedsItsImageFile() throws Exception {
        // Prefs alone are not enough: with no old.jpg in the cache dir both fields come back
        // empty, and copying the file in makes the link appear.
        prefs("advertising").edit().putString("adImageName", "old.jpg").putString("adUrl", "https://m.site.example/old.html").commit();
        assertArrayEquals(new String[] {"", ""}, UrlRequestData.getCacheWithAdImage(app));
        Files.copy(AD_IMAGE.toPath(), FileUtil.getDiskCacheDir(app, "old.jpg").toPath());
        assertEquals("https://m.site.example/old.html", UrlRequestData.getCacheWithAdImage(app)[1]);
    }

    @Test
    public void newAdImageReplacesTheOldOne() throws Exception {
        File old = FileUtil.getDiskCacheDir(app, "old.jpg");
        Files.copy(AD_IMAGE.toPath(), old.toPath());
        prefs("advertising").edit().putString("adImageName", "old.jpg").putString("adUrl", "https://m.site.example/old.html").commit();
        // imageName has no extension, and the service stores the file as spring.jpg.
        Intent download = new Intent().putExtra("imageUrl", "https://www.portal.example/ad/spring.jpg")
                .putExtra("imageLinkUrl", "https://m.site.example/new.html").putExtra("imageName", "spring");
        // Calls downloadAdImageWithUrl directly rather than through onStartCommand, so its effects
        // can be asserted right after.
        Robolectric.buildService(ADIntentService.class).create().get().downloadAdImageWithUrl(download);
        assertFalse(old.exists());
        assertEquals("spring.jpg", prefs("advertising").getString("adImageName", ""));
        assertEquals("https://m.site.example/new.html", UrlRequestData.getCacheWithAdImage(app)[1]);
        // The same ad on the next start replaces the file instead of adding to it.
        Robolectric.buildService(ADIntentService.class).create().get().downloadAdImageWithUrl(download);
        assertArrayEquals(Files.readAllBytes(AD_IMAGE.toPath()), Files.readAllBytes(FileUtil.getDiskCacheDir(app, "spring.jpg").toPath()));
    }

    @Test
    public void networkCheckNeedsAnActiveNetwork() {
        assertTrue(NetUtil.isNetConnected(app));
        // Clearing the shadow's active network makes isNetConnected false; by default Robolectric
        // reports one.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetUtil.isNetConnected(app));
    }
}
