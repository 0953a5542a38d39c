/*
 * Holds the QQ and WeChat app identifiers and keys used for sharing, as string constants.
 */
package com.example.share;

/**
 * 分享相关声明
 */
public class Constant {
    public static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
    public static final String APP_KEY_QQ = "YOUR_QQ_APP_KEY";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
}
