package com.brinetia.brinetia.imageutils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * The waiting spinner: a three-quarter ring sizeDp across in the theme colour, to be turned by
 * the rotate animation.
 */
fun getLoadSpinner(context: Context, @AttrRes color: Int, sizeDp: Int): Drawable {
    val size = ScreenUtils.getPixels(context, sizeDp)
    return ProgressRingDrawable(context, color, size / 2f, size / 8f, color)
        .removeBackground(true)
        .setFinalPercentage(0.75f)
        .also { it.setBounds(0, 0, size, size) }
}
