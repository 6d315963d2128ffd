/*
 * Routes page links and keeps the member login in step with the pages. tel links go to the dialer,
 * links ending in #applink open in a new WebviewShow without the marker, and all others load in
 * place. When a page finishes, the client closes the shared progress dialog and saves or clears
 * the stored login. A load error swaps in the bundled error page.
 */
package com.quaviro.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaviro.common.util.CookieUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LcjWebViewClient extends WebViewClient {
	/** 网络错误时显示的页面，按钮调用 jsinterface.errorReload() */
	public static final String ERROR_PAGE = "file:///android_asset/error.html";
	private static final String APPLINK = "#applink";
	private Context mContext;
	private LcjWebView mWebView;

	public LcjWebViewClient(Context context, LcjWebView webView) {
		mContext = context;
		mWebView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("tel:")) {
			// 拨号
			mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		} else if (url.endsWith(APPLINK)) {
			// 新界面打开
			Intent intent = new Intent(mContext, WebviewShow.class);
			// Example: a link ending in page.html#applink opens page.html in the new screen.
			intent.putExtra("webUrl", url.substring(0, url.length() - APPLINK.length()));
			mContext.startActivity(intent);
		} else {
			view.loadUrl(url);
		}
		// Always true, so the WebView never follows a link on its own, tel links included.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		WebviewProgress.dismiss();
		// Returning here leaves the saved login as it is while the error page shows.
		if (url.equals(ERROR_PAGE)) {
			return;
		}
		// 保存登入；登入cookie不在而本地有缓存时，会员已退出
		String login = CookieUtil.getWebview(mContext, url);
		if (login != null) {
			try {
				// The login JSON's app_cookie_uid field keys the save; a body without it logs the
				// JSONException and nothing is saved.
				CookieUtil.saveCookie(mContext, new JSONObject(login).getString("app_cookie_uid"), login);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (!CookieUtil.getCookie(mContext).isEmpty()) {
			CookieUtil.clearCookie(mContext);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		mWebView.loadUrl(ERROR_PAGE);
	}
}
