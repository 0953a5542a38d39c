/*
 * Shows a fixed web page in a WebView, with the default back action on the title bar's left
 * button; initView loads the page as soon as the layout is set, and the data and event hooks do
 * nothing.
 */
package com.prirara.renvinix.activity;

import android.webkit.WebView;

import com.prirara.renvinix.R;

public class AgreementActivity extends BaseMagicActivity {

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_agreement);
        WebView webView = (WebView) findViewById(R.id.agreement_webview);
        webView.loadUrl("https://www.brandsite.example/art/-23.html");
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
