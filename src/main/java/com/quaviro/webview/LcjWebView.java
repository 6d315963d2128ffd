/*
 * WebView with JavaScript and DOM storage turned on that passes page titles to an OnWebCallBack
 * and turns a page's file-input request into an image pick through UpFileBase. The chrome client
 * saves the engine's upload callback, the array form from Android 5.0 and the single form below,
 * then calls choose, which gets the destination path and launches the picker. The hosting activity
 * must forward its onActivityResult to upfileOnActivityResult, which hands that path and both
 * callbacks back to UpFileBase to answer the page.
 */
package com.quaviro.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class LcjWebView extends WebView {
	private OnWebCallBack mOnWebCallBack;
	private UpFileBase mUpFileBase;
	/** 压缩图片的存放路径 */
	private String mUploadPath;
	private ValueCallback<Uri> mUploadMsgBelow5;
	private ValueCallback<Uri[]> mUploadMsg;

	public LcjWebView(Context context) {
		this(context, null);
	}

	public LcjWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mUpFileBase = new UpFileBase(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (mOnWebCallBack != null) {
					mOnWebCallBack.getTitle(title);
				}
			}

			// Android 5.0 及以上
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				mUploadMsg = filePathCallback;
				choose(2);
				// Returning true tells the WebView the saved callback will be answered later.
				return true;
			}

			// Android 5.0 以下
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMsgBelow5 = uploadMsg;
				choose(1);
			}
		});
	}

	private void choose(int code) {
		mUploadPath = mUpFileBase.selectImage(code);
		mUpFileBase.startActivity_ForResult(code);
	}

	public void setOnWebCallBack(OnWebCallBack onWebCallBack) {
		mOnWebCallBack = onWebCallBack;
	}

	public void upfileOnActivityResult(int requestCode, int resultCode, Intent data) {
		mUpFileBase.upfileOnActivityResult(requestCode, resultCode, data, mUploadPath, mUploadMsgBelow5, mUploadMsg);
	}
}
