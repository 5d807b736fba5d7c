/*
 * Passes each scroll change of the web page to one optional callback, after the WebView itself has
 * handled it.
 */
package com.brinetia.brinetia.views.scrollableviews

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports each scroll of its page to a listener.
 */
class ObservableWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface OnScrollChangeListener {
        fun onScrollChanged(
            currentHorizontalScroll: Int,
            currentVerticalScroll: Int,
            oldHorizontalScroll: Int,
            oldCurrentVerticalScroll: Int
        )
    }

    private var onScrollChangedCallback: OnScrollChangeListener? = null

    fun setOnScrollChangedCallback(callback: OnScrollChangeListener?) {
        onScrollChangedCallback = callback
    }

    /**
     * The superclass runs first. The same four values then go to the callback as new x, new y, old
     * x, old y; with no callback set, nothing is reported.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedCallback?.onScrollChanged(l, t, oldl, oldt)
    }
}
