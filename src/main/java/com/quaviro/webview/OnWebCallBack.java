/*
 * Callback from LcjWebView that receives each page title the web engine reports.
 */
package com.quaviro.webview;

/**
 * 网页回调：把网页的标题交给界面
 */
public interface OnWebCallBack {
	void getTitle(String title);
}
