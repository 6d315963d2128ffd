/*
 * Keeps at most one ProgressDialog in a static field; showing a new one first dismisses the old
 * one, and LcjWebViewClient dismisses it when a page finishes.
 */
package com.quaviro.webview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 网页加载进度框，同一时间只显示一个
 */
public class WebviewProgress {
	private static ProgressDialog mProgressDialog;

	public static void showSuccinctProgress(Context context, String message, boolean cancelable, boolean cancelOnTouchOutside) {
		dismiss();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		mProgressDialog.show();
	}

	public static void dismiss() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the static field lets go of the old
		// dialog and its Context.
		mProgressDialog = null;
	}
}
