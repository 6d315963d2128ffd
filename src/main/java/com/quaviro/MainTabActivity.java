/*
 * Launch screen built on WebviewShow. It makes the home address the default page, starts
 * NotificationService, and asks UrlRequestData to refresh the advertising image. It then covers
 * the screen with the ad cached by an earlier launch for a few seconds. A notification's
 * argsBundle opens its page in a new WebviewShow on top, and every resume asks again for the
 * message count.
 */
package com.quaviro;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.common.UrlRequestData;
import com.quaviro.notification.NotificationService;
import com.quaviro.webview.WebviewShow;

/**
 * 启动页：网站首页，开启消息服务，显示启动页广告
 */
public class MainTabActivity extends WebviewShow {
    private static final String HOME_URL = "https://m.site.example/";
    // 广告显示时间
    private static final int AD_TIME = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the extra is already in the intent when the base class
        // starts; a webUrl the caller passed in is kept.
        if (getIntent().getStringExtra("webUrl") == null) {
            getIntent().putExtra("webUrl", HOME_URL);
        }
        super.onCreate(savedInstanceState);
        startService(new Intent(this, NotificationService.class));
        // The fetch only refreshes the cache for a later launch; showAd below reads what an
        // earlier launch stored.
        UrlRequestData.getAdvertisingImage(this);
        showAd();

        // 通知消息打开APP时带入的网页
        Bundle argsBundle = getIntent().getBundleExtra("argsBundle");
        if (argsBundle != null) {
            openPage(argsBundle.getString("webUrl"), argsBundle.getString("visible_more"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UrlRequestData.getMsgCount(this);
    }

    private void showAd() {
        final String[] adInfo = UrlRequestData.getCacheWithAdImage(this);
        // An empty path means no cached image file was found, so no ad is added and the web page
        // shows at once.
        if (adInfo[0].equals("")) {
            return;
        }
        final ImageView adView = new ImageView(this);
        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adView.setImageBitmap(BitmapFactory.decodeFile(adInfo[0]));
        // A tap hides the ad at once and opens its link in a new WebviewShow, with visible_more
        // left null.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adView.setVisibility(View.GONE);
                openPage(adInfo[1], null);
            }
        });
        // addContentView adds the full-size view on top of the layout, so it becomes the last
        // child of the content view and covers the page.
        addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hides the ad after AD_TIME (3 s) whether or not it was tapped.
        adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.GONE);
            }
        }, AD_TIME);
    }

    /**
     * The page always opens in a separate WebviewShow over this screen, and visible_more is passed
     * through as given.
     */
    private void openPage(String webUrl, String visible_more) {
        Intent intent = new Intent(this, WebviewShow.class);
        intent.putExtra("webUrl", webUrl);
        intent.putExtra("visible_more", visible_more);
        startActivity(intent);
    }
}
