/*
 * Shares a page as plain text through the system chooser: the title serves as subject and chooser
 * heading, and the text is the title, a space, then the url.
 */
package com.quaviro;

import android.app.Activity;
import android.content.Intent;

/**
 * 简介：分享网页
 */
public class ShareConfig {

    public static void showShare(String url, String title, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
