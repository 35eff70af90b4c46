/*
 * Holds the app IDs and keys used to start crash reporting, push registration, and the Weixin and
 * QQ SDKs.
 */
package com.garrerio.app;

public class Const {
    public static final String BUGLY_ID = "YOUR_BUGLY_APP_ID";
    public static final String MI_PUSH_APPID = "YOUR_MI_PUSH_APP_ID";
    public static final String MI_PUSH_APPKEY = "YOUR_MI_PUSH_APP_KEY";
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    public static final String QQ_APPID = "YOUR_QQ_APP_ID";
}
