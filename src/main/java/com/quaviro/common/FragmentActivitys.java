package com.quaviro.common;

import android.support.v4.app.FragmentActivity;

/**
 * 简介：界面基类
 */
public class FragmentActivitys extends FragmentActivity {
}
