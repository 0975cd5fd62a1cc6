/*
 * Opens a dialog screen that shows one url in a GMWebView with JavaScript on, keeps followed links
 * inside that web view, and closes when the web view's close control is clicked.
 */
package com.lanredex.view;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanredex.Res;
import com.lanredex.module.GMWebView;

/**
 * The SDK's own browser: shows one url in a GMWebView whose close button closes it.
 */
public class SDKBrowserView extends SDKBaseView {

    public SDKBrowserView(Context context, String url) {
        // The back key closes the screen. The base class's close button is hidden, so GMWebView's
        // close listener is the only other way out.
        super(context, "sdk_browserview", true, false);
        super.show();
        GMWebView webView = (GMWebView) _view.findViewById(Res.Id(mContext, "webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setCloseListener(new GMWebView.GMWebBtnCloseListener() {
            @Override
            public void onClick() {
                close();
            }
        });
        webView.loadUrl(url);
    }
}
