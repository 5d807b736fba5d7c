/*
 * A ClickableSpan that forwards clicks to the given function and draws its text without an
 * underline.
 */
package com.brinetia.brinetia.stringutils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

open class NoUnderlineClickableSpan(private val onClickFunction: (View) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClickFunction(widget)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
