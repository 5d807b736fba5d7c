package com.brinetia.brinetia.main.dialogs

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.parseColor
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.Translator
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**helper for showing the what's new dialog
 */
class WhatsNewActivity : FullscreenDialogActivity() {

    //region companion object
    companion object {
        private const val WHATS_NEW_VERSION_KEY = "whats_new_version_key"
        private const val BRINETIA_404_TITLE = "Error"

        /**static decider whether we have already shown or are showing our what's dialog so we dont
         * keep triggering it in on resume loops*/
        private var shown = false

        /**helper function
         * checks our feature params and calculates if these params should be shown yet
         * this function should be called in onResume hierarchies after user is loaded and
         * tutorial has completed. it is based on static shown val and the saved version
         */
        fun shouldShow(): Boolean {
            if (!shown && TutorialOverlay.isTutorialFinished()){
                val whatsNewFeature = FeatureManager.getFeature("whats_new")
                if (whatsNewFeature.enabled && whatsNewFeature.params.length() > 0) {
                    val params = DisplayParams(whatsNewFeature)
                    // Version must parse as an Int, or toInt() on the next line would throw.
                    if (params.name.isNotEmpty() && params.version.isNotEmpty() && params.version.toIntOrNull() != null) {
                        val versionKey = PrefUtils.getFromPrefs(WHATS_NEW_VERSION_KEY, "0")
                        // Shows only when the feature version is strictly greater than the saved
                        // one. For example, saved "3" with feature "4" shows, and feature "3" does
                        // not. A non-numeric saved value counts as 0.
                        return params.version.toInt() > (versionKey.toIntOrNull() ?: 0)
                    }
                }
            }

            return false
        }
    }
    //endregion

    private class DisplayParams(feature: FeatureManager.Features.Feature) {

        val name         = feature.getStringParam("name")
        val version      = feature.getStringParam("version")

        val buttonText   = feature.getStringParam("btext")

        val title        = feature.getStringParam("ttext")

        /**
         * With language "en" and name "promo" this gives "announcements/en/promo.html", appended
         * to the base URL in onCreate.
         */
        val url          = "announcements/" + Translator.getLanguage() + "/" + name + ".html"

        /**
         * parseColor results are nullable. Each null color leaves that view's layout styling
         * untouched.
         */
        val titleTextColor = parseColor(feature.getStringParam("ttextcol"))

        val buttonTextColor  = parseColor(feature.getStringParam("btextcol"))
        val topBarColor = parseColor(feature.getStringParam("tbarcol"))

        val bottomBarColor = parseColor(feature.getStringParam("bbarcol"))
        val buttonColor = parseColor(feature.getStringParam("buttonColor"))
        val buttonShadowColor = parseColor(feature.getStringParam("buttonShadowColor"))
    }

    //region activity lifecycle
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_whats_new)

        val params = DisplayParams(FeatureManager.getFeature("whats_new"))

        //we are about to show so flag it to ensure we dont hit over and over
        shown = true

        //save to prefs as seen for now..
        //if website failed to load within onCreate, this will never show again
        PrefUtils.saveToPrefs(WHATS_NEW_VERSION_KEY, params.version)

        //adjust webview
        val webView = findViewById<WebView>(R.id.webview_details)
        if (webView != null) {
            webView.setBackgroundColor(getAttrColor(this, R.attr.colorBackground))

            //do a monitor of the webview to handle if it fails to load, etc..
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Reads webView.progress, not newProgress. This can fire more than once, so
                    // the event may be logged repeatedly.
                    if (webView.progress == 100) {
                        //analytics success that it loaded fully
                        Analytics.logEvent("WHATS_NEW_LOAD_COMPLETE", webView.context)
                    }
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    // An empty title, the server's "Error" page or a title containing ".html" all
                    // close the dialog.
                    if (title.isNullOrEmpty() || title == BRINETIA_404_TITLE || title.contains(".html")) {
                        //this happens by leaving our page, or the server serving its 404 page, or bad .html file, etc..
                        //lets just finish the activity
                        Analytics.logEvent("WHATS_NEW_LOAD_FAILED", webView.context)
                        finish()
                    }
                }
            }

            //load the URL now in onCreate
            webView.loadUrl("https://tp.webstore.example/" + params.url)
        }

        //adjust top bar title
        val title = findViewById<TextView>(R.id.title)
        if (title != null) {
            // An empty param keeps the layout's default title text.
            if (params.title.isNotEmpty()) {
                title.text = params.title
            }

            val titleTextColor = params.titleTextColor
            if (titleTextColor != null) {
                title.setTextColor(titleTextColor)
            }

            val topBarColor = params.topBarColor
            if (topBarColor != null) {
                title.setBackgroundColor(topBarColor)
            }
        }

        //adjust button styles
        val button = findViewById<PressableButton>(R.id.button)
        if (button != null) {
            if (params.buttonText.isNotEmpty()) {
                button.setMainString(params.buttonText)
            }

            val buttonTextColor = params.buttonTextColor
            if (buttonTextColor != null) {
                button.setTextColor(buttonTextColor)
            }

            val buttonColor = params.buttonColor
            if (buttonColor != null) {
                // Both layers tint the same base drawable: the top with buttonColor, the bottom
                // with buttonShadowColor.
                button.setTopDrawable(createTintedDrawable(this, R.drawable.rounded_button_tintable, buttonColor))
            }

            val buttonShadowColor = params.buttonShadowColor
            if (buttonShadowColor != null) {
                button.setBottomDrawable(createTintedDrawable(this, R.drawable.rounded_button_tintable, buttonShadowColor))
            }
        }

        //adjust bottom bar styles
        val bottomBarColor = params.bottomBarColor
        if (bottomBarColor != null) {
            val container = findViewById<View>(R.id.bottom)
            if (container != null) {
                container.setBackgroundColor(bottomBarColor)
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        //based on enable content scrolling to allow them to scroll down on web view
        val webView = findViewById<WebView>(R.id.webview_details)
        // canScrollVertically(1) checks for content below, so the scrollbar is enabled only when
        // the page is taller than the view.
        if (webView != null &&  webView.canScrollVertically(1)) {
            webView.isVerticalScrollBarEnabled = true
        }
    }
    //endregion

    // The acknowledge button closes the screen.
    override fun setUpButton() {
        findViewById<View?>(R.id.button)?.setOnClickListener { finish() }
    }
}
