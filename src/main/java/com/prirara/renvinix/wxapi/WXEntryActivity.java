package com.prirara.renvinix.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

//微信回调界面
public class WXEntryActivity extends WXCallbackActivity {

}
