/*
 * Context helpers for the clipboard, theme attributes and drawables; createTintedDrawable builds
 * on createDrawable, which calls getResourceId when given a theme attribute.
 */
package com.brinetia.brinetia.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

fun Context.copyTextToClipboard(label: CharSequence, string: String) {
    // If the service isn't a ClipboardManager the cast yields null and nothing is copied.
    val clipManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipManager?.setPrimaryClip(ClipData.newPlainText(label, string))
}

fun Context.createDrawable(@AttrRes @DrawableRes id: Int): Drawable? {
    // The id's resource type picks the path: an attr id is first resolved through the current
    // theme to a drawable id, and any other type gives null.
    return when (resources.getResourceTypeName(id)) {
        "attr" -> AppCompatResources.getDrawable(this, getResourceId(id))
        "drawable" -> AppCompatResources.getDrawable(this, id)
        else -> null
    }
}

fun Context.createTintedDrawable(@AttrRes @DrawableRes id: Int, @ColorInt color: Int): Drawable? {
    return createDrawable(id)?.also {
        DrawableCompat.setTint(it, color)
    }
}

@ColorInt
fun Context.getAttrColor(@AttrRes attrColor: Int): Int {
    // With resolveRefs true, references are followed, so data holds the final color value.
    val typedValue = TypedValue()
    theme.resolveAttribute(attrColor, typedValue, true)
    return typedValue.data
}

fun Context.getResourceId(@AttrRes attrRes: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.resourceId
}
