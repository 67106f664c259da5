package com.android.sds.txz;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 页面界面的WebViewClient基类
 */
public class MyWebViewClient extends WebViewClient {
    /* 证书错误时不在此取消，由界面提示后取消 */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }
}
