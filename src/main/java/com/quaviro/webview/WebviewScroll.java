/*
 * A WebView that reports changes in vertical scroll direction to a single listener, firing each
 * callback only once per direction switch.
 */
package com.quaviro.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebviewScroll extends WebView {
	public WebviewScroll(Context context) {
		this(context, null);
	}

	public WebviewScroll(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebviewScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Starts true, so the first downward move of more than 20 px calls onScrollDown. Further moves
	 * the same way are ignored until a move of more than 20 px the other way flips it back.
	 */
	private boolean isGone = true;
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (oldt < t && Math.abs(oldt - t) > 20) {
			/** 手指向上滚动 */
			if(isGone){
				listener.onScrollDown();
				isGone = false;
			}
		} else if (oldt > t && Math.abs(oldt - t) > 20) {
			/** 手指向下滚动 */
			if(!isGone){
				listener.onScrollUp();
				isGone = true;
			}
		}
	}

	public OnScrollListener listener;

	public void setListener(OnScrollListener listener) {
		this.listener = listener;
	}

	public interface OnScrollListener {
		void onScrollUp();
		void onScrollDown();
	}

}
