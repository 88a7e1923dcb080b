/*
 * Screen that opens the record server's root page inside an embedded WebView with JavaScript
 * turned on.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.utils.HttpUtil;

/**
 * Shows the record server's web page.
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText("数据平台");
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://" + HttpUtil.server() + "/");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }
}
