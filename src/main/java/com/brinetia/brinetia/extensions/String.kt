package com.brinetia.brinetia.extensions

import android.graphics.Color
import android.text.Html
import android.text.Spanned

/**
 * The HTML as styled text; null for null.
 */
fun String?.fromHtml(): Spanned? {
    if (this == null) return null
    return Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
}

/**
 * A colour such as "#ff8800", "ff8800" or "#80ff8800"; null when it can't be read.
 */
fun String?.parseColor(): Int? {
    if (this.isNullOrBlank()) return null
    val hex = trim().let { if (it.startsWith("#")) it else "#$it" }
    return try {
        Color.parseColor(hex)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * True for a non-null string with at least one character.
 */
fun String?.hasContents(): Boolean {
    return this != null && this.isNotEmpty()
}
