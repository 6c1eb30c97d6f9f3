/*
 * Shows a full-screen WebView that loads the URL passed in the launching intent's "url" extra.
 * AgreementTest opens it through the agreement dialog's links and reads the public webView field.
 */
package com.lanvemex.mobilebhj.wxapi;

import android.os.Bundle;
import android.webkit.WebView;

import com.lanvemex.mobilebhj.BaseActivity;

/**
 * 协议页面：显示传入的url
 */
public class ProtocolActivity extends BaseActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
