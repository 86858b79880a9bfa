/*
 * Shows one page in a WebView built in code rather than from a layout, with JavaScript and DOM
 * storage on and link taps handed to UrlRouterWebViewClient; an intent without data leaves the
 * view blank.
 */
package kr.or.welrafen.smartedu.ec.screen

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import app.webview.UrlRouterWebViewClient
import kr.or.welrafen.smartedu.ec.common.base.BaseActivity

/**
 * Shows the page of intent.data in a WebView; its links go through UrlRouterWebViewClient.
 */
class WebViewActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = UrlRouterWebViewClient(applicationContext)
        intent.data?.let { webView.loadUrl(it.toString()) }
    }
}
