package com.brinetia.brinetia.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.loopj.android.http.PersistentCookieStore
import com.brinetia.brinetia.io.CommunicationManager

/**
 * Loads the app's web pages (terms, privacy, help, the server's consent pages) into web views.
 * Relative paths are pages of the app's server (the brinetia.baseUrl setting or BASE_URL).
 */
object WebUtils {
    private fun serverUrl(): String = System.getProperty("brinetia.baseUrl", CommunicationManager.BASE_URL)

    private fun absolute(url: String): String =
        if (Uri.parse(url).scheme != null) url else serverUrl() + url.removePrefix("/")

    @SuppressLint("SetJavaScriptEnabled")
    private fun load(webView: WebView, url: String, onLoaded: () -> Unit) {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            private var loaded = false

            override fun onPageFinished(view: WebView?, url: String?) {
                if (loaded) return
                loaded = true
                onLoaded()
            }
        }
        webView.loadUrl(url)
    }

    fun loadUrl(context: Context, webView: WebView, url: String, onLoaded: () -> Unit) {
        load(webView, absolute(url), onLoaded)
    }

    /**
     * A page of the app's server at the anchor, opened with the user's session cookie.
     */
    fun loadUrlThroughServer(webView: WebView, path: String, anchor: String, onLoaded: () -> Unit) {
        val url = absolute(path)
        val cookies = CookieManager.getInstance()
        PersistentCookieStore(webView.context).cookies.forEach {
            cookies.setCookie(url, "${it.name}=${it.value}")
        }
        load(webView, if (anchor.isEmpty()) url else "$url#$anchor", onLoaded)
    }

    /**
     * Opens the links the page leads to in the browser instead of the web view.
     */
    fun getExternalLinksClient(context: Context): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url ?: return false
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }
    }
}
