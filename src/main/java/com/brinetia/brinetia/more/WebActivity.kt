/*
 * Displays a URL, passed as an intent extra, inside a WebView, with the title taken from the URL's
 * last path segment. A `lang` parameter is appended for non-English languages. The loader is shown
 * while `WebUtils.loadUrl` runs, and its completion lambda dismisses the loader and may install a
 * client that opens links externally. `onPause` also dismisses the loader.
 */
package com.brinetia.brinetia.more

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.stringutils.Translator
import com.brinetia.brinetia.utils.WebUtils
import java.util.Locale

class WebActivity : BrinetiaActivity() {

    private lateinit var url: String
    /**
     * The loader is created lazily, so it is built with the activity as its context only on first
     * use.
     */
    private val mProgressDialog: SweetLoader by lazy { SweetLoader(this) }

    private fun setupActionBar() {
        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }
        // Title is the last path segment of the URL without its query
        var processedTitle = url
        if (processedTitle.contains("/")) {
            // For example, "a/b/terms?v=2" first becomes "terms?v=2", then "terms", and is shown
            // as "TERMS".
            val start = processedTitle.lastIndexOf('/') + 1
            processedTitle = processedTitle.substring(start)
        }
        if (processedTitle.contains("?")) {
            val end = processedTitle.indexOf('?')
            processedTitle = processedTitle.substring(0, end)
        }
        // `Locale.US` keeps the upper-casing the same regardless of the device locale.
        findViewById<TextView>(R.id.action_title).text = processedTitle.toUpperCase(Locale.US)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_details)
        // If the extra is missing, the method returns after inflating the layout. No page loads
        // and `url` stays uninitialised, so `setupActionBar` must stay below this line.
        intent.getStringExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE")?.let { url = it } ?: return

        val webView: WebView = findViewById(R.id.webview_details)
        webView.setBackgroundColor(getAttrColor(this, R.attr.colorBackground))

        setupActionBar()

        // For language "fr", "a/terms" becomes "a/terms?lang=fr" and "a/terms?v=2" becomes
        // "a/terms?v=2&lang=fr". English appends nothing.
        val query = if (url.contains("?")) "&" else "?"
        val urlLang = if (Translator.getLanguage() != "en")
            query + "lang=" + Translator.getLanguage()
        else ""
        // The external-links client is installed inside this lambda, not before the load call.
        WebUtils.loadUrl(this, webView, url + urlLang) {
            mProgressDialog.dismiss()
            if (intent.getBooleanExtra("open_links_externally", false)) {
                webView.webViewClient = WebUtils.getExternalLinksClient(this)
            }
        }
        mProgressDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The action-bar home item closes the activity like the back button does.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Dismissing the loader on pause keeps its window from staying attached once the activity
        // leaves the foreground.
        mProgressDialog.dismiss()
    }
}
