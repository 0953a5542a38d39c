/*
 * Collects the server endpoint strings, all built on one host plus an /api/ prefix, together with
 * fixed web page addresses.
 */
package com.prirara.renvinix.cons;

public class RequestURL {

    /**
     * The host comes from the renvinix.api.host system property and falls back to the default. It
     * is read once when the class initializes, so setting the property later has no effect.
     */
    public static final String MAGIC_HOST = System.getProperty("renvinix.api.host", "203.0.113.10");
    /**
     * HOST ends in a slash, so each endpoint just appends its path. EMAIL_LOGIN_URL and
     * LOGIN_OPEN_URL end up identical, and CHECK_FIRMWARE_UPDATE also ends in a slash.
     */
    public static final String HOST = "http://" + MAGIC_HOST + "/api/";

    //第三方用户登录地址
    public static final String EMAIL_LOGIN_URL = HOST+"user/login_open";

    //检验本地令牌是否有效
    public static final String CHECK_TOKEN_URL = HOST+"user/check_token";
    //请求发送验证码地址
    public static final String SEND_VERFY_CODE_URL = HOST+"email/send";
    //请求修改用户信息
    public static final String EDIT_USER_URL = HOST+"user/update";
    //请求同步数据
    public static final String SYNC_DATA = HOST+"user/sync";


    //第三方用户登录地址
    public static final String LOGIN_OPEN_URL = HOST+"user/login_open";

    //广告页数据
    public static final String AD_PAGE_URL = HOST+"adv/list";
    //灯固件版本检测
    public static final String CHECK_CAR_LIGHT_WAR =HOST+"ota/list";
    //固件版本检测
    public static final String CHECK_FIRMWARE_UPDATE = HOST+"ota/";



    /**
     * These page addresses are fixed and do not use HOST.
     */
    public static final String WEBVIEW_URL_FEEDBACK_CN = "https://form.mikecrm.com/37vsVI";
    public static final String WEBVIEW_URL_FEEDBACK_US = "https://form.mikecrm.com/BXq1C5";
    public static final String WEBVIEW_URL_ABOUT_US = "https://vendor.example/art/contact-us-9.html";
    public static final String WEBVIEW_URL_GOODS_BUY_CN = "https://shop.vendor.example";
    public static final String WEBVIEW_URL_GOODS_BUY_EN = "http://www.vendor.example";
    public static final String WEBVIEW_URL_ABOUT_CN = "https://www.vendor-cn.example/";
}
