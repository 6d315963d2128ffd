/*
 * Moves login cookies between three stores: a static in-memory list, loopj's
 * PersistentCookieStore, and the WebView CookieManager. saveCookie adds a named cookie to the
 * persistent store. syncCookie copies the value of the last stored cookie into the WebView for a
 * URL. getWebview reads the WebView cookie string back, collects the three app_cookie_* entries
 * into JSON and saves the uid under "push_user_data". clearCookie empties the persistent store and
 * removes that saved uid.
 */
package com.quaviro.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介：同步Cookie到webview 保存登入 缓存cookie
 */
public class CookieUtil {

    /**
     * 网站cookie
     **/
    private static List<Cookie> cookies;

    /**
     * Never returns null. When nothing has been set it returns a new empty list that is not kept,
     * so anything added to it is not retained.
     */
    public static List<Cookie> getCookies() {
        if (cookies == null) {
            return new ArrayList<Cookie>();
        }
        return cookies;
    }

    /**
     * Keeps the given reference as is, and null is accepted.
     */
    public static void setCookies(List<Cookie> cookies) {
        CookieUtil.cookies = cookies;
    }

    /**
     * 缓存cookie
     */
    public static void saveCookie(Context context, String name, String value) {
        // The client is local and dropped when the method returns. The cookie persists because
        // addCookie on the store saves it.
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);
        BasicClientCookie basicCookie = new BasicClientCookie(name, value);
        basicCookie.setVersion(1);
        basicCookie.setDomain("site.example");
        // Path "/" makes the cookie apply to every path on its domain.
        basicCookie.setPath("/");
        myCookieStore.addCookie(basicCookie);
        // Only the name is logged, not the value.
        L.e("存储Cookies：getName【" + name + "】");
    }

    /**
     * 获取缓存的cookie
     */
    public static List<Cookie> getCookie(Context context) {
        // Each call builds a new store, which loads the cookies from storage.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        return myCookieStore.getCookies();
    }

    /**
     * 清除CookieStore
     */
    public static void clearCookie(Context context) {
        //清除cookie
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        myCookieStore.clear();
        //清除关联缓存
        SharedPreferences sp = context.getSharedPreferences("push_user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        // Removes the uid that getWebview saved.
        spEditor.remove("user_uid");
        spEditor.commit();
    }

    /**
     * 同步Cookie
     */
    public static boolean syncCookie(Context context, String url) {
        List<Cookie> cookies = getCookie(context);
        // With no stored cookies the WebView is left untouched and false is returned.
        if (cookies.isEmpty()) {
            L.e("本地没有cookie");
            return false;
        }
        // 只使用最后一个cookie的值
        String value = null;
        // Each pass overwrites value, so the last cookie in list order wins: for the values "1"
        // then "2", value becomes "2".
        for (Cookie cookie : cookies) {
            value = cookie.getValue();
        }
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, value);
        // On API 21 and later, flush persists the cookies. Older versions need createInstance
        // before getInstance can be used for sync.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
        L.e("同步Cookies到webview里");
        return true;
    }


    /***
     * 获取webview中的cookie
     */
    public static String getWebview(Context context,String url) {
        CookieManager cookieManager = CookieManager.getInstance ();
        String cookieStr = cookieManager.getCookie( url);
        // All three names must appear somewhere in the string; otherwise the result is null.
        if(cookieStr!=null && cookieStr.contains("app_cookie_uid") && cookieStr.contains("app_cookie_key") && cookieStr.contains("app_cookie_val")) {
            L.e("获取到webview里cookie");
            //[webview创建一个json对象保存登入]
            JSONObject jsonObj = new JSONObject();

            // The header looks like "a=1; b=2". Each piece is trimmed before it is matched.
            String cookies[] = cookieStr.split(";");
            for (int i=0; i<cookies.length; i++) {
                String cookie = cookies[i].trim();
                if(cookie.contains("app_cookie_uid") || cookie.contains("app_cookie_key") || cookie.contains("app_cookie_val")) {
                    // For example, "app_cookie_key=abc" gives the key "app_cookie_key" and the
                    // value "abc". Anything after a second "=" is dropped, and entries without a
                    // value are skipped.
                    String key_value[] = cookie.split("=");
                    if (key_value.length < 2) {
                        continue;
                    }
                    try {
                        jsonObj.put(key_value[0].trim(), key_value[1].trim());
                        // The uid is also written to preferences each time it is found.
                        if(cookie.contains("app_cookie_uid")) {
                            SharedPreferences sp = context.getSharedPreferences("push_user_data", Context.MODE_PRIVATE);
                            SharedPreferences.Editor spEditor = sp.edit();
                            spEditor.putString("user_uid", key_value[1].trim());
                            spEditor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The result is a JSON object holding whichever of the three entries had values.
            return jsonObj.toString();
        }
        return null;
    }
}
