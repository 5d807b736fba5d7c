package com.brinetia.brinetia.imageutils

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * A progress ring with a label in its centre.
 */
class ProgressRingWithText(
    context: Context,
    @AttrRes themeAttr: Int,
    @AttrRes progressColorAttr: Int,
    radius: Number,
    width: Number,
    text: String,
    @ColorInt textColor: Int,
    textSize: Number
) : ProgressRingDrawable(context, themeAttr, radius, width, progressColorAttr) {
    init {
        drawText(text, textColor, textSize, 255, context)
    }
}
