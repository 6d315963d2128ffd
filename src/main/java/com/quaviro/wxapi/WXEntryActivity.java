/*
 * Declares an activity class whose behavior comes entirely from AbsWXCallbackActivity; it adds no
 * members of its own.
 */
package com.quaviro.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
