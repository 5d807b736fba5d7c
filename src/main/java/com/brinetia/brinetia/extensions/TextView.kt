/*
 * Sets text via fromHtml and makes its links respond to taps.
 */
package com.brinetia.brinetia.extensions

import android.text.method.LinkMovementMethod
import android.widget.TextView

fun TextView.setHtml(html: String) {
    text = fromHtml(html)
    movementMethod = LinkMovementMethod.getInstance()
    setLinksClickable(true)
}
