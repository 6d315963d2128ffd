/*
 * Activity that shows one web page passed in by Intent, under an action bar with back, close and
 * share buttons. onCreate reads the webUrl and visible_more extras, wires the buttons, syncs
 * cookies and loads the page. It also installs a client that tracks the current URL, toggles the
 * close button and records failed URLs. The static PageTitle and PageUrl are shared by the title
 * callback, the URL tracker and the share button. A JavaScript object lets the page ask to reload
 * the last failed URL, and lifecycle hooks pause, resume and finally destroy the WebView.
 */
package com.quaviro.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.R;
import com.quaviro.ShareConfig;
import com.quaviro.common.ExitApplication;
import com.quaviro.common.FragmentActivitys;
import com.quaviro.common.util.CookieUtil;
import com.quaviro.common.util.L;
import com.quaviro.common.util.StatusBarUtil;
import com.quaviro.common.util.VirtualButtons;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

public class WebviewShow extends FragmentActivitys {
	private LcjWebView mWebView;
	/**
	 * Static, so these values outlive this activity and are shared by every instance; the share
	 * button sends whatever was written last.
	 */
	private static String 
	PageTitle="示例站点",
	PageUrl="m.site.example";
	/** 获取到的有效url，是从activity之间传递过来的 */
	private String webUrl;
	private String visible_more;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "ResourceAsColor" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		//透明状态栏
		StatusBarUtil.transparencyBar(this);
		setContentView(R.layout.webview_show);
		LinearLayout webview_show = findViewById(R.id.activity_webview_show);
		int navigationheight = VirtualButtons.getNavigationBarHeight(this);
		if(navigationheight>0){
			// Bottom padding keeps content above an on-screen navigation bar.
			webview_show.setPadding(0, 0, 0, navigationheight);
		}
		
		Intent it = getIntent();
		webUrl = it.getStringExtra("webUrl");
		visible_more = it.getStringExtra("visible_more");
		
		// Must run after visible_more is read, because it decides the share button's visibility
		// from that value.
		lcj_setOnClickListener();
		PageUrl = webUrl;
		L.e("获取到的有效网址："+webUrl);
		
		mWebView = findViewById(R.id.mWebView);
		
		// Exposed to page scripts under the name jsinterface.
		mWebView.addJavascriptInterface(new JsInterface(), "jsinterface");
		
		mWebView.setOnWebCallBack(new OnWebCallBack() {
			@Override
			public void getTitle(String title) {
				// 获取这个webview的标题，并且设置到actionbar上
				PageTitle = title;
				// For "Docs-Site", titles[0] is "Docs"; for "-Site" the first part is empty, so
				// the full title is shown instead.
				String[] titles = title.split("-");
				if(titles[0].equals("") || !(titles[0].length() > 0)){// 首段为空时使用完整标题
					titles[0] = title;
				}
				((TextView)findViewById(R.id.actionbar_title)).setText(titles[0]);
			}
		});
		
		//同步cookie
		CookieUtil.syncCookie(this, webUrl);
		
		//加载需要显示的网页
		mWebView.loadUrl(webUrl);
		//设置web视图客户端
		mWebView.setWebViewClient(new LcjWebViewClient(this, mWebView){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				// URLs ending in #applink and tel: links are not recorded as the page to share.
				// Returning true means the WebView itself does not load the URL.
				if(!(url.endsWith("#applink") || url.startsWith("tel:")))
					PageUrl = url;
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Close is shown only when there is history, since back would then step through
				// pages rather than leave.
				if (view.canGoBack()) {
					actionbar_close.setVisibility(View.VISIBLE);
				} else {
					actionbar_close.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Remembered for errorReload, which page script can call to retry this URL.
				mFailingUrl = failingUrl;
			}
		});
	}
	
	private ImageButton actionbar_close;
	
	protected void lcj_setOnClickListener(){
		
		actionbar_close = findViewById(R.id.actionbar_close);
		
		ImageButton actionbar_back = findViewById(R.id.actionbar_back);
		ImageButton actionbar_more = findViewById(R.id.actionbar_more);
		
		// 更多
		if(visible_more!= null && visible_more.startsWith("gone")){
			actionbar_more.setVisibility(View.GONE);
		} else {
			actionbar_more.setVisibility(View.VISIBLE);
		}
		
		// 回退、关闭
		actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back through web history first, and only deregisters and finishes once
				// there is none; the hardware back key does the same.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					ExitApplication.getInstance().removeActivity(WebviewShow.this);
					finish();
				}
			}
		});
		
		actionbar_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExitApplication.getInstance().removeActivity(WebviewShow.this);
				finish();
			}
		});

		
		actionbar_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareConfig.showShare(PageUrl, PageTitle, WebviewShow.this);
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				ExitApplication.getInstance().removeActivity(WebviewShow.this);
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	 
	/**
	 * activity之间返回的图片选取
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards picker results so that the page's file chooser gets its answer.
		mWebView.upfileOnActivityResult(requestCode, resultCode, intent);
	}
	
	private String mFailingUrl = null;
	class JsInterface {
		@JavascriptInterface
		public void errorReload() {
			// JavaScript bridge calls arrive off the UI thread, so the reload is posted to the
			// main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mFailingUrl != null) {
						WebviewProgress.showSuccinctProgress(WebviewShow.this, "加载中···", true, true);
						mWebView.loadUrl(mFailingUrl);
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// The WebView is hidden and stopped at once. It is destroyed on the main thread only
			// after the zoom-controls timeout has elapsed.
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.setVisibility(View.GONE);
			mWebView.stopLoading();
			long timeout = ViewConfiguration.getZoomControlsTimeout();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					mWebView.destroy();
					mWebView = null;
				}
			};
			new Handler(Looper.getMainLooper()).postDelayed(task, timeout);
		}
		isOnPause = false;
	}
	
	private boolean isOnPause;
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mWebView != null) {
				// onPause is looked up and called by reflection; any failure is only logged and
				// leaves isOnPause false.
				Method onPause = mWebView.getClass().getMethod("onPause");
				onPause.invoke(mWebView, (Object[]) null);
				isOnPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//友盟统计
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The resume is forwarded only after a successful pause, and the flag is cleared
			// afterwards.
			if (isOnPause) {
				if (mWebView != null) {
					Method onResume = mWebView.getClass().getMethod("onResume");
					onResume.invoke(mWebView, (Object[]) null);
				}
				isOnPause = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//友盟统计
		MobclickAgent.onResume(this);
	}
}
