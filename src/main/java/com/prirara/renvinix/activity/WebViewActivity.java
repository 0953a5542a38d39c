/*
 * Shows a web page whose title and address come from the launching intent's extras webview_title
 * and webview_url. initView sets up the WebView with JavaScript, DOM storage and cache-first
 * loading, and ties a progress bar to load progress. initData then reads the extras and starts
 * loading, so the WebView must already exist. Back steps through the page's history while there is
 * any.
 */
package com.prirara.renvinix.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.prirara.renvinix.R;

public class WebViewActivity extends BaseMagicActivity {

    private WebView mWebView;
    private ProgressBar mBar;

    private String titleName;
    private String url;

    @Override
    public void initView() {
        setContentView(R.layout.activity_webview);
        mWebView = (WebView) findViewById(R.id.my_web_view);
        mBar = (ProgressBar) findViewById(R.id.web_process_bar);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }
        });
        //覆盖WebChromeClient类的onProgressChanged()方法
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Example: progress 40 makes the bar visible if it was hidden and sets it to 40. At
            // 100 it is hidden, and the next load's first update under 100 shows it again.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //如果newProgress=100，说明网页已经加载完毕，则使ProgressBar不可见
                //如果newProgress<100，则使ProgressBar可见，并且将newProgress的值传入ProgressBar更新加载进度
                if (newProgress == 100) {
                    mBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == mBar.getVisibility()) {
                        mBar.setVisibility(View.VISIBLE);
                    }
                    mBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        //支持App内部JavaScript交互
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        //修改缓存方式
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //设置DOM状态为可用状态
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

    }

    @Override
    public void initTitleBar() {
        setLeftButtonDefaultClick();
        // titleName stays null until initData assigns it, so the title shows only if initData has
        // already run.
        setTitle(titleName);
    }

    @Override
    public void initData() {
        // getExtras returns null when the intent carries no extras, so every caller must supply
        // both keys in a bundle.
        Bundle bundle = getIntent().getExtras();
        titleName = bundle.getString("webview_title");
        url = bundle.getString("webview_url");

        mWebView.loadUrl(url);
    }

    @Override
    public void initEvent() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the page has history to go back to; otherwise the key goes to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.mWebView.canGoBack()) {
            if(mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
