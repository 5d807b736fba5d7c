/*
 * Shows a web page in a bottom sheet that opens at 85 percent of the screen height, with a title
 * and a close button. Callers set it up through the chainable withTitleAndUrl, withAnchor and
 * queryThroughServer before showing it, as the companion helpers do, and the saved-state bundle
 * keeps these values when the sheet is recreated. onViewCreated loads the page either through
 * WebUtils' server path, which also takes the anchor, or directly, and it shows a loader whose
 * cancel is handed to the load call. The web view's vertical scroll offset is tracked so the sheet
 * callback can keep the sheet expanded while the page is scrolled.
 */
package com.brinetia.brinetia.sheets

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.WebUtils
import com.brinetia.brinetia.views.LoaderView
import com.brinetia.brinetia.views.scrollableviews.ObservableWebView

class WebViewBottomSheet : GenericBottomSheet() {
    override val layout: Int = R.layout.bottom_sheet_web_view

    override val allowScroll: Boolean = true
    /**
     * Read only on the server path in onViewCreated, so withAnchor must have run before that path
     * is used.
     */
    private lateinit var anchor: String
    /**
     * Written by the web view's scroll listener and read by the sheet callback; 0 means the page
     * is at its top.
     */
    private var currentWebViewScrollY = 0
    private var queryThroughServer: Boolean = false
    /**
     * Title and url must be set through withTitleAndUrl or restored state before the view is
     * created, because onViewCreated reads them directly.
     */
    private lateinit var title: String
    private lateinit var url: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener { dialog: DialogInterface ->
                val bottomSheet = (dialog as BottomSheetDialog).findViewById<View>(
                    com.google.android.material.R.id.design_bottom_sheet
                ) as FrameLayout
                val behavior = BottomSheetBehavior.from(bottomSheet)

                // For example, a screen 2000 px tall gives 1700 px, which is used both as the peek
                // height and as the sheet's layout height, so the sheet opens at full size.
                val height = (ScreenUtils.getScreenHeightPixels(this@WebViewBottomSheet.context).toDouble() * 0.85).toInt()
                behavior.peekHeight = height
                bottomSheet.layoutParams.height = height
                bottomSheet.requestLayout()

                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // While the page is scrolled below its top, a change to state 1 is forced
                        // back to expanded, so the sheet stays open instead of collapsing;
                        // reaching the hidden state dismisses the fragment.
                        if (newState == 1 && currentWebViewScrollY > 0) {
                            // If we are scrolling up on a scrolled webview, prohibit the sheet from collapsing
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            this@WebViewBottomSheet.dismiss()
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Only non-null values are assigned, so a missing key leaves the lateinit field as it
            // was.
            it.getString("web_view_sheet_title")?.let { value -> title = value }
            it.getString("web_view_sheet_url")?.let { value -> url = value }
            it.getString("web_view_sheet_anchor")?.let { value -> anchor = value }
            queryThroughServer = it.getBoolean("web_view_sheet_query_through_server", queryThroughServer)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized checks keep unset lateinit fields from throwing when state is saved.
        if (::title.isInitialized) outState.putString("web_view_sheet_title", title)
        if (::url.isInitialized) outState.putString("web_view_sheet_url", url)
        if (::anchor.isInitialized) outState.putString("web_view_sheet_anchor", anchor)
        outState.putBoolean("web_view_sheet_query_through_server", queryThroughServer)
    }

    override fun onDestroy() {
        super.onDestroy()
        (context as? BrinetiaActivity)?.let { OneTimeClickListener.reset(it) }
    }

    override fun onStart() {
        super.onStart()
        this.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val xButton = view.findViewById<BrinetiaTextView>(R.id.web_view_sheet_x_button)
        xButton.setOnClickListener {
            context?.let { Analytics.logEvent("WEBVIEW_BUTTON_SHEET_X_CLICK", it) }
            dismiss()
        }

        val titleTextView = view.findViewById<BrinetiaTextView>(R.id.web_view_sheet_title)
        titleTextView.text = title

        val webView = view.findViewById<ObservableWebView>(R.id.web_view_sheet_web_view)
        webView.setOnScrollChangedCallback(object : ObservableWebView.OnScrollChangeListener {
            override fun onScrollChanged(
                currentHorizontalScroll: Int,
                currentVerticalScroll: Int,
                oldHorizontalScroll: Int,
                oldCurrentVerticalScroll: Int
            ) {
                currentWebViewScrollY = currentVerticalScroll
            }

        })

        val loader = view.findViewById<LoaderView>(R.id.web_view_sheet_loader)
        // loader::cancel goes to both load paths, and the loader is shown only after the load
        // starts; the direct path is skipped when the fragment has no context.
        if (queryThroughServer)
            WebUtils.loadUrlThroughServer(webView, url, anchor, loader::cancel)
        else
            context?.let { WebUtils.loadUrl(it, webView, url, loader::cancel) }
        loader.show()
    }

    /**
     * Each configuration method returns this so the calls can be chained before show.
     */
    fun queryThroughServer(): WebViewBottomSheet {
        queryThroughServer = true
        return this
    }

    fun withAnchor(anchor: String): WebViewBottomSheet {
        this.anchor = anchor
        return this
    }

    fun withTitleAndUrl(title: String, url: String): WebViewBottomSheet {
        this.title = title
        this.url = url
        return this
    }

    companion object {
        fun show(activity: BrinetiaActivity, title: String, url: String) {
            WebViewBottomSheet().withTitleAndUrl(title, url).show(activity)
        }

        /**
         * The anchor defaults to an empty string, so a sheet opened through this helper always has
         * an anchor set for the server path.
         */
        fun showThroughServer(activity: BrinetiaActivity, title: String, url: String, anchor: String = "") {
            WebViewBottomSheet()
                .withTitleAndUrl(title, url)
                .withAnchor(anchor)
                .queryThroughServer()
                .show(activity)
        }
    }
}
